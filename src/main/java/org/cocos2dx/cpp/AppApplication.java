/*
 * Initializes the VK SDK once per process, in Application.onCreate, which Android runs before any
 * activity is created.
 */
package org.cocos2dx.cpp;

import android.app.Application;

import com.vk.sdk.VKSdk;

public class AppApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // VKSdk accepts initialize only from an Application's onCreate; initShare's call then returns at once.
        VKSdk.initialize(this);
    }
}
