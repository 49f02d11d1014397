/*
 * Builds language_COUNTRY tags from locales and uses them to pick a localized string, falling back
 * from the full tag to the bare language.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.Map;

public class LocaleUtils {

    /**
     * An empty language yields "en" and drops the country; otherwise the country is appended only
     * when present, so German in Austria gives "de_AT".
     */
    public static String toLocaleTag(Locale locale) {
        String country = locale.getCountry();
        String language = locale.getLanguage();
        StringBuilder sb = new StringBuilder();
        if(language == null || language.length() == 0) {
            sb.append("en");
        } else {
            sb.append(language);

            if(country != null && country.length() > 0) {
                sb.append("_");
                sb.append(country);
            }
        }

        return sb.toString();
    }

    /**
     * For "de_AT" the lookup tries "de_AT", then "de"; it returns null if neither key exists.
     */
    @Nullable
    public static String findLocalized(@NonNull Locale locale, @NonNull Map<String, String> localized) {
        final String tag = LocaleUtils.toLocaleTag(locale);
        String value = localized.get(tag);
        if(value == null) {
            value = localized.get(tag.split("_")[0]);
        }
        return value;
    }
}
