/*
 * Runs once when the process starts, before any activity or service. It publishes two contexts
 * through AppResources' static fields: the application itself, and a context whose resources use
 * the root locale.
 */
package com.dalbelix.app;

import android.app.Application;
import android.content.res.Configuration;

import java.util.Locale;

import unnamed.AppResources;

/** The app's process start: sets the app-wide contexts before any component runs. */
public final class HostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppResources.sAppContext = this;
        // Resources in the default (unlocalised) configuration, for texts the user's locale does not cover.
        Configuration fallback = new Configuration(getResources().getConfiguration());
        // Copying the live configuration keeps screen size, density and the other qualifiers, so
        // the fallback context differs from the normal one only in its locale.
        fallback.setLocale(Locale.ROOT);
        AppResources.sFallbackContext = createConfigurationContext(fallback);
    }
}
