package com.ralvalor.sdk.accountkit;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Used to get the current Language on the device in the most generalized way: uppercase version.
 */
class LanguageHelper {
    /**
     * Return a String containing the current language on the device.
     *
     * @return ISO 639 language code, uppercase.
     */
    static String getDeviceCurrentLanguage(Context context) {
        final Locale locale;
        // From API 24 the configuration holds a locale list; below it the default locale is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getLocalAPI24(context);
        } else {
            locale = getLocalAPI19();
        }
        // Only the language part is kept and uppercased with the default locale, e.g. "fr" from
        // fr_CA gives "FR".
        return locale.getLanguage().toUpperCase();
    }

    /**
     * Get device's locale.
     *
     * @param context Context used to get configuration.
     * @return the current {@link Locale}
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static Locale getLocalAPI24(Context context) {
        // Entry 0 is the user's top locale preference.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Get device's locale.
     *
     * @return the current {@link Locale}
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static Locale getLocalAPI19() {
        // @TargetApi only silences lint; this works on any API level.
        return Locale.getDefault();
    }
}
