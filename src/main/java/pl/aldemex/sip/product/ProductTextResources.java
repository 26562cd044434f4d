/*
 * Adapts a resource bundle to the ProductText resolver. Each pattern is formatted with
 * String.format in the stored locale, and a plural form is chosen by adding a suffix to the key.
 */
package pl.aldemex.sip.product;

import java.util.Locale;
import java.util.ResourceBundle;

/** Reads the shipped ProductText catalogue for one locale. */
public final class ProductTextResources implements ProductText.Resolver {
    private final Locale locale;
    private final ResourceBundle bundle;

    public ProductTextResources(Locale locale) {
        this.locale = locale;
        // If no catalogue exists for this base name, getBundle throws MissingResourceException; a
        // key missing from the catalogue makes get throw the same way.
        this.bundle = ResourceBundle.getBundle("pl.aldemex.sip.product.ProductText", locale);
    }

    @Override
    public String get(String key, Object... arguments) {
        return String.format(locale, bundle.getString(key), arguments);
    }

    /** A quantity key holds a ".one" form for 1 and an ".other" form for every other count. */
    @Override
    public String quantity(String key, int quantity, Object... arguments) {
        return get(key + (quantity == 1 ? ".one" : ".other"), arguments);
    }

    @Override
    public Locale locale() { return locale; }
}
