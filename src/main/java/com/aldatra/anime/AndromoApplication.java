package com.aldatra.anime;

import android.app.Application;

/**
 * The app's Application; gives code without a Context of its own (providers, static helpers)
 * the running instance.
 */
public class AndromoApplication extends Application {

    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
