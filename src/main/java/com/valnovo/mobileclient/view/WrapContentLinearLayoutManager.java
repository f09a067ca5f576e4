/*
 * Runs LinearLayoutManager's normal child layout, but catches any IndexOutOfBoundsException thrown
 * during it and logs it instead of letting it propagate.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = WrapContentLinearLayoutManager.class.getName();

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // After the log line, that layout pass ends with whatever children were already laid
            // out.
            Log.e(TAG, "meet a IOOBE in RecyclerView");
        }
    }
}
