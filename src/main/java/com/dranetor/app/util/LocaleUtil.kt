/*
 * Makes a Context follow AppPrefs.language instead of the system locale, choosing the locale API
 * available on the running Android version. wrapContext reads the current primary locale, and on a
 * mismatch builds a new configuration context and also changes the JVM default Locale.
 */
package com.dranetor.app.util

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.annotation.RequiresApi
import java.util.Locale

object LocaleUtil {
    @RequiresApi(24)
    fun getLocaleFromList(config: Configuration): Locale {
        // Index 0 is the primary locale of the list.
        return config.locales[0]
    }

    @Suppress("DEPRECATION")
    fun getLocaleLegacy(config: Configuration): Locale {
        return config.locale
    }

    /**
     * Returns the given context unchanged when no language is set or it already matches; otherwise
     * a context built for AppPrefs.language.
     */
    fun wrapContext(context: Context): Context {
        // A copy, so setting the locale later leaves the incoming context's configuration
        // untouched.
        val config = Configuration(context.resources.configuration)
        val currentLocale = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> getLocaleFromList(config)
            else -> getLocaleLegacy(config)
        }
        var ctx = context
        // An empty preference means no override, and the context is returned as is.
        if (AppPrefs.language != "") {
            // Only language codes are compared, so a region difference alone causes no rebuild.
            if (currentLocale.language != AppPrefs.language) {
                val newLocale = Locale(AppPrefs.language)
                // Changes the process-wide default, not just this context.
                Locale.setDefault(newLocale)
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> setConfigLocale(config, newLocale)
                    else -> setLegacyLocale(config, newLocale)
                }
                ctx = context.createConfigurationContext(config)
            }
        }
        return ctx
    }

    @RequiresApi(24)
    private fun setConfigLocale(config: Configuration, locale: Locale) {
        config.setLocale(locale)
    }

    @Suppress("DEPRECATION")
    private fun setLegacyLocale(config: Configuration, locale: Locale) {
        config.locale = locale
    }
}
