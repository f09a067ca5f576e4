/*
 * Shows a driver's log events in a RecyclerView as one flat list of rows: a management header
 * first, then for each day a summary header followed by that day's events. setData flattens the
 * DayGroup buckets into Row objects, and getItemViewType, every holder's bind and the click
 * handlers read and change that shared rows list by adapter position. Tapping an event inserts
 * GROUP_ITEM_COUNT detail rows directly below it, and tapping it again removes them, so the list
 * grows and shrinks in place with item-level notifications. Verify and edit actions go to a
 * LogListener, and bindHolder skips binding entirely while no current driver is in session.
 */
package com.valnovo.mobileclient.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.DateUtils;
import com.brisazo.util.DateFormatter;
import com.brisazo.util.format.TimeOfDayFormatter;
import com.brisazo.util.TimestampFormatter;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.collections.ItemFilter;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.HosSubtype;
import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.logs.LogTypeLabels;
import com.valnovo.mobileclient.model.Setting;
import com.valnovo.mobileclient.session.CarrierHolder;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.MileageCache;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DurationFormat;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.view.BackgroundStyleable;
import com.valnovo.mobileclient.view.ListItemAnimator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("RestrictedApi")
public class ManageLogsAdapter extends RecyclerView.Adapter<ManageLogsAdapter.BaseHolder>
		implements ListItemAnimator.ScrollAnimationCallbacks {

	private static final String TAG = "com.valnovo.mobileclient.a.t";

	/**
	 * View types stored in Row.type. EVENT_ITEM is used only for the single top header row, which
	 * createHolder turns into a ManageHeaderHolder, while individual events use
	 * EVENT_EXPANDED_ITEM.
	 */
	private static final int EVENT_ITEM = 0;
	private static final int EVENT_GROUP = 1;
	private static final int EVENT_EXPANDED_ITEM = 2;
	private static final int ADDITIONAL_INFO = 3;

	/**
	 * count of additional info rows shown under an expanded event.
	 * ManageLogsAdapter.AdditionalInfoHolder.buildDiffItems must return the same number of items
	 */
	private static final int GROUP_ITEM_COUNT = 9;

	/**
	 * Stays -1 when the constructor gets a null context; the value is passed to
	 * ClientUtils.applyCardMargins on every event bind.
	 */
	private int verticalMargin = -1;

	/**
	 * Callbacks for user actions: the verify button on an unverified event, the header's
	 * verify-all button, and the editable annotation detail row.
	 */
	public interface LogListener {
		void onVerifyEvent(ELEventFinal elevent);
		void onVerifyAll();
		void onEditEvent(ELEventFinal elevent);
	}
	
	private LogListener listener;
	private List<ELEventFinal> events;
	/**
	 * Keyed by day index; buildRows probes keys 0 through dayCount and skips any key that has no
	 * group.
	 */
	private SparseArray<DayGroup> days;

	private RecyclerView recyclerView;

	/**
	 * One day's bucket of events and shipments, plus the time window that buildRows uses to clip
	 * each event's start and end.
	 */
	public static class DayGroup {
		List<ELEventFinal> events = new ArrayList<>();
		List<Shipment> shipments = new ArrayList<>();

		public long startTime;
		public long endTime;

		public void addEvent(ELEventFinal event) {
			events.add(event);
		}

		public void addShipment(Shipment shipment) {
			shipments.add(shipment);
		}

		/**
		 * Puts the newest timestamp first; equal timestamps compare as 0, so the stable list sort
		 * keeps their original order.
		 */
		public void sortEvents() {
			Collections.sort(events, (a,b) -> compareByTimestampDesc(a, b));
		}

		private static int compareByTimestampDesc(ELEventFinal a, ELEventFinal b) {
			if (a.getTimestamp() > b.getTimestamp()) {
				return -1;
			} else if (a.getTimestamp() < b.getTimestamp()) {
				return 1;
			} else {
				return 0;
			}
		}

	}

	/**
	 * One entry of the flattened list. Which fields are meaningful depends on type, so each
	 * constructor fills only the fields that its row type uses.
	 */
	public class Row {
		int type;
		ELEventFinal event;
		long startTime;
		long endTime;
		/**
		 * For ADDITIONAL_INFO rows this is the position into buildDiffItems' list (0 to 8); for
		 * EVENT_GROUP rows it is the day index; otherwise it stays -1.
		 */
		int index = -1;
		boolean expanded = false;
		List<Shipment> shipments = new ArrayList<>();
		/**
		 * Set only on EVENT_GROUP rows, where the group header uses it for the driver name and the
		 * all-verified strip colour.
		 */
		List<ELEventFinal> groupEvents;

		Row(int type) {
			this.type = type;
		}

		Row(int type, ELEventFinal event, int additionalInfoIndex, List<Shipment> shipments) {
			this.type = type;
			this.event = event;
			this.index = additionalInfoIndex;
			this.shipments = shipments;
		}

		Row(int type, ELEventFinal event, long startTime, long endTime, List<Shipment> shipments) {
			this.type = type;
			this.event = event;
			this.startTime = startTime;
			this.endTime = endTime;
			this.shipments = shipments;
		}

		Row(int type, List<ELEventFinal> groups, long startTime, long endTime, int dayIndex) {
			this.type = type;
			this.groupEvents = groups;
			this.startTime = startTime;
			this.endTime = endTime;
			this.index = dayIndex;
		}

	}

	/**
	 * Single source of truth for positions: getItemCount, getItemViewType and every bind index
	 * into it, so each insert or removal must be followed by the matching notify call.
	 */
	private final ArrayList<Row> rows = new ArrayList<>();
	private int dayCount = 0;

	/**
	 * Each subclass's bind looks up its Row with getAdapterPosition, so bind must only run while
	 * the holder's position is valid in rows.
	 */
	abstract class BaseHolder extends RecyclerView.ViewHolder {
		BaseHolder(View view) {
			super(view);
		}

		protected Context getContext() {
			return this.itemView.getContext();
		}

		abstract void bind();

		protected String getString(int id) {
			return this.itemView.getContext().getResources().getString(id);
		}

		protected String getString(int id, String arg) {
			return this.itemView.getContext().getResources().getString(id, arg);
		}

		int getThemeColor(int colorId) {
			return ThemeResources.getThemeColor(this.itemView.getContext(), colorId);
		}

		protected Drawable getDrawable(int drawableId) {
			return this.itemView.getContext().getResources().getDrawable(drawableId);
		}
	}

	private class EventHolder extends BaseHolder {
		final BackgroundStyleable stripView;
		final ImageView icon;
		final TextView statusText;
		final TextView substatusText;
		final TextView timeText;
		final TextView timeDescriptionText;
		final TextView originText;
		final TextView addressText;
		final TextView verifyButton;

		EventHolder(View view) {
			super(view);
			this.stripView = (BackgroundStyleable) view;
			this.icon = view.findViewById(R.id.icon);
			this.statusText = view.findViewById(R.id.log_status);
			this.substatusText = view.findViewById(R.id.log_substatus);
			this.timeText = view.findViewById(R.id.log_time_text_view);
			this.timeDescriptionText = view.findViewById(R.id.log_time_description_text_view);
			this.originText = view.findViewById(R.id.log_origin);
			this.addressText = view.findViewById(R.id.address);
			this.verifyButton = view.findViewById(R.id.verify_button);
		}

		@Override
		void bind() {
			// The Row object is read again on each bind because expanding or collapsing other
			// events shifts positions.
			Row row = rows.get(getAdapterPosition());

			applyRowStyle(row);

			setDutyIcon(row.event);
			this.statusText.setText(row.event.getDutyTypeHumanReadableName());

			// Zero in both subtype ids is treated as having no subtype, so the line is hidden
			// rather than showing an empty lookup result.
			if (row.event.getSubtypeIdELD() == 0 && row.event.getSubtypeId() == 0) {
				this.substatusText.setVisibility(View.GONE);
			} else {
				this.substatusText.setVisibility(View.VISIBLE);
				this.substatusText.setText(formatSubtypes(row.event));
			}

			// row.startTime was raised to the day's start in buildRows; when the event began on an
			// earlier day, its timestamp is below startTime and the clock time is hidden, leaving
			// only the duration.
			if (row.event.getTimestamp() >= row.startTime) {
				this.timeText.setText(TimestampFormatter.format(row.event.getTimestamp()));
				this.timeText.setVisibility(View.VISIBLE);
			} else {
				this.timeText.setVisibility(View.GONE);
			}

			// Duration is the clipped span. For example, with startTime 0 and endTime 3,600,000
			// the formatter receives one hour, whatever the event's full length is.
			this.timeDescriptionText.setText(DurationFormat.formatElapsedTime(this.getContext(), row.endTime - row.startTime));

			if (originText != null) {
				originText.setText(LogTypeLabels.getLogTypeLabel(row.event.getOrigin()));
			}

			if (addressText != null) {
				addressText.setText(row.event.getAddress());
			}

			// The lambda captures the Row object itself rather than a position, so the click still
			// acts on this event after rows above it are inserted or removed.
			this.itemView.setOnClickListener(v -> onRowClick(row, v));
			updateVerifyIcon(row.event);
			// Verified events get no verify handler; the listener is cleared explicitly because
			// recycled holders may still carry one from an unverified event.
			if (row.event.isVerified()) {
				verifyButton.setOnClickListener(null);
			} else {
				verifyButton.setOnClickListener(v -> onVerifyClick(row, v));
			}
			// The total item count is passed, presumably so margins can depend on the row's place
			// in the whole list, including any expanded detail rows.
			ClientUtils.applyCardMargins(this, false, ManageLogsAdapter.this.getItemCount(), verticalMargin, 0);
		}

		private void onRowClick(Row row, View v) {
			// Sets up a one-time child animation before the inserts or removals below change the
			// layout.
			scrollHelper.animateChildrenOnce(recyclerView);
			// The branch reads the old state and the flag is flipped afterwards; the
			// notifyItemChanged inside expandRow and collapseGroup rebinds on a later layout pass,
			// so applyRowStyle then sees the new value.
			if (row.expanded) {
				collapseGroup(row);
			} else {
				expandRow(row);
			}
			row.expanded = !row.expanded;
		}

		private void onVerifyClick(Row row, View v) {
			if (listener != null) {
				listener.onVerifyEvent(row.event);
			}
		}


		/**
		 * Three states: verified and confirmed, verified but pending, and unverified. The drawable
		 * is placed above the button text, with bounds set because setCompoundDrawables does not
		 * size it.
		 */
		void updateVerifyIcon(ELEventFinal event) {
			int res;
			if (event.isVerified()) {
				if (event.isVerificationPending()) {
					res = R.drawable.ic_update_icon_grey_24dp;
				} else {
					res = R.drawable.checkbox_round_green_24dp;
				}
			} else {
				res = R.drawable.checkbox_round_grey_24dp;
			}

			Drawable right = getDrawable(res);
			right.setBounds(0, 0, right.getIntrinsicWidth(), right.getIntrinsicHeight());
			verifyButton.setCompoundDrawables(null, right, null, null);
		}

		private void expandRow(Row row) {
			synchronized (rows) {
				// indexOf compares by identity because Row does not override equals, so it finds
				// this exact row even when several rows hold the same event.
				int start = rows.indexOf(row);
				notifyItemChanged(start);
				// Inserts detail rows with indexes 0 to 8 right after the event. For an event at
				// position 5, they land at positions 6 through 14, each announced as it is
				// inserted.
				for (int i = 0; i < GROUP_ITEM_COUNT; i++) {
					rows.add(++start, new Row(ADDITIONAL_INFO, row.event, i, row.shipments));
					notifyItemInserted(start);
				}
			}
		}

		private void applyRowStyle(Row row) {
			// An expanded event is drawn unstriped, with the header background, to mark it as the
			// parent of the detail rows beneath it.
			stripView.setStriped(!row.expanded);
			if (row.event.isVerified()) {
				stripView.setStripResource(R.color.fw_green);
			} else {
				stripView.setStripResource(R.color.fw_yellow);
			}
			statusText.setTextColor(getThemeColor(R.attr.standard_text_big_color));
			substatusText.setTextColor(getThemeColor(R.attr.standard_text_big_color));
			timeText.setTextColor(getThemeColor(R.attr.standard_text_big_color));
			timeDescriptionText.setTextColor(getThemeColor(R.attr.standard_text_big_color));
			if (originText != null) {
				originText.setTextColor(getThemeColor(R.attr.standard_text_big_color));
			}
			if (addressText != null) {
				addressText.setTextColor(getThemeColor(R.attr.standard_text_big_color));
			}
			if (row.expanded) {
				stripView.setBackgroundAttribute(R.attr.fragment_manage_logs_header_background);
			} else {
				stripView.setBackgroundAttribute(R.attr.fragment_manage_logs_view_background);
			}
		}

		private void setDutyIcon(ELEventFinal elef) {
			// Duty types not listed leave the icon unchanged, so a recycled holder keeps whatever
			// icon it showed before.
			switch (elef.getDutyType()) {
				case OFF_DUTY:
					this.icon.setImageResource(R.drawable.ic_status_off_duty_blue_36dp);
					break;
				case SLEEPER:
					this.icon.setImageResource(R.drawable.ic_status_sleeper_blue_36dp);
					break;
				case ON_DUTY:
					this.icon.setImageResource(R.drawable.ic_status_on_duty_blue_36dp);
					break;
				case DRIVING:
					this.icon.setImageResource(R.drawable.ic_status_driving_blue_36dp);
					break;
				default:
					break;
			}
		}
	}

	private class GroupHeaderHolder extends BaseHolder {
		private final BackgroundStyleable stripView;
		private final TextView labelText;
		private final TextView dateText;
		private final TextView driverName;
		private final TextView drivenMiles;

		private GroupHeaderHolder(View view) {
			super(view);
			this.stripView = (BackgroundStyleable) this.itemView;
			labelText = view.findViewById(R.id.label_text);
			dateText = view.findViewById(R.id.date_text);
			driverName = view.findViewById(R.id.driver_name);
			drivenMiles = view.findViewById(R.id.driven_miles);
		}

		@SuppressLint("SetTextI18n")
		@Override
		void bind() {
			// Group rows are built only from non-empty groups in buildRows, which is what lets
			// get(0) below find a driver name.
			Row row = rows.get(getAdapterPosition());
			updateStrip(row);

			labelText.setText(TimeOfDayFormatter.format(row.startTime));
			dateText.setText(getString(R.string.starting_at) + " " + TimestampFormatter.format(row.startTime));
			driverName.setText(row.groupEvents.get(0).getDriverName());
			updateMiles(row);
		}

		private void updateStrip(Row row) {
			// An empty groupEvents list counts as all verified and gets the green strip.
			if (allVerified(row)) {
				stripView.setStripResource(R.color.fw_green);
			} else {
				stripView.setStripResource(R.color.fw_yellow);
			}
		}

		private void updateMiles(Row row) {
			drivenMiles.setVisibility(View.VISIBLE);
			int index = row.index;
			// The day index is negated before being passed to calendarForDriver, and the resulting
			// day of year is the key into the driver's mileage cache.
			Calendar cal = DateUtils.calendarForDriver(DriverSession2.getCurrentDriver(), -index);
			// A missing cache entry is shown as "0.0" instead of an empty value.
			String miles = MileageCache.forDriver(DriverSession2.getCurrentDriver()).getMileage(cal.get(Calendar.DAY_OF_YEAR)) != null?
				String.valueOf(MileageCache.forDriver(DriverSession2.getCurrentDriver()).getMileage(cal.get(Calendar.DAY_OF_YEAR))) : "0.0";
			drivenMiles.setText(getString(R.string.miles_driven, miles));
		}

		boolean allVerified(Row row) {
			for (ELEventFinal e : row.groupEvents) {
				if (!e.isVerified()) {
					return false;
				}
			}
			return true;
		}

	}

	private class ManageHeaderHolder extends BaseHolder {

		private final TextView titleText;
		private final TextView verifyAllButton;
		private final View collapseButton;

		private ManageHeaderHolder(View view) {
			super(view);
			titleText = view.findViewById(R.id.simple_list_adapter_text_view);
			verifyAllButton = view.findViewById(R.id.verify_all_button);
			titleText.setText(R.string.manage_logs);

			collapseButton = view.findViewById(R.id.simple_list_adapter_collapse);
			collapseButton.setOnClickListener(this::onCollapseClick);
			verifyAllButton.setOnClickListener(this::onVerifyAllClick);
		}

		private void onCollapseClick(View v) {
			// Selects event rows that are currently expanded; detail rows and headers never have
			// expanded set, so they are not picked.
			ItemFilter expChildFilter = new ItemFilter<Row>() {
				@Override
				public boolean shouldRetain(Row child) {
					return isExpandedChild(child);
				}

				public boolean isExpandedChild(Row child) {
					return child.type == EVENT_EXPANDED_ITEM && child.expanded;
				}
			};
			List<Row> expandedChildren = expChildFilter.getFiltered(rows);
			// Each collapseGroup call looks up its row's position afresh, so rows removed by an
			// earlier collapse do not throw off later ones.
			for (Row row : expandedChildren) {
				row.expanded = false;
				collapseGroup(row);
			}
			// Rebinds the header so updateCollapseVisibility hides the collapse button now that
			// nothing is expanded.
			notifyItemChanged(0);
		}

		private void onVerifyAllClick(View v) {
			if (listener != null) {
				listener.onVerifyAll();
			}
		}

		@Override
		void bind() {
			// Verify-all is offered only when there are at least two events and at least one of
			// them is unverified.
			if (events.size() < 2 || allEventsVerified()) {
				this.verifyAllButton.setVisibility(View.GONE);
			} else {
				this.verifyAllButton.setVisibility(View.VISIBLE);
			}
			updateCollapseVisibility();
		}

		/**
		 * The collapse button is visible exactly when some row in the list is expanded.
		 */
		void updateCollapseVisibility() {
			for (Row row : rows) {
				if (row.expanded) {
					collapseButton.setVisibility(View.VISIBLE);
					return;
				}
			}
			collapseButton.setVisibility(View.GONE);
		}

		boolean allEventsVerified() {
			for (ELEventFinal e : events) {
				if (!e.isVerified()) {
					return false;
				}
			}
			return true;
		}
	}

	private class AdditionalInfoHolder extends BaseHolder {
		private final BackgroundStyleable stripView;
		private final TextView originalName;
		private final TextView originalValue;
		private final TextView suggestedName;
		private final TextView suggestedValue;

		private AdditionalInfoHolder(View view) {
			super(view);
			this.stripView = (BackgroundStyleable) this.itemView;

			originalName = view.findViewById(R.id.original_name);
			originalValue = view.findViewById(R.id.original_value);
			suggestedName = view.findViewById(R.id.suggested_name);
			suggestedValue = view.findViewById(R.id.suggested_value);
		}

		@Override
		void bind() {
			Row row = rows.get(getAdapterPosition());
			bindRow(row);
		}

		private void bindRow(Row row) {
			// The full list of nine settings is rebuilt on every bind, and only the entry at
			// row.index is shown, so GROUP_ITEM_COUNT and this list's length must agree.
			List<Setting> diffItems = buildDiffItems(row.event, row.shipments);
			// The setting's key goes into the name view and its value into the suggested view;
			// both value views are hidden at the end of this method.
			Setting model = diffItems.get(row.index);

			originalName.setText(model.getKey());
			suggestedName.setText(model.getValue());
			int color = ThemeResources.getThemeTextColor(getContext(), R.style.StandardText);
			originalName.setTextColor(color);
			suggestedName.setTextColor(color);
			// A non-zero order shows the edit icon with a selectable background. Only order 1,
			// which buildDiffItems gives to the annotation, also gets an edit click handler.
			if (model.getOrder() != 0) {
				Drawable drawable = getDrawable(R.drawable.ic_edit_gray_24dp);
				if (FragmentHostActivity.nightMode) {
					drawable.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color), PorterDuff.Mode.SRC_ATOP);
				}
				suggestedName.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				if (model.getOrder() == 1) {
					suggestedName.setOnClickListener(v -> onEditClick(row, v));
				}
				// Resolves the theme's selectableItemBackground to a resource id so the tappable
				// row shows the platform touch feedback.
				TypedValue outValue = new TypedValue();
				getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
				suggestedName.setBackgroundResource(outValue.resourceId);
			} else {
				suggestedName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				suggestedName.setOnClickListener(null);
			}
			// Alternates backgrounds by detail index: 0, 2, 4 and so on use the second background,
			// and odd indexes use the regular one.
			if (row.index % 2 == 0) {
				stripView.setBackgroundAttribute(R.attr.fragment_manage_logs_view_second_background);
			} else {
				stripView.setBackgroundAttribute(R.attr.fragment_manage_logs_view_background);
			}
			originalValue.setVisibility(View.GONE);
			suggestedValue.setVisibility(View.GONE);
		}

		private void onEditClick(Row row, View view) {
			if (listener != null) {
				listener.onEditEvent(row.event);
			}
		}

		/**
		 * The order here fixes which detail appears at each index from 0 to 8, and it must stay at
		 * exactly GROUP_ITEM_COUNT entries.
		 */
		private List<Setting> buildDiffItems(ELEventFinal event, List<Shipment> shipments) {
			String shippingDoc = joinShipments(shipments);
			List<Setting> settings = new ArrayList<>();
			settings.add(new Setting(getString(R.string.status), event.getDutyTypeHumanReadableName(), true));
			settings.add(new Setting(getString(R.string.substatus), formatSubtypes(event), false));
			settings.add(new Setting(getString(R.string.start_time), DateFormatter.format(event.getTimestamp()), false));
			settings.add(new Setting(getString(R.string.location), event.getAddress(), false));
			settings.add(new Setting(getString(R.string.annotation), event.getAnnotationWithException(), false, 1));
			settings.add(new Setting(getString(R.string.event_vehicle), event.getCarName(), true));
			settings.add(new Setting(getString(R.string.trailer), event.getTrailerNumber(), true));
			settings.add(new Setting(getString(R.string.shipping_doc), shippingDoc, false));
			settings.add(new Setting(getString(R.string.motor_carrier), CarrierHolder.resolveCarrierName(event.getCarrierName()), false));
			return settings;
		}

		private String joinShipments(List<Shipment> shipments) {
			if (ClientUtils.isEmpty(shipments)) {
				return "";
			}
			// The LinkedHashSet drops repeated display names and keeps first-seen order: shipments
			// named A, B, A give the set [A, B].
			Set<String> result = new LinkedHashSet<>();
			for (Shipment shipment : shipments) {
				result.add(shipment.getNameToDisplay());
			}
			// Set.toString gives "[A, B]"; removing the brackets leaves "A, B".
			return result.toString().replaceAll("\\[|\\]","");
		}

	}
	
	/**
	 * Callers may pass a null context, in which case verticalMargin stays at -1.
	 */
	public ManageLogsAdapter(Context context, LogListener listener) {
		this.listener = listener;
		if (context != null) {
			verticalMargin = (int) context.getResources().getDimension(R.dimen.activity_vertical_margin);
		}
	}
	
	/**
	 * Rebuilds every row from scratch, so all expanded events start collapsed again. The returned
	 * list is the adapter's own rows list.
	 */
	public ArrayList<Row> setData(SparseArray<DayGroup> days, List<ELEventFinal> events) {
		if (days != null) {
			dayCount = days.size();
			this.days = days;
		} else {
			dayCount = 0;
		}
		this.events = events;
		buildRows();
		notifyDataSetChanged();
		return rows;
	}
	
	/**
	 * Copies the given rows into the adapter's list instead of rebuilding them, so any expanded
	 * state and detail rows recorded in that list are kept.
	 */
	public ArrayList<Row> setDataPreservingRows(SparseArray<DayGroup> days, ArrayList<Row> rows, List<ELEventFinal> events) {
		this.rows.clear();
		this.rows.addAll(rows);

		if (days != null) {
			dayCount = days.size();
			this.days = days;
		} else {
			dayCount = 0;
		}
		this.events = events;
		notifyDataSetChanged();
		return this.rows;
	}

	/**
	 * Added in onAttachedToRecyclerView; it removes itself on the first downward scroll, so the
	 * child animation runs once per attach.
	 */
	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			if (dy > 0) {
				recyclerView.removeOnScrollListener(this); // react only to the first downward scroll
				scrollHelper.animateChildrenOnce(recyclerView);
			}
		}
	};

	private ListItemAnimator scrollHelper = new ListItemAnimator();


	/**
	 * Layout: row 0 is the header, then for each non-empty day a group row followed by one event
	 * row per event, in the group's list order.
	 */
	private void buildRows() {
		rows.clear();
		rows.add(new Row(EVENT_ITEM));
		// With no days, only the header row remains.
		if (ClientUtils.isEmpty(days)) return;
		// Runs dayCount + 1 times, probing keys 0 through dayCount; keys with no group are skipped
		// by the null check below.
		for (int i = 0; i < dayCount + 1; i ++) {
			DayGroup group = days.get(i);
			if (group == null || !ClientUtils.isNotEmpty(group.events)) {
				continue;
			}
			rows.add(new Row(EVENT_GROUP, group.events, group.startTime, group.endTime, i));
			for (ELEventFinal event : group.events) {
				// Clips the event to the day's window. For a day from 86,400,000 to 172,800,000,
				// an event spanning 80,000,000 to 90,000,000 becomes 86,400,000 to 90,000,000.
				long startTime = Math.max(group.startTime, event.getTimestamp());
				long endTime = Math.min(group.endTime, event.getEndTimestamp());
				// An end timestamp of zero or less means the end is not set, so the current time
				// is used, still capped at the day's end.
				if (endTime <= 0) {
					// event without an end yet - ends now at the latest
					endTime = Math.min(group.endTime, System.currentTimeMillis());
				}
				Row row = new Row(EVENT_EXPANDED_ITEM, event, startTime, endTime, group.shipments);
				rows.add(row);
			}
		}
	}

	@NonNull
	@Override
	public ManageLogsAdapter.BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(@NonNull ManageLogsAdapter.BaseHolder holder, int position) {
		bindHolder(holder, position);
	}

	/**
	 * Unknown view types fall through to the header layout, the same as EVENT_ITEM.
	 */
	public ManageLogsAdapter.BaseHolder createHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case EVENT_GROUP:
				return new GroupHeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_manage_logs_group_header, parent, false));
			case ADDITIONAL_INFO:
				return new AdditionalInfoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_manage_logs_additional_info_item, parent, false));
			case EVENT_EXPANDED_ITEM:
				return new EventHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_manage_logs_aobrd_item, parent, false));
			case EVENT_ITEM:
			default:
				return new ManageHeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_title_on_background_with_button, parent, false));
		}
	}
	
	public void bindHolder(BaseHolder holder, int position) {
		// With no current driver the holder is left unbound, since the subtype and mileage lookups
		// depend on the driver session.
		if (DriverSession2.getCurrentDriver() == null) {
			Log.e(TAG, "onBindViewHolder: There is no driver in fragment");
			return;
		}
		holder.bind();
		// Passes the attached RecyclerView, which is null after onDetachedFromRecyclerView.
		if (scrollHelper != null) {
			scrollHelper.animateOnScroll(recyclerView, holder, position);
		}
	}

	@Override
	public int getItemViewType(int position) {
		return rows.get(position).type;
	}

	@Override
	public int getItemCount() {
		return rows.size();
	}

	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		// The scroll listener is added on each attach; it removes itself after its first downward
		// scroll.
		this.recyclerView = recyclerView;
		recyclerView.addOnScrollListener(scrollListener);
	}

	@Override
	public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		// Cleared on detach, so the animation calls that receive recyclerView get null until the
		// adapter is attached again.
		this.recyclerView = null;
	}

	@Override
	public void onScrollStopped() {
		// Called through ListItemAnimator.ScrollAnimationCallbacks when scrolling stops.
		scrollHelper.onLayoutCompleted(recyclerView);
	}

	private String formatSubtypes(ELEventFinal event) {
		String orig = subtypeDescription(event.getSubtypeId());
		String mod = subtypeDescription(event.getSubtypeIdELD());

		// The ELD subtype comes first. If both are present, they are joined by a newline ("Yard"
		// and "PC" give "Yard\nPC"); if only the ELD one is present, it is followed by a space;
		// otherwise only the original subtype is shown.
		return mod + (ClientUtils.isNotBlank(mod) && ClientUtils.isNotBlank(orig) ? "\n" : ClientUtils.isNotBlank(mod) ? " " : "")  + orig;
	}

	private String subtypeDescription(int id) {
		Driver driver = DriverSession2.getCurrentDriver();
		if (driver == null) return "";

		List<HosSubtype> hosSubtypesClient = driver.getHosSubtypesClient();
		// The first subtype whose HOS id matches wins; no match, or no driver, yields an empty
		// string.
		for (HosSubtype subtype : hosSubtypesClient) {
			if (subtype.getHosId() == id) {
				return subtype.getDescription();
			}
		}
		return "";
	}

	@Override
	public void onRecyclerAttached(RecyclerView recyclerView) {
		// Runs the one-time child animation when the list is attached, through the
		// ListItemAnimator callback interface.
		if (scrollHelper != null) {
			scrollHelper.animateChildrenOnce(recyclerView);
		}
	}

	private void collapseGroup(Row row) {
		synchronized (rows) {
			// The event row is rebound so it returns to its collapsed, striped style.
			int start = rows.indexOf(row);
			notifyItemChanged(start);
			// Removes from the far end backwards. For an event at position 5, it removes 14, then
			// 13, down to 6, so the earlier indexes stay valid as later rows go.
			for (int i = GROUP_ITEM_COUNT; i > 0; i--) {
				rows.remove(start + i);
				notifyItemRemoved(start + i);
			}
		}
	}


}
