package welvara.kids.v4

import android.content.Context
import android.content.res.Configuration
import androidx.core.os.ConfigurationCompat
import java.util.Locale

/** The app language chosen in [Prefs.language]: "ar", "en", or "" for the device's own. */
object Lang {

    fun isArabic(context: Context): Boolean = when (val lang = Prefs.of(context).language) {
        "" -> ConfigurationCompat.getLocales(context.resources.configuration)[0]?.language == "ar"
        else -> lang == "ar"
    }

    /** [context] in the chosen language; the same context when it follows the device. */
    fun wrap(context: Context): Context {
        val lang = Prefs.of(context).language
        if (lang.isEmpty()) return context
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.forLanguageTag(lang))
        return context.createConfigurationContext(config)
    }
}
