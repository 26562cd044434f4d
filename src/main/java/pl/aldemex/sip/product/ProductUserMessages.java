package pl.aldemex.sip.product;

/**
 * User-visible wording. Protocol and low-level error codes are mapped to
 * names from the text catalogue before they reach the UI.
 */
public final class ProductUserMessages {
    /**
     * These codes share one int space with raw reasons and SIP status codes in callResult, so new
     * values must not collide with any case there.
     */
    public static final int MEDIA_TIMEOUT = 17;
    public static final int BLOCKED_NUMBER = 1002;
    public static final int DO_NOT_DISTURB = 1003;
    public static final int LOCAL_CANCELLED = 1000;
    public static final int LOCAL_ENDED_AFTER_ANSWER = 1001;

    /** Local diagnostic codes for SIP registration failures. */
    public static final int REGISTRATION_LOCAL_TIMEOUT = -15;
    /**
     * Negative values keep these apart from SIP status codes.
     */
    public static final int REGISTRATION_LOCAL_DNS_FAILURE = -16;
    public static final int REGISTRATION_PATH_UNREACHABLE = -17;

    private ProductUserMessages() {}

    /** Classifies an ended call; SIP 487 counts as local only when the local side requested the end. */
    public static int callOutcome(int rawReason, boolean outgoing, boolean answered,
                                  boolean localRequestedTermination) {
        // Reason 2 is always local. 0, 4 and SIP 487 count as local only when the local side asked
        // to end. Otherwise the raw reason comes back unchanged: (487, true, false, false) returns
        // 487.
        boolean locallyTerminated = rawReason == 2 || (localRequestedTermination
                && (rawReason == 0 || rawReason == 4 || rawReason == 487));
        if (!locallyTerminated) return rawReason;
        if (answered) return LOCAL_ENDED_AFTER_ANSWER;
        // An unanswered incoming call ended locally stays 2, which callResult words as an ordinary
        // end. An outgoing one becomes LOCAL_CANCELLED, which callNotice hides.
        return outgoing ? LOCAL_CANCELLED : 2;
    }

    /** Notice for an ended call; a local cancellation shows none. */
    public static String callNotice(int reason) {
        // Null only for LOCAL_CANCELLED, so callers must handle null.
        return reason == LOCAL_CANCELLED ? null : callResult(reason);
    }

    /** Maps a SIP status code to user wording. */
    public static String sipFailure(int statusCode) {
        // Unlisted codes, including 2xx, get the generic could-not-connect wording.
        switch (statusCode) {
            case 401: case 403: case 407: case 603: case 607: case 608:
                return ProductText.get("pr_call_rejected");
            case 404: case 410: case 480: case 604:
                return ProductText.get("pr_number_unavailable");
            case 408: return ProductText.get("pr_no_answer");
            case 484: return ProductText.get("pr_invalid_number");
            case 486: case 600: return ProductText.get("pr_busy");
            default: return ProductText.get("pr_could_not_connect_the_call");
        }
    }

    /**
     * A reachable registrar that explicitly rejects credentials yields a general message.
     * Everything else keeps the no-network wording.
     */
    public static ProductAccountMessageKind registrationFailureKind(Integer statusCode,
            boolean networkAvailable) {
        // A null status or no network always gives NO_NETWORK, so 401 while offline gives
        // NO_NETWORK.
        return networkAvailable && statusCode != null
                && (statusCode == 401 || statusCode == 403 || statusCode == 407)
                ? ProductAccountMessageKind.GENERAL
                : ProductAccountMessageKind.NO_NETWORK;
    }

    /** Explicit 401/403/407 handling prevents reachable registrar authorization failures from
     * being mislabelled as a loss of internet connectivity.
     */
    public static boolean isAuthorizationFailure(Integer statusCode) {
        return statusCode != null && (statusCode == 401 || statusCode == 403 || statusCode == 407);
    }

    public static String registrationFailure(Integer statusCode, boolean networkAvailable) {
        // The network check comes first, so an authorization code seen while offline still gets
        // the no-network wording, matching registrationFailureKind.
        if (!networkAvailable) return noNetwork();
        if (isAuthorizationFailure(statusCode)) return ProductText.get("pr_auth_failed");
        return noNetwork();
    }

    public static String registrationResult(Integer statusCode, boolean networkAvailable) {
        // Any 2xx counts as connected whatever the network flag says.
        if (statusCode != null && statusCode >= 200 && statusCode <= 299) {
            return ProductText.get("pr_account_connected_to_the_service");
        }
        return registrationFailure(statusCode, networkAvailable);
    }

    public static String callResult(int reason) {
        switch (reason) {
            case LOCAL_CANCELLED: return ProductText.get("pr_call_cancelled");
            case BLOCKED_NUMBER: return ProductText.get("pr_blocked");
            case DO_NOT_DISTURB: return ProductText.get("pr_do_not_disturb");
            case MEDIA_TIMEOUT: return ProductText.get("pr_call_interrupted");
            case LOCAL_ENDED_AFTER_ANSWER: case 2: case 0: return ProductText.get("pr_call_ended");
            case 3: return ProductText.get("pr_the_caller_cancelled_the_call");
            case 4: return ProductText.get("pr_the_other_person_ended_the_call");
            case 1: case 6: case 7: return ProductText.get("pr_call_rejected");
            case 9: return ProductText.get("pr_no_answer");
            case 5: return ProductText.get("pr_busy");
            case 16: return ProductText.get("pr_invalid_number");
            case 8: case 11: return ProductText.get("pr_number_unavailable");
            case REGISTRATION_PATH_UNREACHABLE: case REGISTRATION_LOCAL_TIMEOUT:
            case REGISTRATION_LOCAL_DNS_FAILURE: case -3: case -6: case -10: case 10: return noNetwork();
            // Any reason not listed is treated as a SIP status code, so 486 reads as busy.
            default: return sipFailure(reason);
        }
    }

    public static String noNetwork() {
        return ProductText.get("pr_not_connected_to_the_service_check");
    }
}
