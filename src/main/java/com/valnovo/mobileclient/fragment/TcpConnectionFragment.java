/*
 * Binds the TCP test screen for BaseTcpFragment and feeds it from local broadcasts. Once the view
 * exists, onViewChanged looks up every input, text and button view into the inherited fields and
 * gives each button a click handler that calls one inherited action. It then calls setupListeners,
 * which needs all those fields set. From onCreate to onDestroy, dialog results go to
 * handleDialogResult and operation codes to onWirelessOperation. Log lines reach appendOutput only
 * between onResume and onPause, and appendOutput is overridden to run the base logic on the main
 * thread.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.view.StandardInputText;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("SetTextI18n")
public final class TcpConnectionFragment extends BaseTcpFragment implements HasViews, OnViewChangedListener {

    private View rootView;
    /**
     * This fragment's own notifier: onCreate registers the fragment with it, and onViewCreated
     * fires it.
     */
    private final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();
    /**
     * Holds the dialog button action and is paired with dialogReceiver.
     */
    private final IntentFilter refreshFilter = new IntentFilter();
    private final BroadcastReceiver dialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extras bundle becomes an empty one, so the reads below yield null or false
            // and handleDialogResult ignores the untyped result.
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            DialogType customType = (DialogType) extras.getSerializable("DIALOG_CUSTOM_TYPE");
            Bundle data = extras.getBundle("DIALOG_BUNDLE");
            // False when the key is absent, which handleDialogResult treats like a cancelled
            // dialog.
            boolean result = extras.getBoolean("DIALOG_ACTION");
            TcpConnectionFragment.this.handleDialogResult(customType, data, result);
        }
    };
    private final IntentFilter wirelessFilter = new IntentFilter();
    private final BroadcastReceiver wirelessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // Reads 0 when the key is absent, a code that onWirelessOperation does nothing with.
            int operationType = extras.getInt("WIRELESS_OPERATION_TYPE");
            TcpConnectionFragment.this.onWirelessOperation(operationType);
        }
    };
    private final IntentFilter tcpLogFilter = new IntentFilter();
    private final BroadcastReceiver tcpLogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // The flag is read as a boolean under the same key name that wirelessReceiver reads as
            // an int; false routes the message to the output log, true to the receive button
            // label.
            boolean isParsed = extras.getBoolean("WIRELESS_OPERATION_TYPE");
            String message = extras.getString("WIRELESS_OPERATION_DATA");
            TcpConnectionFragment.this.appendOutput(isParsed, message);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in lifecycleHelper lets registerReceivers register this fragment on it; the
        // filters are filled before the two receivers are registered, and the previous notifier is
        // restored last.
        OnViewChangedNotifier registrant = OnViewChangedNotifier.replaceNotifier(this.lifecycleHelper);
        this.registerReceivers(savedInstanceState);
        super.onCreate(savedInstanceState);
        // These two receivers stay registered until onDestroy, so dialog results and operation
        // codes are handled even while paused; the log receiver uses onResume and onPause instead.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.dialogReceiver, refreshFilter);
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(wirelessReceiver, wirelessFilter);
        OnViewChangedNotifier.replaceNotifier(registrant);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Also returns null for an id missing from the layout, which is why each click binding
        // below checks for null.
        return this.rootView == null ? null : this.rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the superclass view if it returns one and otherwise inflates the TCP connection
        // layout.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_tcp_connection, container, false);
        }

        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears every view field bound in onViewChanged; the two reset buttons were only ever
        // held in locals.
        this.rootView = null;
        this.destinationIpInput = null;
        this.portInputField = null;
        this.portOutputField = null;
        this.yourIpText = null;
        this.messageInput = null;
        this.outputView = null;
        this.receiveButton = null;
        this.listenEcuButton = null;
        this.cradlepointButton = null;
        this.sendButton = null;
        this.notMovingButton = null;
        this.movingButton = null;
        this.engineOnButton = null;
        this.engineOffButton = null;
        this.sendFrameButton = null;
    }

    private void registerReceivers(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.refreshFilter.addAction("DIALOG_BUTTON_ACTION");
        this.wirelessFilter.addAction("WIRELESS_OPERATION");
        // Only fills the filters; the receivers are registered in onCreate and onResume.
        this.tcpLogFilter.addAction("TCP_LOG");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.lifecycleHelper.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // All of these must be assigned before setupListeners runs at the end, because it and
        // refreshFields use them without null checks.
        this.destinationIpInput = (StandardInputText) finder.internalFindViewById(R.id.destination_ip_address);
        this.portInputField = (StandardInputText) finder.internalFindViewById(R.id.port_input);
        this.portOutputField = (StandardInputText) finder.internalFindViewById(R.id.port_output);
        this.yourIpText = (TextView) finder.internalFindViewById(R.id.your_ip_address);
        this.messageInput = (StandardInputText) finder.internalFindViewById(R.id.message);
        this.outputView = (TextView) finder.internalFindViewById(R.id.output);
        this.receiveButton = (Button) finder.internalFindViewById(R.id.receive_button);
        this.listenEcuButton = (Button) finder.internalFindViewById(R.id.listen_ecu_button);
        this.cradlepointButton = (Button) finder.internalFindViewById(R.id.be_cradlepoint);
        this.sendButton = (Button) finder.internalFindViewById(R.id.send_button);
        this.notMovingButton = (Button) finder.internalFindViewById(R.id.notmoving_button);
        this.movingButton = (Button) finder.internalFindViewById(R.id.moving_button);
        this.engineOnButton = (Button) finder.internalFindViewById(R.id.engineon_button);
        this.engineOffButton = (Button) finder.internalFindViewById(R.id.engineoff_button);
        this.sendFrameButton = (Button) finder.internalFindViewById(R.id.send_frame_button);

        // Kept as locals only, since they are needed just to attach their click handlers.
        View lmuResetButton = finder.internalFindViewById(R.id.lmu_reset_button);
        View lmuResetT0Button = finder.internalFindViewById(R.id.lmu_reset_t0_button);

        // Each binding checks for null on its own, so a layout lacking one id still binds the
        // others.
        if (this.movingButton != null) {
            this.movingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TcpConnectionFragment.this.sendMovingEvent();
                }
            });
        }

        if (this.notMovingButton != null) {
            this.notMovingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TcpConnectionFragment.this.sendNotMovingEvent();
                }
            });
        }

        if (this.engineOnButton != null) {
            this.engineOnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TcpConnectionFragment.this.sendEngineOnEvent();
                }
            });
        }

        if (this.engineOffButton != null) {
            this.engineOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TcpConnectionFragment.this.sendEngineOffEvent();
                }
            });
        }

        // Wiring follows the called method, not the id: this button sends the serial error message
        // and the next one sends the GPS message, while listenEcuButton further down sends code 11
        // through sendLmuReset.
        if (lmuResetButton != null) {
            lmuResetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TcpConnectionFragment.this.sendSerialErrorEvent();
                }
            });
        }

        if (lmuResetT0Button != null) {
            lmuResetT0Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TcpConnectionFragment.this.sendGpsPosition();
                }
            });
        }

        if (this.sendFrameButton != null) {
            this.sendFrameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TcpConnectionFragment.this.showEcuFrameDialog();
                }
            });
        }

        if (this.sendButton != null) {
            this.sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TcpConnectionFragment.this.sendMessage();
                }
            });
        }

        if (this.listenEcuButton != null) {
            this.listenEcuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TcpConnectionFragment.this.sendLmuReset();
                }
            });
        }

        // The toggle decides from the service's listening state rather than from the static flag.
        if (this.receiveButton != null) {
            this.receiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TcpConnectionFragment.this.toggleReceive();
                }
            });
        }

        if (this.cradlepointButton != null) {
            this.cradlepointButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TcpConnectionFragment.this.startListening();
                }
            });
        }

        // Runs last so that the initial field values and the text watchers act on fully bound
        // views.
        this.setupListeners();
    }

    @Override
    public void onDestroy() {
        // Removes the two receivers registered in onCreate.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.dialogReceiver);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(wirelessReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Log lines are shown only while the fragment is resumed; lines broadcast while it is
        // paused are not kept here.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(tcpLogReceiver, tcpLogFilter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(tcpLogReceiver);
        super.onPause();
    }

    @Override
    protected void appendOutput(final boolean isParsed, final String message) {
        // Posts the base logic to the main thread with no delay, since it updates outputView and
        // receiveButton; this call returns before the text has changed.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TcpConnectionFragment.super.appendOutput(isParsed, message);
            }
        }, 0L);
    }

}
