/*
 * Applies the saved language from the private settings preferences to a context. Unless the value
 * is "system", it returns a new context whose configuration copies the base one, with a single
 * locale parsed as a language tag.
 */
package io.github.valvavo.directionassistant;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

/** Persisted in-app language override; "system" leaves configuration untouched. */
final class Lang {
    private Lang() {}

    static Context wrap(Context base) {
        String code = base.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("lang", "system");
        if ("system".equals(code)) return base;
        // Copying leaves the base context's configuration unchanged.
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.setLocales(new LocaleList(Locale.forLanguageTag(code)));
        return base.createConfigurationContext(cfg);
    }
}
