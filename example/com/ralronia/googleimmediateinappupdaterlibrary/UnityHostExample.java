// Stand-in for the host, Unity, which is not here: does under Robolectric what the game's scripts
// do through JNI. Its activity's content view has the focus, as Unity's player view does.
// Run: mvn -q test -Dtest=UnityHostExample [-DofferedVersion=2020082861]
package com.ralronia.googleimmediateinappupdaterlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    static Activity startActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View player = new View(activity);
        activity.setContentView(player);
        // A test clears this focus to check that the restart prompt still appears without a
        // focused view.
        shadowOf(activity).setCurrentFocus(player);
        return activity;
    }

    // JNI ignores Java access: the host gets the singleton through the private getInstance().
    static GooglePlayUpdaterClass getPlugin() throws Exception {
        Method getInstance = Class.forName(
                "com.ralronia.googleimmediateinappupdaterlibrary.GooglePlayUpdaterClass")
                .getDeclaredMethod("getInstance");
        // getInstance is private, so without this the invoke below throws IllegalAccessException.
        getInstance.setAccessible(true);
        return (GooglePlayUpdaterClass) getInstance.invoke(null);
    }

    static FakeAppUpdateManager store(Activity activity) {
        // The cast holds only under the shadow factory, which gives this host and the plug-in the
        // same fake for one application.
        return (FakeAppUpdateManager) AppUpdateManagerFactory.create(activity);
    }

    static boolean logged(String message) {
        // Matches the whole message exactly, from every log kept so far under the plug-in's tag.
        return ShadowLog.getLogsForTag("ACME UPDATER").stream().anyMatch(log -> log.msg.equals(message));
    }

    static void idle() {
        // Store results reach the plug-in through the main looper, so nothing they do happens
        // until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = startActivity();
        String offeredVersion = System.getProperty("offeredVersion");
        // With no property the store offers no update; a non-numeric value throws
        // NumberFormatException.
        if (offeredVersion != null) store(activity).setUpdateAvailable(Integer.parseInt(offeredVersion));

        GooglePlayUpdaterClass plugin = getPlugin();
        plugin.getImmediateUpdate(activity);
        idle();
        System.out.println("getUpdateFoundStatus() = " + plugin.getUpdateFoundStatus());
        plugin.OnResume(activity);
        idle();
    }
}
