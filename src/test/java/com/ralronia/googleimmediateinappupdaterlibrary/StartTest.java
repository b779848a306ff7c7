/*
 * In a fresh JVM, the reflective lookup must always give one logged instance, and OnResume before
 * any check must not throw.
 */
package com.ralronia.googleimmediateinappupdaterlibrary;

import static com.ralronia.googleimmediateinappupdaterlibrary.UnityHostExample.*;
import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Runs in a JVM of its own (reuseForks=false), so the plug-in is created here.
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void hostGetsOneAnnouncedPluginWhoseResumeWaitsForACheck() throws Exception {
        Activity activity = startActivity();
        GooglePlayUpdaterClass plugin = getPlugin();
        assertSame(plugin, getPlugin());
        // Logged at creation without enableLogCatMessages ever being called here.
        assertTrue(logged("Created Acme GooglePlay Updater Plugin"));

        // No check has run yet; the test passes if this returns.
        plugin.OnResume(activity);
    }
}
