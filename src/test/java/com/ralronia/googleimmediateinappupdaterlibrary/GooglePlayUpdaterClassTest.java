/*
 * Each test drives the plug-in against Play Core's fake store much as the host would. It starts an
 * activity, gets the shared fake and the singleton through the example's helpers, and switches
 * logging on. It then calls the plug-in and runs the main looper with idle() so the store's
 * answers arrive. Assertions check the fake's flow state, the plug-in's flags, its log messages or
 * the snackbar it shows.
 */
package com.ralronia.googleimmediateinappupdaterlibrary;

import static com.ralronia.googleimmediateinappupdaterlibrary.UnityHostExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.google.android.material.R;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayUpdaterClassTest {
    /**
     * Version code passed to setUpdateAvailable whenever a test offers an update.
     */
    private static final int NEWER_VERSION = 2020082861;

    private Activity activity;
    private FakeAppUpdateManager store;
    private GooglePlayUpdaterClass plugin;

    @Before
    public void setUp() throws Exception {
        activity = startActivity();
        store = store(activity);
        plugin = getPlugin();
        // Logging is on for every test so logged() can find the plug-in's messages.
        plugin.enableLogCatMessages(true);
    }

    private AppUpdateInfo updateInfo() {
        // Takes the fake's current info straight from its task, for passing to
        // startUpdateFlowForResult and to the staleness and priority getters.
        return store.getAppUpdateInfo().getResult();
    }

    @Test
    public void immediateCheckStartsTheImmediateFlowOnlyWhenAnUpdateIsOffered() {
        store.setUpdateAvailable(NEWER_VERSION);
        plugin.getImmediateUpdate(activity);
        // Still true here because the store's answer only arrives once the main looper is idled.
        assertTrue(plugin.checkingForUpdate);
        idle();
        assertFalse(plugin.checkingForUpdate);
        assertTrue(plugin.getUpdateFoundStatus());
        assertTrue(store.isImmediateFlowVisible());

        store.setUpdateNotAvailable();
        plugin.getImmediateUpdate(activity);
        idle();
        assertFalse(plugin.getUpdateFoundStatus());
        // A later check that finds nothing must clear the found status set by the first one.
        assertTrue(logged("No Update Available 0"));
    }

    @Test
    public void flexibleCheckStartsTheFlexibleFlowOnlyWhenAnUpdateIsOffered() {
        plugin.getFlexibleUpdate(activity);
        idle();
        // The fake offers nothing by default, so a flexible check must not open the confirmation
        // dialog.
        assertFalse(store.isConfirmationDialogVisible());

        store.setUpdateAvailable(NEWER_VERSION);
        plugin.getFlexibleUpdate(activity);
        assertTrue(plugin.checkingForUpdate);
        idle();
        assertFalse(plugin.checkingForUpdate);
        assertTrue(store.isConfirmationDialogVisible());
    }

    private void assertPromptRestartsIntoTheUpdate() {
        // Material's snackbar ids, looked up in the activity's view tree.
        TextView text = activity.findViewById(R.id.snackbar_text);
        TextView action = activity.findViewById(R.id.snackbar_action);
        assertEquals("An update has just been downloaded.", text.getText().toString());
        assertEquals("RESTART", action.getText().toString());
        // Clicking RESTART must make the fake show its install splash screen.
        action.performClick();
        assertTrue(store.isInstallSplashScreenVisible());
    }

    @Test
    public void downloadedFlexibleUpdatePromptsForARestart() {
        store.setUpdateAvailable(NEWER_VERSION);
        plugin.getFlexibleUpdate(activity);
        idle();
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.downloadCompletes();
        // Idling lets the plug-in see the finished download before the prompt is checked.
        idle();
        assertPromptRestartsIntoTheUpdate();
    }

    // The fake store ignores a flow started while an update is in progress, so this records it.
    @Implements(FakeAppUpdateManager.class)
    public static class FlowRecorder {
        /**
         * Static, so it holds every flow started under this shadow.
         */
        static final List<Integer> flowsStarted = new ArrayList<>();

        @Implementation
        protected boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int code) {
            flowsStarted.add(type);
            // Returning false starts nothing in the fake.
            return false;
        }
    }

    @Test
    @Config(shadows = FlowRecorder.class)
    public void resumeRestartsAnUpdateInProgressAsTheKindOfCheckMadeLast() {
        // A first immediate check, with nothing offered, makes immediate the last kind of check.
        plugin.getImmediateUpdate(activity);
        idle();
        store.setUpdateAvailable(NEWER_VERSION);
        // Uses the options overload, which FlowRecorder's int-type method does not replace, so
        // this start is not counted in flowsStarted.
        store.startUpdateFlowForResult(updateInfo(), activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), 0);
        store.userAcceptsUpdate();
        store.downloadStarts();
        // Resuming mid-download must restart the flow as IMMEDIATE.
        plugin.OnResume(activity);
        idle();

        plugin.getFlexibleUpdate(activity);
        idle();
        // After a flexible check, the same resume must restart it as FLEXIBLE.
        plugin.OnResume(activity);
        idle();
        assertEquals(Arrays.asList(AppUpdateType.IMMEDIATE, AppUpdateType.FLEXIBLE), FlowRecorder.flowsStarted);
    }

    @Test
    public void resumePromptsForAFlexibleUpdateDownloadedBefore() {
        // Clears the focus set by startActivity, so the prompt must appear with no focused view.
        shadowOf(activity).setCurrentFocus(null);
        plugin.getImmediateUpdate(activity);
        idle();
        store.setUpdateAvailable(NEWER_VERSION);
        store.startUpdateFlowForResult(updateInfo(), AppUpdateType.FLEXIBLE, activity, 0);
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.downloadCompletes();
        // The download finished outside the plug-in, so only resume can find it and prompt.
        plugin.OnResume(activity);
        idle();
        assertPromptRestartsIntoTheUpdate();
    }

    @Test
    public void logSwitchSilencesThePluginsMessages() {
        plugin.enableLogCatMessages(false);
        plugin.getImmediateUpdate(activity);
        idle();
        // logged() searches every message since the test began, so this holds only because nothing
        // was written.
        assertFalse(logged("No Update Available 0"));

        plugin.enableLogCatMessages(true);
        plugin.getImmediateUpdate(activity);
        idle();
        assertTrue(logged("No Update Available 0"));
    }

    @Test
    public void stalenessAndPriorityComeFromTheStoreOnlyWhenAnUpdateIsOffered() {
        store.setUpdateAvailable(NEWER_VERSION);
        store.setClientVersionStalenessDays(7);
        store.setUpdatePriority(4);
        assertEquals(Integer.valueOf(7), plugin.getStalenessDays(updateInfo()));
        assertEquals(4, plugin.getPriority(updateInfo()));

        store.setUpdateNotAvailable();
        // With no update offered, both getters give -1 even though the fake still has 7 and 4 set.
        assertEquals(Integer.valueOf(-1), plugin.getStalenessDays(updateInfo()));
        assertEquals(-1, plugin.getPriority(updateInfo()));
    }
}
