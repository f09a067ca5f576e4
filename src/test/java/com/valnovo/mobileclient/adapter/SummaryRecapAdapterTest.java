/*
 * Fills the recap adapter with no driver logged in, then binds its last item by hand, creating the
 * holder for that item's own view type.
 */
package com.valnovo.mobileclient.adapter;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J11's recap with no driver's engine (no one logged in): the list is built and its remaining-time row shows none left. */
@RunWith(RobolectricTestRunner.class)
public class SummaryRecapAdapterTest {

    @Test
    public void remainingTimeRowWithoutAnEngine() {
        RecyclerView list = new RecyclerView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_LightStatusBar));
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        SummaryRecapAdapter adapter = new SummaryRecapAdapter();
        list.setAdapter(adapter);
        adapter.loadItems();

        // The remaining-time row is taken as the last item, and its view type decides which layout
        // gets inflated.
        int last = adapter.getItemCount() - 1;
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, adapter.getItemViewType(last));
        adapter.onBindViewHolder(row, last);
        // With no time left, zero minutes and zero seconds are shown as "0m 0s".
        assertEquals("0m 0s", ((TextView) row.itemView.findViewById(R.id.remaining_time_value)).getText().toString());
    }
}
