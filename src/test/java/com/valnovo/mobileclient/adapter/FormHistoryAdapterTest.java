/*
 * Builds one row holder from the adapter and binds two reports to it in turn, as a RecyclerView
 * does when it reuses a row, then reads which drawable resource the retry icon was loaded from.
 */
package com.valnovo.mobileclient.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ContextThemeWrapper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.orm.SugarContext;
import com.valnovo.mobileclient.domain.dvir.DvirReportFilled;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J17's list: a row that showed a draft (delete) is shown again for a report that was never sent (retry). */
@RunWith(RobolectricTestRunner.class)
public class FormHistoryAdapterTest {

    @Test
    public void unsentReportShowsRetryInARowThatShowedADraft() {
        SugarContext.init(RuntimeEnvironment.getApplication());
        RecyclerView list = new RecyclerView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_LightStatusBar));
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        FormHistoryAdapter adapter = new FormHistoryAdapter(list.getContext());
        // The holder is created directly with view type 1 and never attached; the list only serves
        // as its parent and themed context.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 1);

        DvirReportFilled draft = new DvirReportFilled();
        draft.setDraft(1);
        adapter.bindItem(row, draft);
        // The second bind must set the icon from this report's own state, not leave the one from
        // the draft's bind.
        adapter.bindItem(row, new DvirReportFilled());
        // The Robolectric shadow gives the resource id the drawable was created from, so resource
        // ids are compared rather than drawable objects.
        assertEquals(R.drawable.ic_update_icon_grey_24dp,
                shadowOf(((FormHistoryAdapter.FormHistoryHolder) row).retryView.getDrawable()).getCreatedFromResId());
    }
}
