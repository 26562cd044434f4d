/*
 * Routes every text lookup through one Resolver stored in a static volatile field. install must
 * run before any get, quantity or locale call, or those calls throw IllegalStateException; a later
 * install replaces the resolver for subsequent lookups.
 */
package pl.aldemex.sip.product;

import java.util.Locale;
import java.util.Objects;

/** Centralized product wording. */
public final class ProductText {
    private static volatile Resolver resolver;

    private ProductText() {}

    public static void install(Resolver value) { resolver = Objects.requireNonNull(value); }
    private static Resolver current() {
        // Reading the field once keeps the null check and the returned resolver consistent if
        // install runs concurrently.
        Resolver value = resolver;
        if (value == null) throw new IllegalStateException("Product text resources have not been installed");
        return value;
    }

    public static String get(String key, Object... arguments) {
        return current().get(key, arguments);
    }
    public static String quantity(String key, int quantity, Object... arguments) {
        return current().quantity(key, quantity, arguments);
    }
    public static Locale locale() { return current().locale(); }

    public interface Resolver {
        String get(String key, Object... arguments);
        String quantity(String key, int quantity, Object... arguments);
        Locale locale();
    }
}
