package pl.aldemex.sip.call;

/** Normalization rules for dialed numbers. */
public final class ProductDialNumberPolicy {
    public static final int MAX_LENGTH = 64;

    /** Minimum time after the last call ended before an outgoing touch is allowed. */
    public static final long AFTER_CALL_TOUCH_GUARD_MILLIS = 1_000L;

    private ProductDialNumberPolicy() {}

    /** A non-positive {@code lastCallEndedAt} means no call has ended yet. */
    public static boolean outgoingTouchAllowed(long lastCallEndedAt, long now) {
        // A non-positive end time passes at once. Otherwise the gap must reach the guard: ended at
        // 5_000, now 5_999 is refused and now 6_000 is allowed.
        return lastCallEndedAt <= 0 || now - lastCallEndedAt >= AFTER_CALL_TOUCH_GUARD_MILLIS;
    }

    /** Returns canonical dial text, or {@code null} when it is not safe to dial. */
    public static String normalize(String raw) {
        if (raw == null) return null;
        // Capacity is capped because anything longer than MAX_LENGTH is rejected anyway.
        StringBuilder result = new StringBuilder(Math.min(raw.length(), MAX_LENGTH));
        for (int index = 0; index < raw.length(); index++) {
            char character = raw.charAt(index);
            // Separators are skipped before the length check, so they never count toward
            // MAX_LENGTH.
            if (character == ' ' || character == '(' || character == ')' || character == '-') {
                continue;
            }
            // Checked before appending, so one dialable character beyond MAX_LENGTH rejects the
            // whole number rather than truncating it.
            if (result.length() == MAX_LENGTH) {
                return null;
            }
            boolean digit = character >= '0' && character <= '9';
            boolean starOrHash = character == '*' || character == '#';
            // '+' is kept only as the first character, so "12+3" returns null.
            boolean internationalPrefix = character == '+' && result.length() == 0;
            if (!digit && !starOrHash && !internationalPrefix) {
                return null;
            }
            result.append(character);
        }
        // A lone "+" has nothing to dial, so " (+) " returns null.
        if (result.length() == 0 || (result.length() == 1 && result.charAt(0) == '+')) {
            return null;
        }
        return result.toString();
    }

    /** Input filter for dial entry; drops every character that cannot be dialed. */
    public static String filterForEntry(String raw) {
        if (raw == null) return "";
        StringBuilder result = new StringBuilder(Math.min(raw.length(), MAX_LENGTH));
        for (int index = 0; index < raw.length(); index++) {
            // Unlike normalize, entry truncates at MAX_LENGTH and silently drops a later '+'
            // instead of rejecting the text.
            if (result.length() == MAX_LENGTH) break;
            char character = raw.charAt(index);
            boolean visibleDtmf = (character >= '0' && character <= '9') || character == '*' || character == '#';
            boolean internationalPrefix = character == '+' && result.length() == 0;
            if (visibleDtmf) {
                result.append(character);
            } else if (internationalPrefix) {
                result.append(character);
            }
        }
        return result.toString();
    }
}
