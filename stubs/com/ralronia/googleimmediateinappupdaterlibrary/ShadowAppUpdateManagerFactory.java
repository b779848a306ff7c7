// Stand-in for Google Play's in-app update service (the store), which is not here: a
// Robolectric shadow of AppUpdateManagerFactory that hands out Play Core's own
// FakeAppUpdateManager, one per application, however many managers the plug-in creates.
// It offers no update until a test or the example says so through the fake's own calls.
package com.ralronia.googleimmediateinappupdaterlibrary;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {
    private static Context application;
    private static FakeAppUpdateManager store;

    @Implementation
    protected static synchronized AppUpdateManager create(Context context) {
        // Returns the fake, not Play Core's store-backed manager, one per application.
        if (context.getApplicationContext() != application) {
            application = context.getApplicationContext();
            store = new FakeAppUpdateManager(application);
        }
        return store;
    }
}
