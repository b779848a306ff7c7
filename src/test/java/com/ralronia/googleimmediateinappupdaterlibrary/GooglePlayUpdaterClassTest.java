package com.ralronia.googleimmediateinappupdaterlibrary;

import static com.ralronia.googleimmediateinappupdaterlibrary.UnityHostExample.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayUpdaterClassTest {
    private static final int NEWER_VERSION = 2020082861;

    private Activity activity;
    private FakeAppUpdateManager store;
    private GooglePlayUpdaterClass plugin;

    @Before
    public void setUp() throws Exception {
        activity = startActivity();
        store = store(activity);
        plugin = getPlugin();
        plugin.enableLogCatMessages(true);
    }

    private boolean logged(String message) {
        return ShadowLog.getLogsForTag("ACME UPDATER").stream().anyMatch(log -> log.msg.equals(message));
    }

    private AppUpdateInfo updateInfo() {
        return store.getAppUpdateInfo().getResult();
    }

    @Test
    public void immediateCheckStartsTheImmediateFlowOnlyWhenAnUpdateIsOffered() {
        store.setUpdateAvailable(NEWER_VERSION);
        plugin.getImmediateUpdate(activity);
        idle();
        assertTrue(plugin.getUpdateFoundStatus());
        assertTrue(store.isImmediateFlowVisible());

        store.setUpdateNotAvailable();
        plugin.getImmediateUpdate(activity);
        idle();
        assertFalse(plugin.getUpdateFoundStatus());
        assertTrue(logged("No Update Available 0"));
    }

    @Test
    public void logSwitchSilencesThePluginsMessages() {
        plugin.enableLogCatMessages(false);
        plugin.getImmediateUpdate(activity);
        idle();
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
        assertEquals(Integer.valueOf(-1), plugin.getStalenessDays(updateInfo()));
        assertEquals(-1, plugin.getPriority(updateInfo()));
    }
}
