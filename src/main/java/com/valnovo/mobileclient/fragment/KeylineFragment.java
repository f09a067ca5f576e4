/*
 * Adds equal-width keyline columns with gutters to a LinearLayout set by a subclass, for showing
 * layout margins visually.
 */
package com.valnovo.mobileclient.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.brisazo.fieldwarrior.R;

public class KeylineFragment extends Fragment {
    /* Keyline grid column views */
    LinearLayout columns;

    /**
     * Adds the keyline grid columns.
     */
    protected void addKeylineColumns() {
        // Column count comes from the keyline_columns resource; width 0 with weight 1 gives each
        // column an equal share of the space.
        for (int i = 0; i < getResources().getInteger(R.integer.keyline_columns); i++) {
            // setup column
            View column = new View(getActivity());
            // Semi-transparent tint, so content under the overlay stays visible.
            column.setBackgroundColor(0x33FF0000);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            // Only columns after the first get a left gutter, so n columns have n - 1 gutters.
            if (i > 0) {
                layoutParams.setMargins(
                        (int) getResources().getDimension(R.dimen.keyline_gutter), 0, 0, 0);
            }
            column.setLayoutParams(layoutParams);
            // Inserted from index 1, so the layout's first existing child stays in front; columns
            // must be set and already hold at least one child, or addView at index 1 fails.
            columns.addView(column, i + 1);
        }
    }
}
