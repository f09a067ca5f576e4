/*
 * Shows the events of a single day bucket in a horizontal grid under an app bar that has a back
 * button and a date line. The `assigned` flag picks driving-day or duty-day buckets, and `day`
 * picks which bucket. The factory method returns the concrete subclass, which binds the views and
 * reads these values from arguments.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.adapter.InspectionEventAdapter;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ThemeResources;

import java.util.List;

public class InspectionModeBaseFragment extends AbstractEventsFragment {

    /**
     * When true the driving-day buckets are used, and when false the duty-day buckets.
     */
    protected boolean assigned;

    /**
     * Key of the bucket to show. 0 is the current day and higher keys are earlier days.
     */
    protected int day;

    protected String date;

    protected List<ELEventFinal> dayEvents;

    /**
     * Returns the subclass with its instance retained across configuration changes.
     */
    public static Fragment newInstance() {
        Fragment fragment = new InspectionModeMoreEventsFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void setupPullToRefresh() {
        // Loads when there are no items yet, and otherwise rebuilds the grid at once. The list
        // view must already be bound.
        if (ClientUtils.isEmpty(items)) {
            startLoad();
        } else {
            onPullRefresh();
        }

        topRow.setText(R.string.event_logs);
        bottomRow.setText(date);
        backButton.setOnClickListener(this::onBackClicked);

        // In night mode the back icon is tinted with the theme's icon color.
        if (FragmentHostActivity.nightMode) {
            int textColor = ThemeResources.getThemeColor(getContext(), R.attr.icon_color);
            backButton.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        }

        recyclerParent.setOnTouchListener(this::onTouch);
    }

    private void onBackClicked(View view) {
        getActivity().onBackPressed();
    }

    // Forwards touches on the parent view to the list.
    private boolean onTouch(View view, MotionEvent motionEvent) {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView != null) {
            recyclerView.dispatchTouchEvent(motionEvent);
            // The touch is consumed once it has been forwarded.
            return true;
        }
        return false;
    }

    protected RecyclerView recyclerView;

    protected View recyclerParent;

    protected ImageView backButton;

    protected TextView topRow;

    protected TextView bottomRow;

    @Override
    protected void onPullRefresh() {
        // Rebuilds every bucket and keeps one of them. SparseArray.get returns null when `day` is
        // not a key the builder produced.
        dayEvents = (assigned ? buildDrivingDayMaps() : buildDutyDayMaps()).get(day).events;
        InspectionEventAdapter adapter = new InspectionEventAdapter(getActivity(), dayEvents);
        // The adapter's column count is used as the span count of a horizontal grid.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), adapter.getColumnCount(),
                GridLayoutManager.HORIZONTAL, false));
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The decoration clears every offset, so items sit with no spacing.
                outRect.setEmpty();
            }
        };
        recyclerView.addItemDecoration(itemDecoration);
    }
}
