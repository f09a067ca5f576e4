package com.valnovo.mobileclient.fragment.dialog;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lets DialogManager drive running dialogs without knowing their concrete type.
 */
interface DialogHandle {

    /**
     * Try to do the appropriate registration and start the dialog with given data.
     *
     * @param activity the Activity to attach the dialog to.
     * @param data     the optional data for the dialog, set as {@code android.os.Bundle}
     */
    void showIn(AppCompatActivity activity, Bundle data);

    void setArguments(Bundle setupArgs);

    void dismiss();

    void setupContent();

    /**
     * Dismisses the running dialog of this type in the activity, which may be a different instance
     * than the receiver.
     */
    void dismissIn(AppCompatActivity activity);
}
