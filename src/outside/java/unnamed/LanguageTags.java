/*
 * Converts a BCP 47 language tag into a Locale.
 */
package unnamed;

import java.util.Locale;

public abstract class LanguageTags {

    public static Locale forLanguageTag(String tag) {
        return Locale.forLanguageTag(tag);
    }
}
