/*
 * Shows its layout, starts the startup activity only when it is the root of its task, and always
 * finishes itself in onCreate.
 */
package com.valnovo.mobileclient.activity;

import android.content.Intent;
import android.os.Bundle;

import com.brisazo.fieldwarrior.R;

public class UsbActivity
    extends FragmentHostActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usb_activity);
        if (isTaskRoot()) {
            Intent intent = new Intent(this, StartActivity_.class);
            startActivity(intent);
        }
        finish();
    }

}
