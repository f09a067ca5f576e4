/*
 * Startup activity that connects local broadcasts to the inherited GPS, navigation and dialog
 * handling, and shows the default screen each time its content view changes. The GPS request
 * receiver lives from onCreate to onDestroy. The navigation and dialog receivers are registered
 * only between onResume and onPause, so those broadcasts are acted on only while the activity is
 * in the foreground. A view-change notifier is made current during super.onCreate, and every
 * setContentView overload fires it, which leads to onViewChanged.
 */
package com.valnovo.mobileclient.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.navigation.NavigationPoint;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.ArrayList;

@SuppressLint("Registered")
public final class StartActivity_
    extends StartupActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this instance. Listeners registered while it is current are fired by the
     * setContentView overloads.
     */
    private final OnViewChangedNotifier registry = new OnViewChangedNotifier();
    private final IntentFilter gpsFilter = new IntentFilter();
    /**
     * LocalBroadcast receiver for GPS availability requests
     */
    private final BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A GPS request broadcast runs the inherited request path, which asks for location
            // access without the feature-flag shortcut of checkLocationServices.
            StartActivity_.this.onGpsRequested();
        }
    };
    private final IntentFilter navigatePointFilter = new IntentFilter();
    /**
     * LocalBroadcast receiver for navigating to the specified NavigationPoint
     */
    private final BroadcastReceiver navigatePointReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras give an empty bundle, so the lookup returns null rather than failing
            // on a null Bundle.
            Bundle bundle = ((intent.getExtras() != null) ? intent.getExtras() : new Bundle());
            NavigationPoint target = (NavigationPoint) bundle.getSerializable("NAVIGATE_TO_TARGET");
            navigateTo(target);
        }
    };
    private final IntentFilter navigatePathFilter = new IntentFilter();
    /**
     * LocalBroadcast receiver for navigating through the specified path
     */
    private final BroadcastReceiver navigatePathReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = ((intent.getExtras() != null) ? intent.getExtras() : new Bundle());
            // Same extra key as the single-point receiver, here holding the whole path.
            ArrayList<NavigationPoint> targets = (ArrayList<NavigationPoint>) bundle.getSerializable("NAVIGATE_TO_TARGET");
            navigateTo(targets);
        }
    };
    private final IntentFilter dialogManagementFilter = new IntentFilter();
    private final BroadcastReceiver dialogManagementReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = ((intent.getExtras() != null) ? intent.getExtras() : new Bundle());
            DialogInfoType infoType = (DialogInfoType) bundle.getSerializable("DIALOG_INFO_TYPE");
            String substance = bundle.getString("DIALOG_INFO_SUBSTANCE");
            DialogType customType = (DialogType) bundle.getSerializable("DIALOG_CUSTOM_TYPE");
            Bundle content = bundle.getBundle("DIALOG_BUNDLE");
            // getInt defaults to 0, which is View.VISIBLE, so a broadcast without VIEW_OPERATION
            // shows the dialog rather than hiding it.
            int viewOperation = bundle.getInt("VIEW_OPERATION");
            handleDialogAction(infoType, substance, customType, content, viewOperation);
        }
    };
    private final IntentFilter dialogButtonFilter = new IntentFilter();
    /**
     * Receiver for in-dialog buttons
     */
    private final BroadcastReceiver dialogButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = ((intent.getExtras() != null) ? intent.getExtras() : new Bundle());
            DialogType customType = (DialogType) bundle.getSerializable("DIALOG_CUSTOM_TYPE");
            Bundle content = bundle.getBundle("DIALOG_BUNDLE");
            DialogInfoType infoType = (DialogInfoType) bundle.getSerializable("DIALOG_INFO_TYPE");
            // A missing DIALOG_ACTION reads as false.
            boolean action = bundle.getBoolean("DIALOG_ACTION");
            onDialogButtonAction(customType, content, infoType, action);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance's notifier is current during registerReceivers and the superclass's
        // creation, and the previous one is restored afterwards. Order matters because
        // registerOnViewChangedListener(this) adds this activity to whichever notifier is current.
        OnViewChangedNotifier savedState = OnViewChangedNotifier.replaceNotifier(registry);
        // Receivers are set up before super.onCreate, so the GPS receiver is already in place
        // during the parent's creation.
        registerReceivers(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(savedState);
        // The overridden setContentView fires the registry, so showDefaultScreen runs once the
        // layout is set.
        setContentView(R.layout.activity_start);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Only the GPS receiver is registered here. The other filters just get their actions, and
     * their receivers are registered in onResume.
     */
    private void registerReceivers(Bundle savedInstanceState) {
        gpsFilter.addAction("ASK_FOR_GPS");
        navigatePointFilter.addAction("com.brisazo.fieldwarrior.NAVIGATE_TO_POINT");
        navigatePathFilter.addAction("com.brisazo.fieldwarrior.NAVIGATE_THROUGH_PATH");
        dialogManagementFilter.addAction("DIALOG_MANAGEMENT_ACTION");
        dialogButtonFilter.addAction("DIALOG_BUTTON_ACTION");
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(gpsReceiver, gpsFilter);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the layout is set lets listeners look up views through
        // internalFindViewById.
        registry.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        registry.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        registry.notifyViewChanged(this);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and removed in onPause, so every registration has a matching
        // removal.
        LocalBroadcastManager.getInstance(this).registerReceiver(navigatePointReceiver, navigatePointFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(navigatePathReceiver, navigatePathFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(dialogManagementReceiver, dialogManagementFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(dialogButtonReceiver, dialogButtonFilter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(navigatePointReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(navigatePathReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialogManagementReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialogButtonReceiver);
        super.onPause();
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // Each content view change shows the default screen.
        showDefaultScreen();
    }

}
