package com.valnovo.mobileclient.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;

import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.fragment.dialog.InfoDialogs;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.listener.Marker;
import com.valnovo.mobileclient.utils.ClientUtils;

/**
 * Dialog host activity
 */
public abstract class DialogHostActivity
    extends NavigationActivity
{

    /**
     * True when onCreate received saved state; onResume uses it to keep restored dialogs.
     */
    private boolean stateRestored = false;

    /**
     * Display info dialog by InfoType
     *
     * @param infoType Dialog type
     */
    public void showDialog(DialogInfoType infoType) {
        // Empty custom message and no arguments.
        InfoDialogs.display(this, infoType, "", null);
    }

    /**
     * Display info dialog by InfoType with arguments
     *
     * @param infoType Dialog type
     * @param args Dialog arguments
     */
    public void showDialog(DialogInfoType infoType, Object... args) {
        InfoDialogs.display(this, infoType, "", ClientUtils.toBundle(args));
    }

    /**
     * Display info dialog by InfoType with custom message
     *
     * @param infoType Dialog type
     * @param customMessage Custom message
     */
    public void showDialog(DialogInfoType infoType, String customMessage, Bundle args) {
        InfoDialogs.display(this, infoType, customMessage, args);
    }

    /**
     * Display info dialog by InfoType with bundle
     *
     * @param infoType Info type
     * @param bundle Bundle
     */
    public void showDialog(DialogInfoType infoType, Bundle bundle) {
        InfoDialogs.display(this, infoType, "", bundle);
    }

    /**
     * Passes the InfoType with an empty text
     *
     * @param infoType Dialog type
     */
    public void hideDialog(DialogInfoType infoType) {
        // Any non-VISIBLE operation goes here, calling the two-argument String overload with an
        // empty message, which matches every queued dialog of the type.
        showDialog(infoType, "");
    }

    /**
     * Takes the InfoType with the plain text off the info dialogs
     *
     * @param infoType Dialog type
     * @param message The plain text
     */
    public void showDialog(DialogInfoType infoType, String message) {
        InfoDialogs.removeAllOfType(this, infoType, message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            stateRestored = true;
        } else {
            stateRestored = false;
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Handle action from LocalBroadcastReceiver
     *
     * @param dialogInfo Info dialog type
     * @param message The plain text
     * @param dialogType Custom dialog type
     * @param args Dialog arguments
     * @param action Dialog modification action. View.VISIBLE | View.GONE
     */
    public void handleDialogAction(DialogInfoType dialogInfo, String message, DialogType dialogType, Bundle args, int action) {
        // Info dialogs take priority; a custom dialogType is only considered when dialogInfo is
        // null, and with both null nothing happens.
        if (dialogInfo != null) {
            if (action == View.VISIBLE) {
                showDialog(dialogInfo, message, args);
            } else {
                // A hide request takes the info dialog off, whatever its message.
                hideDialog(dialogInfo);
            }
        } else if (dialogType != null) {
            if (action == View.VISIBLE) {
                DialogManager.showDialog(this, dialogType, args);
            } else {
                DialogManager.hideDialog(this, dialogType);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh start clears all dialogs on resume unless the activity implements Marker; after
        // a state restore the dialogs are kept.
        if (!isStateRestored()
            && !(this instanceof Marker)) {
            DialogManager.hideAllDialogs(this);
        }
    }

    /**
     * Handle local CustomDialog action. Override this to handle action with DialogType parameter
     *
     * @param dialogType DialogType
     * @param args Arguments passed from CustomDialog
     * @param infoType Dialog InfoType
     * @param positive Dialog button action
     */
    protected void onDialogButtonAction(DialogType dialogType, Bundle args, DialogInfoType infoType, boolean positive) {
        // Base implementation handles no info type; subclasses override.
        if (infoType != null) {
            switch (infoType) {
            }
        }
    }

    /**
     * Search dialog host for current Context
     *
     * @param ctx Current Context
     * @return Dialog host activity
     */
    public static DialogHostActivity findDialogHost(Context ctx) {
        // Walks the ContextWrapper chain down to a DialogHostActivity; returns null when the chain
        // ends elsewhere.
        if (ctx == null) {
            return null;
        } else if (ctx instanceof DialogHostActivity) {
            return (DialogHostActivity) ctx;
        } else if (ctx instanceof ContextWrapper) {
            return findDialogHost(((ContextWrapper) ctx).getBaseContext());
        }
        return null;
    }

    public boolean isStateRestored() {
        return stateRestored;
    }

}
