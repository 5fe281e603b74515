package ru.veltador.app;

import android.app.Application;

/** Bootstraps push handling when the process starts. */
public class TechnoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, before activities, services or receivers are created.
        PushManager.bootstrap(this);
    }
}
