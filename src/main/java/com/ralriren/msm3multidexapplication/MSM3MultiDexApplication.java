/*
 * Application class that installs multidex while its base context is attached, then runs the
 * SafeDK bridge hook ahead of the normal Application.onCreate startup.
 */
package com.ralriren.msm3multidexapplication;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class MSM3MultiDexApplication extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
        // Also installs the legacy support-library MultiDex after the AndroidX one; both come
        // after super.attachBaseContext, which sets the context they need.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // Lets SafeDK hook in before the application finishes starting up.
        Logger.d("SafeDK|SafeDK: App> Lcom/ralriren/msm3multidexapplication/MSM3MultiDexApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();
    }
}
