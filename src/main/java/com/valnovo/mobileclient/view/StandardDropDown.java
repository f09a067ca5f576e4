/*
 * Wraps a spinner in a form field whose choices are plain strings, with an optional "empty" entry
 * placed first. setSpinnerStrings (or setSpinnerOptions) must run before the selection methods,
 * because it creates or reuses the spinner and builds the adapter through rebuildList and
 * setSpinnerList. When the empty entry is shown, every adapter position is one higher than the
 * item index kept in selectedPosition. The setSelection overloads, the popup callbacks and
 * validate all convert between these two numberings. Listeners see item indexes, with -1 for the
 * empty choice.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.brisazo.resources.IdRes;
import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.model.form.Option;
import com.valnovo.mobileclient.utils.ClientUtils;

import java.util.ArrayList;
import java.util.List;

public class StandardDropDown extends StandardAbstract {

	public interface OnItemSelectedListener {

		public void onItemSelected(String description, int position);
	}

	protected BaseAdapter adapter;
	public int spinnerItemLayout = R.layout.standard_spiner_item_left_outside;
	/**
	 * Dropdown layout
	 */
	private int dropDownLayout = R.layout.standard_spiner_item_left;
	private boolean hasEmptyValue;
	private String emptyText;
	private boolean emptyIsClickable;

	private List<String> items;
	protected EventSpinner spinner;

	/**
	 * Index into items, not into the adapter; -1 means nothing is chosen. It is reset to -1
	 * whenever the list is replaced.
	 */
	private int selectedPosition = -1;
	private OnItemSelectedListener onItemSelectedListener;

	/**
	 * Shows <field is empty> item as the first entry
	 */
	private boolean showEmptyItem;

	public StandardDropDown(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	public StandardDropDown(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public StandardDropDown(Context context) {
		super(context);
		initAttributes(context, null);
	}

	public StandardDropDown(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initAttributes(context, attrs);
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		// Styleable index 0 is emptyIsClickable (default true), 1 is hasEmptyValue (default false)
		// and 2 is emptyText. recycle runs in finally so the TypedArray is released even if a read
		// throws.
		TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, IdRes.DutySurfaceViewStyleable.StandardDropDown, 0, 0);
		try {
			hasEmptyValue = arr.getBoolean(1, false);
			emptyText = arr.getString(2);
			emptyIsClickable = arr.getBoolean(0, true);
		} finally {
			arr.recycle();
		}
	}

	/**
	 * Allow to choose empty option
	 */
	public void setEmptyIsClickable(boolean emptyIsClickable) {
		if (emptyIsClickable != this.emptyIsClickable) {
			this.emptyIsClickable = emptyIsClickable;
			// The list is rebuilt here so the new clickability shows at once.
			rebuildList();
		}
	}

	public void setHasEmptyValue(boolean hasEmptyValue) {
		if (hasEmptyValue != this.hasEmptyValue) {
			this.hasEmptyValue = hasEmptyValue;
			rebuildList();
		}
	}

	/**
	 * Sets the selected value to a drop down based on description
	 * 
	 * @param description
	 *            to find and set selected on it
	 */
	public void setSelection(final String description) {

		boolean descriptionEmpty = ClientUtils.isBlank(description);
		if (!descriptionEmpty && adapter != null) {
			int i = 0;
			// If no entry matches, the loop still leaves selectedPosition at the last adapter
			// index. An unknown description therefore selects the final entry instead of nothing.
			for (; i < adapter.getCount(); i++) {
				if (adapter.getItem(i).toString().equals(description)) {
					selectedPosition = i;
					break;
				}
				selectedPosition = i;
			}

			// Converts the adapter index back to an item index. For example, with adapter
			// ["<empty>","A","B"] and description "B", the match is at 2, this gives 1, and
			// setSelection(1) moves the spinner back to position 2.
			if(showEmptyItem) {
				selectedPosition--;
			}

			setSelection(selectedPosition);
		}
		else{
			if(showEmptyItem){
				// -1 passes the lower-bound check below, so the spinner lands on adapter position
				// 0, which is the empty entry.
				setSelection(-1);
			}
			else{
				setSelection(0);
			}
		}
	}

	public void setSelection(int position) {

		// The lowest valid item index is -1 with an empty entry and 0 without. Anything below it
		// selects the last adapter entry while still storing the raw position. Passing false skips
		// the selection animation.
		if (position < (showEmptyItem ? -1 : 0)) {
			spinner.setSelection(adapter.getCount() - 1, false);
		} else {
			if (showEmptyItem) {
				// Returns early, so selectedPosition is updated here on this path.
				spinner.setSelection(position + 1, false);
				this.selectedPosition = position;
				return;
			} else {
				spinner.setSelection(position, false);
			}
		}
		this.selectedPosition = position;
	}

	public int setDescriptionOnUiThread(final String description) {
		if (ClientUtils.isBlank(description))
			return -1;

		// Returns an adapter index and does not change the selection. -1 means the description is
		// blank. The last index is returned when nothing before it matches or when the matching
		// entry is already selected. The last entry itself is never compared.
		int selectEntry = adapter.getCount() - 1;

		for (int i = 0; i < selectEntry; i++) {
			if (adapter.getItem(i).toString().equals(description) && spinner.getSelectedItemPosition() != i) {
				selectEntry = i;
				break;
			}
		}
		return selectEntry;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Rebuild list with empty if requested
	 */
	private void rebuildList() {
		if (!ClientUtils.isEmpty(items) && spinner != null) {
			List<String> newValues = new ArrayList<String>();
			showEmptyItem = hasEmptyValue;
			// Drops the empty entry while the popup is opening if it may not be chosen, so it
			// cannot be picked from the open list.
			if (spinner.isClickPending() && !emptyIsClickable) {
				// state list changes for popup
				showEmptyItem = false;
			}

			// skip showing empty value
			if (!emptyIsClickable && selectedPosition >= 0) {
				showEmptyItem = false;
			}

			if (showEmptyItem) {
				if (ClientUtils.isNotBlank(emptyText)) {
					newValues.add(emptyText);
				} else {
					newValues.add(getContext().getString(R.string.field_is_empty));
				}
			}

			newValues.addAll(items);
			setSpinnerList(newValues);
			// Needed because a new adapter resets the spinner's position. Re-applying the item
			// index puts the spinner back on the same item under the new offset.
			if (selectedPosition >= 0) {
				setSelection(selectedPosition);
			}
		}
	}

	protected void setSpinnerList(List<String> newValues) {
		// A fresh adapter is built on every rebuild. The cast on the next line holds because this
		// object was just created as an ArrayAdapter.
		adapter = new ArrayAdapter<String>(getContext(), spinnerItemLayout, newValues);

		((ArrayAdapter<String>) adapter).setDropDownViewResource(dropDownLayout);
		spinner.setAdapter(adapter);
	}

	public void setSpinnerOptions(List<Option> options) {
		// Null or empty options give an empty list, which hides the spinner and makes rebuildList
		// do nothing.
		items = new ArrayList<String>();
		if (ClientUtils.isNotEmpty(options)) {
			for (Option option : options) {
				items.add(option.getDescription());
			}
		}
		setSpinnerStrings(items);
	}

	public void setSpinnerStrings(List<String> items) {
		this.items = items;

		// The listener is cleared on every list change, so callers must register it again after
		// this call.
		setOnItemSelectedListener(null);
		selectedPosition = -1;
		EventSpinner spinner = (EventSpinner) findViewById(R.id.dropdown);
		// The spinner is found by id, so repeated calls reuse one view instead of adding another.
		if (spinner == null) {
			spinner = new EventSpinner(getContext());
			spinner.setId(R.id.dropdown);

			addVerticalView(spinner);
		}
		this.spinner = spinner;
		spinner.setEnabled(this.enabled);
		spinner.setVisibility(ClientUtils.isNotEmpty(items) ? View.VISIBLE : View.GONE);

		int dp8 = ClientUtils.dpToPx(getContext(), 8);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Negative side margins pull the spinner out by 8dp on each side, converted to pixels.
		layoutParams.setMargins(-dp8, 0, -dp8, 0);

		spinner.setLayoutParams(layoutParams);

		rebuildList();

		setOnClickListener(this::onSpinnerClicked);

		spinner.setSpinnerEventsListener(new EventSpinner.SpinnerEventsListener() {


			@Override
			public void onPopupOpening() {
				// When the empty entry is not clickable, the list is rebuilt on open and on close.
				// The empty entry is then hidden during the popup and restored afterwards if
				// nothing is chosen.
				if (!emptyIsClickable) {
					// state list changes for popup
					rebuildList();
				}
			}

			@Override
			public void onPopupClosed() {
				if (!emptyIsClickable) {
					// state list changes for popup
					rebuildList();
				}
			}

			@Override
			public void onItemChosen(int position1) {

				// Maps the adapter position to an item index. With the empty entry, position 0
				// reports "" and -1, and position 2 reports item 1.
				if (showEmptyItem) {
					if (position1 > 0) {
						selectedPosition = position1 - 1;
						if (onItemSelectedListener != null) {
							onItemSelectedListener.onItemSelected(adapter.getItem(position1).toString(), selectedPosition);
						}
					} else {
						selectedPosition = -1;
						if (onItemSelectedListener != null) {
							onItemSelectedListener.onItemSelected("", selectedPosition);
						}
					}
				} else {
					selectedPosition = position1;
					if (onItemSelectedListener != null) {
						onItemSelectedListener.onItemSelected(adapter.getItem(position1).toString(), selectedPosition);
					}
				}
			}
		});
	}

	private void onSpinnerClicked(View view) {
		// Clicks anywhere on this field open the spinner, but only while the field is enabled.
		if (enabled) {
			spinner.performClick();
		}
	}

	/**
	 * @param onItemSelectedListener
	 *            the onItemSelectedListener to set
	 */
	public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
		this.onItemSelectedListener = onItemSelectedListener;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (spinner != null) {
			spinner.setEnabled(enabled);
		}

	}

	@Override
	public boolean validate() {
		if (isRequired() && isEnabled()) {
			// A required, enabled field fails only while the empty entry is shown and no item is
			// chosen. When the empty entry is hidden, validation always passes.
			if(showEmptyItem && selectedPosition < 0){
				setError(getContext().getResources().getString(R.string.field_is_empty));
				return false;
			}
		}
		clearError();
		return true;
	}

}
