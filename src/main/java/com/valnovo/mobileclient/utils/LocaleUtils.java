/*
 * Turns a stored language preference into a Locale and caches it in a static field, and writes a
 * chosen Locale back into that preference and the app resources. The preference text uses the form
 * "language" or "language_COUNTRY", which setAppLocale writes and loadAppLocale splits again. When
 * no preference is stored, the device's default language is used.
 */
package com.valnovo.mobileclient.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.brisazo.util.SharedPrefs;

import java.util.Locale;

public class LocaleUtils {

    private static Locale currentLocale;

    public static Locale loadAppLocale() {

        String language = SharedPrefs.getPrefs().getString("APPLICATION_LANGUAGE", Locale.getDefault().getLanguage());

        // Mapping order matters: "en_GB" becomes UK and "en_US" or plain "en" becomes US. Any
        // value starting with "sp" becomes Spanish for region 419. Otherwise the text is split at
        // the first underscore, so "pt_BR" gives language "pt" and country "BR". A value with no
        // underscore, or one starting with it, is used whole as the language.
        if ( language.equals("en_GB"))
            return currentLocale = Locale.UK;
        else if ( language.equals("en_US")
                || language.equals("en") )
            return currentLocale = Locale.US;
        else if (language.startsWith("sp")) // Spanish is mapped to Latin American Spanish
            return currentLocale = new Locale("es", "419");
        else if (language.indexOf('_') > 0)
            return currentLocale = new Locale(language.substring(0, language.indexOf('_')), language.substring(language.indexOf('_') + 1));
        else
            return currentLocale = new Locale(language);
    }

    static Locale getCurrentLocale() {
        // Loads lazily on first use. setAppLocale does not touch this cache, so only a later
        // loadAppLocale call picks up a newly saved language.
        return currentLocale != null ? currentLocale : loadAppLocale();
    }

    public static void setAppLocale(Locale locale, Context context) {

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        String language = locale.getLanguage();
        String locLanguage;

        // Stores the country after an underscore so loadAppLocale can split it again, e.g. es with
        // 419 is saved as "es_419" and read back as Locale("es", "419").
        if (ClientUtils.isNotBlank(locale.getCountry()))
            locLanguage = language + "_" + locale.getCountry();
        else
            locLanguage = language;

        SharedPrefs.getPrefs().edit().putString("APPLICATION_LANGUAGE", locLanguage).apply();

        // Changes both the JVM default locale and the resources configuration. The setLocale call
        // is limited to API 17 and later, where that method exists.
        Locale.setDefault(locale);
        configuration.locale = locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            configuration.setLocale(locale);

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
