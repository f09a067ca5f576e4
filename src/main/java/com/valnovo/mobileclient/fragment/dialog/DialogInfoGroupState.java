/*
 * Serializable record of one info dialog: its type, its text, an optional Bundle and the time it
 * was started, which resetTimestamp moves to the current time. The read flag lives in the bundle
 * under WAS_READ, so isRead is false until markAsRead runs, and markAsRead creates the bundle when
 * there is none.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.os.Bundle;

import java.io.Serializable;

class DialogInfoGroupState implements Serializable {
    private DialogInfoType type;
    private String dialogSubstance;
    private Bundle bundle;
    private long timestampOfStart;

    DialogInfoGroupState(DialogInfoType type, String dialogSubstance, Bundle bundle) {
        this.type = type;
        this.dialogSubstance = dialogSubstance;
        this.bundle = bundle;
        this.timestampOfStart = System.currentTimeMillis();
    }

    void resetTimestamp() {
        this.timestampOfStart = System.currentTimeMillis();
    }

    public boolean isRead() {
        if (bundle == null)
            return false;
        else
            return bundle.getBoolean("WAS_READ", false);
    }

    public void markAsRead() {
        if (bundle == null)
            bundle = new Bundle();
        bundle.putBoolean("WAS_READ", true);
    }

    public long getTimestampOfStart() {
        return timestampOfStart;
    }

    public DialogInfoType getType() {
        return type;
    }

    public String getDialogSubstance() {
        return dialogSubstance;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
