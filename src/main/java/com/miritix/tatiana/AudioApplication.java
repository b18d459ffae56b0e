package com.miritix.tatiana;

import android.app.Application;

import java.io.File;

/**
 * Hands the application context to the parts that need one without a component of their own.
 */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.init(this);
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());
    }
}
