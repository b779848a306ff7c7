package com.ralronia.googleimmediateinappupdaterlibrary;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.util.concurrent.atomic.AtomicBoolean;

public class GooglePlayUpdaterClass {
    //SINGLETON CLASS

    private static final GooglePlayUpdaterClass instance = new GooglePlayUpdaterClass();

    //logcat keyword
    private static final String LOGTAG = "ACME UPDATER";

    //user prefs
    private final boolean allowImmediate = true;
    private final boolean allowFlexible = false;
    private boolean immediateUpdate = true;
    private boolean showLogCatMessages = true;

    public boolean checkingForUpdate = false;

    //------------------------------
    // Request code for the update flow.
    //------------------------------
    private static final int UPDATE_CODE = 666;

    private AppUpdateManager appUpdateManager;

    //set when an immediate update has been found
    public AtomicBoolean _updateFound = new AtomicBoolean();

    //init
    private GooglePlayUpdaterClass() {
        Log.i(LOGTAG, "Created Acme GooglePlay Updater Plugin");
    }

    //grab singleton instance
    private static GooglePlayUpdaterClass getInstance() {
        return instance;
    }

    //check for update found status
    public boolean getUpdateFoundStatus() {
        return this._updateFound.get();
    }

    //enable/disable catlog messages for debugging or normal use
    public void enableLogCatMessages(boolean enableLogging) {
        showLogCatMessages = enableLogging;
    }

    //FLEXIBLE UPDATE
    private static boolean updateAvailable = false;
    private static boolean updateFailed = false;

