/*
 * Stand-in for the device framework's com.amazon.ebook.util.text.LanguageTag (not obtainable): turns
 * the engine's locale id into a BCP 47 language tag and a java.util.Locale. The low byte of the id
 * is the language code (the primary language ids listed in LanguageCodes).
 */
package com.amazon.ebook.util.text;

import java.util.Locale;

public final class LanguageTag {

    /** ISO 639 code per primary language id (index = low byte of the locale id), "und" if none. */
    private static final String[] LANGUAGES = {
        "und", "ar", "bg", "ca", "zh", "cs", "da", "de",    // 0x00
        "el", "en", "es", "fi", "fr", "he", "hu", "is",     // 0x08
        "it", "ja", "ko", "nl", "no", "pl", "pt", "rm",     // 0x10
        "ro", "ru", "hr", "sk", "sq", "sv", "th", "tr",     // 0x18
        "ur", "id", "uk", "be", "sl", "et", "lv", "lt",     // 0x20
        "tg", "fa", "vi", "hy", "az", "eu", "hsb", "mk",    // 0x28
        "st", "ts", "tn", "ve", "xh", "zu", "af", "ka",     // 0x30
        "fo", "hi", "mt", "se", "ga", "yi", "ms", "kk",     // 0x38
        "ky", "sw", "tk", "uz", "tt", "bn", "pa", "gu",     // 0x40
        "or", "ta", "te", "kn", "ml", "as", "mr", "sa",     // 0x48
        "mn", "bo", "cy", "km", "lo", "my", "gl", "kok",    // 0x50
        "mni", "sd", "syr", "si", "chr", "iu", "am", "tzm", // 0x58
        "ks", "ne", "fy", "ps", "fil",                      // 0x60
    };

    private LanguageTag() {
    }

    /** Returns the BCP 47 tag of the language in the low byte of the locale id ("und" if unknown). */
    public static String getLanguageTag(int locale) {
        int language = locale & 0xFF;
        return language < LANGUAGES.length ? LANGUAGES[language] : "und";
    }

    /** Returns the Locale of a BCP 47 tag (Locale.ROOT for "und" or null). */
    public static Locale toLocale(String tag) {
        return tag == null ? Locale.ROOT : Locale.forLanguageTag(tag);
    }
}
