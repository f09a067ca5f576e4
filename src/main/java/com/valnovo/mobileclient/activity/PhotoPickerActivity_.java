/*
 * Extends PhotoPickerActivity with what it needs at runtime. It binds layout views to the parent's
 * fields, attaches click handlers, turns local broadcasts into parent method calls, carries picker
 * state across configuration changes and runs alert playback off the calling thread. onCreate
 * installs viewInjector, restores retained state and registers seven receivers, then runs the
 * parent's onCreate and sets the layout, whose setContentView leads to onViewChanged. Each
 * receiver unpacks its Intent extras and forwards them to one parent method; seven stay registered
 * from onCreate to onDestroy and fourteen only between onResume and onPause. buildRetainedState
 * and getLastCustomNonConfigurationInstance wrap and unwrap the parent's own retained object, so
 * the parent only ever sees that object.
 */
package com.valnovo.mobileclient.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.fragment.FragmentStackItem;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.navigation.NavigationPoint;
import com.valnovo.mobileclient.utils.PendingWifiConnection;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.view.DotView;
import com.valnovo.mobileclient.view.SignatureView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.ArrayList;
import java.util.Date;

@SuppressLint("Registered")
public final class PhotoPickerActivity_
    extends PhotoPickerActivity
    implements HasViews, OnViewChangedListener
{
    /**
     * One filter per receiver below. Each starts with no action and gets its single action in
     * registerBroadcastFilters, which must run before any is passed to registerReceiver, because
     * LocalBroadcastManager matches receivers by action and a filter with no action would never be
     * delivered to.
     */
    private final IntentFilter gpsFilter = new IntentFilter();
    private final IntentFilter navigatePointFilter = new IntentFilter();
    private final IntentFilter navigatePathFilter = new IntentFilter();
    private final IntentFilter dialogManagementFilter = new IntentFilter();
    private final IntentFilter dialogButtonFilter = new IntentFilter();
    private final IntentFilter fragmentChangeFilter = new IntentFilter();
    private final IntentFilter progressDialogFilter = new IntentFilter();
    private final IntentFilter toastFilter = new IntentFilter();
    private final IntentFilter netCallFilter = new IntentFilter();
    private final IntentFilter passwordFilter = new IntentFilter();
    private final IntentFilter loginFilter = new IntentFilter();
    private final IntentFilter themeFilter = new IntentFilter();
    private final IntentFilter expropriateFilter = new IntentFilter();
    private final IntentFilter anotherDeviceFilter = new IntentFilter();
    private final IntentFilter vinChangeFilter = new IntentFilter();
    private final IntentFilter internetFilter = new IntentFilter();
    private final IntentFilter firmwareProgressFilter = new IntentFilter();
    private final IntentFilter firmwareCompleteFilter = new IntentFilter();
    private final IntentFilter logRecorderFilter = new IntentFilter();
    private final IntentFilter alertFilter = new IntentFilter();
    private final IntentFilter wifiFilter = new IntentFilter();
    /**
     * onCreate makes this the current notifier while registerBroadcastFilters registers this
     * activity as its listener. Each setContentView override then calls notifyViewChanged on it,
     * and that is how onViewChanged gets called.
     */
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    /**
     * Ignores the Intent contents: any "ASK_FOR_GPS" broadcast simply calls onGpsRequested.
     */
    private final BroadcastReceiver gpsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            PhotoPickerActivity_.this.onGpsRequested();
        }
    };
    private final BroadcastReceiver navigatePointReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Missing extras are replaced by an empty Bundle, so the getters return null, 0 or
            // false instead of failing on a null Bundle. A broadcast without NAVIGATE_TO_TARGET
            // therefore calls navigateTo with a null point.
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            NavigationPoint point = (NavigationPoint)bundle.getSerializable("NAVIGATE_TO_TARGET");
            PhotoPickerActivity_.this.navigateTo(point);
        }
    };
    private final BroadcastReceiver navigatePathReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // Raw ArrayList cast that checks no element type. navigateTo(ArrayList) is chosen over
            // the single-point overload by the static type of points, although both receivers read
            // the same key.
            ArrayList points = (ArrayList)bundle.getSerializable("NAVIGATE_TO_TARGET");
            PhotoPickerActivity_.this.navigateTo(points);
        }
    };
    private final BroadcastReceiver dialogManagementReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // Five extras feed handleDialogAction. Absent objects arrive as null and an absent
            // VIEW_OPERATION as 0, so handleDialogAction receives those defaults rather than an
            // error.
            DialogInfoType dialogInfoType = (DialogInfoType)bundle.getSerializable("DIALOG_INFO_TYPE");
            String info = bundle.getString("DIALOG_INFO_SUBSTANCE");
            DialogType dialogType = (DialogType)bundle.getSerializable("DIALOG_CUSTOM_TYPE");
            Bundle inputValue = bundle.getBundle("DIALOG_BUNDLE");
            int operation = bundle.getInt("VIEW_OPERATION");
            PhotoPickerActivity_.this.handleDialogAction(dialogInfoType, info, dialogType, inputValue, operation);
        }
    };
    private final BroadcastReceiver dialogButtonReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            DialogType dialogType = (DialogType)bundle.getSerializable("DIALOG_CUSTOM_TYPE");
            Bundle inputValue = bundle.getBundle("DIALOG_BUNDLE");
            DialogInfoType dialogInfoType = (DialogInfoType)bundle.getSerializable("DIALOG_INFO_TYPE");
            // DIALOG_ACTION defaults to false when absent, so a broadcast without it is passed on
            // as a negative button press.
            boolean isPositive = bundle.getBoolean("DIALOG_ACTION");
            PhotoPickerActivity_.this.onDialogButtonAction(dialogType, inputValue, dialogInfoType, isPositive);
        }
    };
    private final BroadcastReceiver fragmentChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            FragmentType fragmentType = (FragmentType)bundle.getSerializable("FRAGMENT_TYPE");
            // FRAGMENT_BUNDLE may be absent, in which case changeFragment gets a null Bundle as
            // its input.
            Bundle inputValue = bundle.getBundle("FRAGMENT_BUNDLE");
            PhotoPickerActivity_.this.changeFragment(fragmentType, inputValue);
        }
    };
    private final BroadcastReceiver progressDialogReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            ProgressType progressType = (ProgressType)bundle.getSerializable("PROGRESS_TYPE");
            // Both ints default to 0 when absent, so a broadcast carrying only PROGRESS_TYPE calls
            // updateProgress with operation 0 and totalCount 0.
            int operation = bundle.getInt("VIEW_OPERATION");
            int totalCount = bundle.getInt("TOTAL_COUNT");
            PhotoPickerActivity_.this.updateProgress(progressType, operation, totalCount);
        }
    };
    private final BroadcastReceiver toastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            String message = bundle.getString("MESSAGE_STRING");
            // A broadcast without MESSAGE_STRING calls showToast with null.
            PhotoPickerActivity_.this.showToast(message);
        }
    };
    private final BroadcastReceiver netCallReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            String provider = bundle.getString("PROVIDER");
            // COMPLETE_DATE is read as a serializable Date, so an absent key gives null, and an
            // absent LOGOUT gives false.
            Date netDate = (Date)bundle.getSerializable("COMPLETE_DATE");
            boolean isLogout = bundle.getBoolean("LOGOUT");
            PhotoPickerActivity_.this.saveLastNetworkCallTime(provider, netDate, isLogout);
        }
    };
    private final BroadcastReceiver passwordReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // DRIVER_ID is read as a serializable Long, so an absent key gives null.
            // expropriateReceiver reads the same key with getLong and gets 0 instead.
            Long driverId = (Long)bundle.getSerializable("DRIVER_ID");
            PhotoPickerActivity_.this.showChangePasswordDialog(driverId);
        }
    };
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Ignores the Intent contents: any "START_LOGIN_ACTIVITY" broadcast calls logout.
            PhotoPickerActivity_.this.logout();
        }
    };
    private final BroadcastReceiver themeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            FragmentType fragmentType = (FragmentType)bundle.getSerializable("REQUIRED_FRAGMENT_TYPE");
            // REQUIRED_FRAGMENT_TYPE may be null when absent; restartActivity receives it
            // unchanged.
            PhotoPickerActivity_.this.restartActivity(fragmentType);
        }
    };
    private final BroadcastReceiver expropriateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // getLong returns 0 for an absent DRIVER_ID, so handleDriverChange always gets a
            // number, never null.
            long driverId = bundle.getLong("DRIVER_ID");
            PhotoPickerActivity_.this.handleDriverChange(driverId);
        }
    };
    private final BroadcastReceiver anotherDeviceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            boolean changeTheme = bundle.getBoolean("CHANGE_THEME_AFTER");
            // An absent CHANGE_THEME_AFTER is passed as false.
            PhotoPickerActivity_.this.restartIfNeeded(changeTheme);
        }
    };
    private final BroadcastReceiver vinChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            String vehicleVIN = bundle.getString("VIN");
            String ESN = bundle.getString("ESN");
            // Both strings are passed to sendCommand in this order, VIN first, and either may be
            // null when absent.
            PhotoPickerActivity_.this.sendCommand(vehicleVIN, ESN);
        }
    };
    private final BroadcastReceiver internetReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            boolean isOnline = bundle.getBoolean("IS_ONLINE");
            // An absent IS_ONLINE is read as false, so such a broadcast calls setKeepAlive(false).
            PhotoPickerActivity_.this.setKeepAlive(isOnline);
        }
    };
    private final BroadcastReceiver firmwareProgressReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            int progress = bundle.getInt("PROGRESS");
            // An absent PROGRESS is passed as 0.
            PhotoPickerActivity_.this.showUpgradeProgress(progress);
        }
    };
    private final BroadcastReceiver firmwareCompleteReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            boolean success = bundle.getBoolean("COMPLETE");
            // An absent COMPLETE is passed as false, the same value as a reported failure.
            PhotoPickerActivity_.this.showFirmwareUpgradeComplete(success);
        }
    };
    private final BroadcastReceiver logRecorderReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            int show = bundle.getInt("SHOW_LOG_RECORDER_ACTION");
            // The int is forwarded unchanged; an absent SHOW_LOG_RECORDER_ACTION becomes 0.
            PhotoPickerActivity_.this.setLoadingVisible(show);
        }
    };
    private final BroadcastReceiver alertReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            int type = bundle.getInt("SOUND_TYPE");
            // SOUND_TYPE defaults to 0; the call goes to this class's playAlertSound, which moves
            // the work to a background thread.
            PhotoPickerActivity_.this.playAlertSound(type);
        }
    };
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            PendingWifiConnection connection = (PendingWifiConnection)bundle.getSerializable("PENDING_WIFI_CONNECTION");
            // A broadcast without PENDING_WIFI_CONNECTION calls requestWifiEnable with null.
            PhotoPickerActivity_.this.requestWifiEnable(connection);
        }
    };

    /**
     * Called by the framework before a configuration change. The object returned here is what the
     * framework hands back later through getLastCustomNonConfigurationInstance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        return buildRetainedState();
    }

    public RetainedState buildRetainedState()
    {
        // Whatever the parent classes retain is stored as an opaque object. The override of
        // getLastCustomNonConfigurationInstance below hands back only this object, so the parent
        // never sees the wrapper.
        Object retainedState = super.onRetainCustomNonConfigurationInstance();
        RetainedState state = new RetainedState();
        state.retainedObject = retainedState;
        // These four fields of the parent are copied into the wrapper by reference, so the same
        // Bitmap objects survive the recreation.
        state.stackItem = pendingFragmentChange;
        state.photo = photoBitmap;
        state.thumbnail = drawBitmap;
        state.confirmed = fromGallery;
        return state;
    }

    /**
     * The order matters. The listener is registered and state restored while viewInjector is
     * current and before the parent's onCreate, and the layout is set only after it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // replaceNotifier returns the notifier that was current before. viewInjector stays current
        // only through registration and the parent's onCreate, then the previous one is put back.
        OnViewChangedNotifier injector = OnViewChangedNotifier.replaceNotifier(viewInjector);
        registerBroadcastFilters(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(injector);
        // Runs after super.onCreate, so the view fields bound in onViewChanged are still null
        // while the parent's onCreate runs.
        setContentView(R.layout.activity_photo_picker);
    }

    /**
     * Implements HasViews for onViewChanged, which is called with this activity as the finder.
     * Lookups therefore search the activity's current content view.
     */
    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        return findViewById(id);
    }

    private void registerBroadcastFilters(Bundle savedInstanceState)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Calls the superclass accessor rather than this class's override, which unwraps to
        // retainedObject, because the RetainedState wrapper itself is needed here.
        Object retainedState = super.getLastCustomNonConfigurationInstance();
        // Null on a fresh start. After a configuration change the four picker fields are restored
        // before super.onCreate runs, so the parent's onCreate already sees them.
        if (retainedState != null)
        {
            RetainedState state = (RetainedState)retainedState;
            pendingFragmentChange = state.stackItem;
            photoBitmap = state.photo;
            drawBitmap = state.thumbnail;
            fromGallery = state.confirmed;
        }
        // Each filter gets exactly one action. Senders must use the identical strings, spelling
        // included, or their broadcasts reach no receiver here.
        gpsFilter.addAction("ASK_FOR_GPS");
        navigatePointFilter.addAction("com.brisazo.fieldwarrior.NAVIGATE_TO_POINT");
        navigatePathFilter.addAction("com.brisazo.fieldwarrior.NAVIGATE_THROUGH_PATH");
        dialogManagementFilter.addAction("DIALOG_MANAGEMENT_ACTION");
        dialogButtonFilter.addAction("DIALOG_BUTTON_ACTION");
        fragmentChangeFilter.addAction("CHANGE_FRAMGENT");
        progressDialogFilter.addAction("PROGRESS_DIALOG_ALTERED");
        toastFilter.addAction("SHOW_TOAST");
        netCallFilter.addAction("NET_CALL_COMPLETE");
        passwordFilter.addAction("FORCE_CHANGE_PASSWROD");
        loginFilter.addAction("START_LOGIN_ACTIVITY");
        themeFilter.addAction("CHANGE_THEME_OF_APP");
        expropriateFilter.addAction("ANOTHER_DEVICE_EXPROPRIATE_DRIVER");
        anotherDeviceFilter.addAction("DRIVER_LOGGED_IN_ON_ANOTHER_DEVICE_CONFIRMED");
        vinChangeFilter.addAction("VIN_CHANGE_DETECTED");
        internetFilter.addAction("INTERNET_STATUS_CHANGE");
        firmwareProgressFilter.addAction("FTS_LINK_FIRMWARE_UPGRADE_PROGRESS");
        firmwareCompleteFilter.addAction("FTS_LINK_FIRMWARE_UPGRADE_COMPLETE");
        logRecorderFilter.addAction("SHOW_LOG_RECORDER");
        alertFilter.addAction("PLAY_ALERT");
        wifiFilter.addAction("ASK_FOR_ENABLE_WIFI");
        // These seven stay registered from onCreate until onDestroy, so they keep receiving while
        // the activity is paused or stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(gpsReceiver, gpsFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(netCallReceiver, netCallFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(anotherDeviceReceiver, anotherDeviceFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(vinChangeReceiver, vinChangeFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(internetReceiver, internetFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(firmwareProgressReceiver, firmwareProgressFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(firmwareCompleteReceiver, firmwareCompleteFilter);
    }

    /**
     * All three setContentView overloads notify viewInjector after the layout is in place, so
     * onViewChanged runs again and rebinds every field whenever the content view is replaced.
     */
    @Override
    public void setContentView(int layoutResId)
    {
        super.setContentView(layoutResId);
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        viewInjector.notifyViewChanged(this);
    }

    /**
     * Looks up every view by id through the finder and stores it in the parent's fields, then
     * attaches click listeners and finally calls showLoadingIfNeeded.
     */
    @Override
    public void onViewChanged(HasViews finder)
    {
        // Any lookup may return null if the layout lacks that id. A cast of null succeeds, so a
        // missing view only shows up later, when the parent uses the field.
        emptyView = finder.internalFindViewById(R.id.select_source_contener);
        controlsView = finder.internalFindViewById(R.id.tools_contener);
        imageView = (ImageView)finder.internalFindViewById(R.id.photo_picker_preview);
        toolsView = finder.internalFindViewById(R.id.confirmation_contener);
        signatureView = (SignatureView)finder.internalFindViewById(R.id.draw_view);
        clearColorButton = finder.internalFindViewById(R.id.photo_picker_eraser);
        progressBar = (ProgressBar)finder.internalFindViewById(R.id.photo_picker_confirm_progress);
        progressPanel = finder.internalFindViewById(R.id.photo_picker_confirm_icon);
        colorDot1 = (DotView)finder.internalFindViewById(R.id.dot_yellow);
        colorDot2 = (DotView)finder.internalFindViewById(R.id.dot_cyan);
        colorDot3 = (DotView)finder.internalFindViewById(R.id.dot_white);
        colorDot4 = (DotView)finder.internalFindViewById(R.id.dot_grey);
        colorDot5 = (DotView)finder.internalFindViewById(R.id.dot_red);
        colorDot6 = (DotView)finder.internalFindViewById(R.id.dot_green);
        colorDot7 = (DotView)finder.internalFindViewById(R.id.dot_magenta);
        colorDot8 = (DotView)finder.internalFindViewById(R.id.dot_blue);
        sizeDot1 = (DotView)finder.internalFindViewById(R.id.dot_size_1);
        sizeDot2 = (DotView)finder.internalFindViewById(R.id.dot_size_2);
        sizeDot3 = (DotView)finder.internalFindViewById(R.id.dot_size_3);
        sizeDot4 = (DotView)finder.internalFindViewById(R.id.dot_size_4);
        sizeDot5 = (DotView)finder.internalFindViewById(R.id.dot_size_5);
        // These five views are not kept in fields; each is used only to attach a listener that
        // calls one parent method. The big take-photo view calls hasGooglePlayServices, the small
        // one hasLoginDefaultStage, the big choose-photo view hasExitEmptyStage, the small one
        // needsChangeToDefault, and the confirm view applyTheme.
        View takePhotoBig = finder.internalFindViewById(R.id.photo_picker_take_photo_big);
        View takePhotoSmall = finder.internalFindViewById(R.id.photo_picker_take_photo_small);
        View choosePhotoBig = finder.internalFindViewById(R.id.photo_picker_choose_photo_big);
        View choosePhotoSmall = finder.internalFindViewById(R.id.photo_picker_choose_photo_small);
        View confirmBtn = finder.internalFindViewById(R.id.photo_picker_confirm);
        // A listener is attached only when its view exists, so a layout without one of these ids
        // just lacks that handler instead of failing.
        if (takePhotoBig != null)
        {
            takePhotoBig.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    hasGooglePlayServices();
                }
            });
        }
        if (takePhotoSmall != null)
        {
            takePhotoSmall.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    hasLoginDefaultStage();
                }
            });
        }
        if (choosePhotoBig != null)
        {
            choosePhotoBig.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    hasExitEmptyStage();
                }
            });
        }
        if (choosePhotoSmall != null)
        {
            choosePhotoSmall.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    needsChangeToDefault();
                }
            });
        }
        if (confirmBtn != null)
        {
            confirmBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    applyTheme();
                }
            });
        }
        // Runs last, after every field above is bound, so showLoadingIfNeeded can rely on the
        // views being set.
        showLoadingIfNeeded();
    }

    /**
     * Unwraps the RetainedState built by buildRetainedState, so callers get only the parent's own
     * retained object, or null on a fresh start.
     */
    @Override
    public Object getLastCustomNonConfigurationInstance()
    {
        RetainedState r = (RetainedState)super.getLastCustomNonConfigurationInstance();
        if (r == null)
        {
            return null;
        }
        return r.retainedObject;
    }

    // State kept across configuration changes.
    private static class RetainedState
    {
        /**
         * The object returned by the parent's onRetainCustomNonConfigurationInstance, passed back
         * untouched.
         */
        public Object retainedObject;
        /**
         * Holds the parent's pendingFragmentChange.
         */
        public FragmentStackItem stackItem;
        /**
         * Holds the parent's photoBitmap.
         */
        public Bitmap photo;
        /**
         * Holds the parent's drawBitmap.
         */
        public Bitmap thumbnail;
        /**
         * Holds the parent's fromGallery flag.
         */
        public boolean confirmed;
    }

    /**
     * Unregisters exactly the seven receivers registered in registerBroadcastFilters, before the
     * parent's onDestroy runs.
     */
    @Override
    public void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(netCallReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(anotherDeviceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vinChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(internetReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(firmwareProgressReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(firmwareCompleteReceiver);
        super.onDestroy();
    }

    /**
     * Registers the fourteen receivers that should only act while the activity is in the
     * foreground. Broadcasts sent while it is paused are not delivered to them and are not queued.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Registration happens after super.onResume, so the parent's resume work is done before
        // any of these handlers can run.
        LocalBroadcastManager.getInstance(this).registerReceiver(navigatePointReceiver, navigatePointFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(navigatePathReceiver, navigatePathFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(dialogManagementReceiver, dialogManagementFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(dialogButtonReceiver, dialogButtonFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(fragmentChangeReceiver, fragmentChangeFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(progressDialogReceiver, progressDialogFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(toastReceiver, toastFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(passwordReceiver, passwordFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, loginFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(themeReceiver, themeFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(expropriateReceiver, expropriateFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(logRecorderReceiver, logRecorderFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, alertFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(wifiReceiver, wifiFilter);
    }

    /**
     * Undoes every registration made in onResume, in the same set, before the parent's onPause.
     * Each registerReceiver in onResume is matched by one unregister here, so resume and pause
     * cycles leave no extra registrations behind.
     */
    @Override
    public void onPause()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(navigatePointReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(navigatePathReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialogManagementReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialogButtonReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fragmentChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressDialogReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(passwordReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(themeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(expropriateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logRecorderReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wifiReceiver);
        super.onPause();
    }

    /**
     * Overrides the parent method so that every call, including those from alertReceiver, returns
     * at once and plays the sound on a background thread.
     */
    @Override
    public void playAlertSound(final int type)
    {
        // Queued on BackgroundExecutor with zero delay, so the caller, usually the main thread,
        // does not wait for playback.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "")
        {
            @Override
            public void execute()
            {
                try
                {
                    // PhotoPickerActivity_.super reaches the parent's implementation. A plain
                    // playAlertSound call here would re-enter this override and queue another task
                    // each time.
                    PhotoPickerActivity_.super.playAlertSound(type);
                }
                catch (Throwable e)
                {
                    // Any Throwable is handed to the process's default uncaught-exception handler
                    // on the background thread instead of being dropped inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler()
                          .uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