    public void getFlexibleUpdate(Activity activityRef) {

        //start check
        checkingForUpdate = true;

        //allow flexible updates, so a resumed flow is started as FLEXIBLE
        immediateUpdate = false;

        // Creates instance of the manager.
        appUpdateManager = AppUpdateManagerFactory.create(activityRef.getApplicationContext());

        //listener;
        InstallStateUpdatedListener stateUpdatedListener = getInstallStateUpdatedListener(activityRef);

        // Hand the update info from google play to the flexible handler.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo ->
                handleFlexibleUpdateInfo(stateUpdatedListener, activityRef, appUpdateInfo))
                //end check once the store has answered
                .addOnCompleteListener(task -> checkingForUpdate = false);
    }

    //handle update info for a flexible update
    private void handleFlexibleUpdateInfo(InstallStateUpdatedListener stateUpdatedListener,
                                          Activity activityRef,
                                          AppUpdateInfo appUpdateInfo) {
        //get staleness days and priority

        Integer stalenessDays = getStalenessDays(appUpdateInfo);
        // Staleness and priority are read but not used to decide whether to start the flow.
        int priority = getPriority(appUpdateInfo);

        //check update is available and flexible type is allowed
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            if (showLogCatMessages) LogNativeAndroidLogcatMessage("flexible update available");

            try {
                appUpdateManager.registerListener(stateUpdatedListener);
                // The listener is registered before the flow starts so a DOWNLOADED state reported
                // during the flow is not missed; it is never unregistered here, so each call adds
                // another listener to the manager.
                appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.FLEXIBLE,
                        activityRef,
                        UPDATE_CODE);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }

        } else {
            if (showLogCatMessages)
                LogNativeAndroidLogcatMessage("No Allowed Update Available " + appUpdateInfo.installStatus());
        }
    }

    //IMMEDIATE UPDATE
    public void getImmediateUpdate(Activity activityRef) {

        //start check
        checkingForUpdate = true;

        //reset update found status.
        _updateFound.set(false);

        //allow only immediate updates
        immediateUpdate = true;

        // Creates instance of the manager.
        appUpdateManager = AppUpdateManagerFactory.create(activityRef.getApplicationContext());

        //create task to store app update results
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        //listener;
        InstallStateUpdatedListener stateUpdatedListener = getInstallStateUpdatedListener(activityRef);

        // Create listener for the update information.
        // This receives the update info from google play and does whatever we want with it.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {

            //grab update info
            Integer stalenessDays = getStalenessDays(appUpdateInfo);
            // As in the flexible path, staleness and priority are read but do not affect the
            // decision.
            int priority = getPriority(appUpdateInfo);

            //check update is available and IMMEDIATE type is allowed
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

                if (showLogCatMessages) LogNativeAndroidLogcatMessage("Update Available");

                //set flag
                _updateFound.set(true);

                try {
                    appUpdateManager.registerListener(stateUpdatedListener);
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            activityRef,
                            UPDATE_CODE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }

            } else {
                if (showLogCatMessages)
                    LogNativeAndroidLogcatMessage("No Update Available " + appUpdateInfo.installStatus());
            }

        });

        //end check once the store has answered
        appUpdateInfoTask.addOnCompleteListener(task -> checkingForUpdate = false);
    }

    //return number of days update has been sitting idle on google play servers
    public Integer getStalenessDays(AppUpdateInfo info) {
        // Returns -1 when no update is available; clientVersionStalenessDays can itself be null
        // when Play has no staleness value, which is why the return type is Integer.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            return info.clientVersionStalenessDays();
        } else return -1;
    }

    //update priority as reported by google play
    public int getPriority(AppUpdateInfo info) {
        // Returns -1 when no update is available, so -1 means "no update", not a priority Play
        // sent.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            return info.updatePriority();
        } else return -1;
    }

    //prompt to install the update once it has been downloaded
    private InstallStateUpdatedListener getInstallStateUpdatedListener(Activity activityRef) {
        return result -> {
            // Only DOWNLOADED triggers the restart prompt; other states such as failure or cancel
            // are ignored here.
            if (result.installStatus() == InstallStatus.DOWNLOADED) {
                InstallFlexibleUpdate(activityRef);
            }
        };
    }

    //prompt user to complete the downloaded update
    private void InstallFlexibleUpdate(Activity activityRef) {
        popupSnackbarForCompleteUpdate(activityRef);
        // Logged when the prompt is shown; the install itself only happens once the user taps
        // RESTART.
        if (this.showLogCatMessages) LogNativeAndroidLogcatMessage("UPDATE INSTALLED");
    }

    //------------------------------------------
    //check for updates resumed in app
    //------------------------------------------
    public void OnResume(Activity activityRef) {
    // Checks that the update is not stalled during 'onResume()'.
        if (appUpdateManager != null) {
            // Does nothing until a check has created a manager at least once.
            appUpdateManager
                .getAppUpdateInfo()
                    .addOnSuccessListener(
                            appUpdateInfo -> {
                            //If a flexible update has been queued and is downloaded already then call install flexible update UI
                            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                                InstallFlexibleUpdate(activityRef);
                            }
                            // If an update is in progress via Google Play then resume its flow
                            else if (appUpdateInfo.updateAvailability()
                                    == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                                try {
                                    if (activityRef != null) {
                                        // The flow type follows immediateUpdate, which the
                                        // kind of check made last sets.
                                        appUpdateManager.startUpdateFlowForResult(
                                            //pass the latest update info to
                                            //  appUpdateManager.
                                                    appUpdateInfo, immediateUpdate?AppUpdateType.IMMEDIATE:AppUpdateType.FLEXIBLE, activityRef, UPDATE_CODE);
                                    }
                                } catch (IntentSender.SendIntentException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
        }
    }

    //non-blocking/modal notifier
    private void popupSnackbarForCompleteUpdate(Activity activityRef) {
        // Snackbar.make needs a view to attach to; when no view in the activity has focus it
        // attaches to the content view.
        View focusedView = activityRef.getCurrentFocus();
        Snackbar snackbar =
                Snackbar.make(
                        focusedView != null ? focusedView : activityRef.findViewById(android.R.id.content), "An update has just been downloaded.", BaseTransientBottomBar.LENGTH_INDEFINITE);
        snackbar.setAction("RESTART", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // completeUpdate uses the manager field at click time, which may be a newer one if
                // another check ran after the snackbar was shown.
                appUpdateManager.completeUpdate();
            }});
        snackbar.show();
    }

    //-----------------------------------------------------------
    //utility functions
    //--------------------------------------------------------------//

    //wrapper for debug logging
    public void LogNativeAndroidLogcatMessage(String debugMessage) {
        Log.d(LOGTAG, debugMessage);
    }

}
