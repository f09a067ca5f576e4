/*
 * Shows a form as a RecyclerView list, with one typed input widget per visible field, plus caption
 * and group rows. setItems stores every field, and rebuildItems filters them by their conditions
 * into the visible list that positions index. If a header or footer view is set, it takes slot 0
 * and shifts every field by one; a non-empty list also ends with a blank spacer row. Each holder
 * writes user edits back into its FormItemFilled and calls rebuildItems when that field has
 * conditionals. validate turns on error display, and text fields can run a delayed database lookup
 * that fills related lookup fields.
 */
package com.valnovo.mobileclient.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.form.FormItemFilled;
import com.valnovo.mobileclient.model.InputItem;
import com.valnovo.mobileclient.model.form.Option;
import com.valnovo.mobileclient.singletons.AutoFillDatabase;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.view.DvirFormHeader;
import com.valnovo.mobileclient.view.ListItemAnimator;
import com.valnovo.mobileclient.view.SignatureField;
import com.valnovo.mobileclient.view.StandardAbstract;
import com.valnovo.mobileclient.view.StandardCalendarView;
import com.valnovo.mobileclient.view.StandardCompound;
import com.valnovo.mobileclient.view.StandardDropDown;
import com.valnovo.mobileclient.view.StandardInputText;
import com.valnovo.mobileclient.view.StandardPhotoTaker;
import com.valnovo.mobileclient.view.StandardRadioButtons;
import com.valnovo.mobileclient.view.ViewAnimationHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Pair;

/**
 * Adapter slots in order are: an optional header-spacer or footer-view row at 0, the visible
 * items, and then a footer spacer when items is non-empty.
 */
public class FormAdapter extends BaseItemAdapter<FormItemFilled> implements ListItemAnimator.ScrollAnimationCallbacks {
    /**
     * Blank row for view type -997, sized to the header's measured height plus card spacing so the
     * first card starts below the header drawn over the list.
     */
    private View headerSpacer;
    /**
     * Header laid over the list by attachHeader; while it or footerView is set, item positions are
     * shifted by one.
     */
    private DvirFormHeader headerView;
    /**
     * Row bound at slot 0 as type -995 when no header is set; the same view instance backs every
     * FooterHolder.
     */
    private DvirFormHeader footerView;
    /**
     * Its measured height sets the height of the trailing footer spacer; when it is null, a fixed
     * 24dp is used.
     */
    private View anchorView;
    /**
     * Holds the most recently created trailing spacer row, which is the only one
     * updateFooterSpacer resizes.
     */
    private View footerSpacer;

    /**
     * Negative view types are the adapter's own slots; every other code goes through
     * InputType.fromCode. Captions and groups inflate layouts, and every other type builds a
     * widget in code that serves as the holder's itemView.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // -997: header spacer, -995: footer view, -998: footer spacer
        if (viewType == -997) {
            // The header's height is only known after it lays out, so the spacer is sized in a
            // one-shot layout listener; requestLayout forces the pass that fires it. Example:
            // header 200px tall, card_spacing 16px, spacer 216px.
            headerSpacer = new View(parent.getContext());
            headerView.requestLayout();
            headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed before doing any work, so each listener resizes the spacer once
                    // only.
                    headerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int spacing = (int) headerView.getContext().getResources().getDimension(R.dimen.card_spacing);
                    headerSpacer.getLayoutParams().height = headerView.getMeasuredHeight() + spacing;
                    headerSpacer.requestLayout();
                }
            });
            return new HeaderSpacerHolder(headerSpacer);
        } else if (viewType == -995) {
            // The footer view is not inflated here; the view passed to setFooterView is reused
            // as-is.
            return new FooterHolder(footerView);
        } else if (viewType == -998) {
            // Kept in a field so updateFooterSpacer, called from the FooterSpacerHolder
            // constructor below, can size this spacer.
            footerSpacer = new View(parent.getContext());
            return new FooterSpacerHolder(footerSpacer);
        }
        // MEMO and NUMBER never arrive as codes, because getItemViewType folds them into
        // TEXT_FIELD; the shared TextFieldHolder picks the input type per item when it binds.
        InputItem.InputType type = InputItem.InputType.fromCode(viewType);
        BaseFieldHolder holder;

        View widget;
        if (type == InputItem.InputType.CAPTION) {
            return new CaptionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_form_caption, parent, false));
        } else if (type == InputItem.InputType.GROUP) {
            return new GroupHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_form_group, parent, false));
        } else {
            switch (type) {
                case CHECKBOX:
                    widget = new StandardCompound(parent.getContext());
                    holder = new CheckBoxHolder(widget);
                    break;
                case TEXT_FIELD:
                case MEMO:
                case NUMBER:
                    widget = new StandardInputText(parent.getContext());
                    holder = new TextFieldHolder(widget);
                    break;
                case DROPDOWN:
                    widget = new StandardDropDown(parent.getContext());
                    holder = new DropDownHolder(widget);
                    break;
                case IMAGE_CAPTURE:
                    widget = new StandardPhotoTaker(parent.getContext());
                    holder = new PhotoHolder(widget);
                    break;
                case RADIO_BUTTONS:
                    widget = new StandardRadioButtons(parent.getContext());
                    holder = new RadioHolder(widget);
                    break;
                case SIGNATURE:
                    widget = new SignatureField(parent.getContext());
                    holder = new SignatureHolder(widget);
                    break;
                case CALENDAR:
                    widget = new StandardCalendarView(parent.getContext());
                    holder = new DateHolder(widget);
                    break;
                case TIME:
                    widget = new StandardCalendarView(parent.getContext());
                    holder = new TimeHolder(widget);
                    break;
                // Any other type gets a plain StandardAbstract with a title only, since
                // BaseFieldHolder.bindValue does nothing.
                default:
                    widget = new StandardAbstract(parent.getContext());
                    holder = new BaseFieldHolder(widget);
                    break;
            }
        }
        // The widget is built in code rather than inflated against the parent, so it needs
        // RecyclerView layout params: full width, height wrapping the content.
        widget.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Elevation only exists from API 21, so older devices get no card shadow.
        if (Build.VERSION.SDK_INT >= 21) {
            widget.setElevation(parent.getContext().getResources().getDimension(R.dimen.shadow_content));
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the holder's current adapter position and then subtracts the leading slot to get an
        // index into items. Example: with a header, adapter position 3 binds items.get(2); the
        // header spacer gets -1 and the footer spacer gets items.size(), and neither matches any
        // branch below.
        position = holder.getAdapterPosition();
        if (footerView != null || headerView != null) {
            position--;
        }
        if (holder instanceof BaseFieldHolder) {
            ((BaseFieldHolder) holder).bind(position);
        } else if (holder instanceof GroupHolder) {
            ((GroupHolder) holder).bindGroupCaption(position);
        } else if (holder instanceof CaptionHolder) {
            ((CaptionHolder) holder).bindCaption(position);
        }

        // Worked out for every holder, spacers included, before the card margins are applied.
        boolean hasXmargins = !nextIsCaption(position) && isGroupBoundary(position);

        // apply margins
        ClientUtils.applyCardMargins(holder, hasXmargins, getItemCount() - 1);
        animator.animateOnScroll(recyclerView, holder, position);
    }

    /**
     * Returns false when position is the last item, because nothing follows it; at -1 it checks
     * the first item.
     */
    private boolean nextIsCaption(int position) {
        int next = position + 1;
        if (next >= items.size()) {
            return false;
        }
        return items.get(next).getType() == InputItem.InputType.CAPTION;
    }

    @Override
    public int getItemCount() {
        // Example: header set with 3 items gives 3, plus 1 for slot 0, plus 1 for the footer
        // spacer, 5 in total. An empty list gets no footer spacer.
        int itemCount = items.size();
        if (footerView != null || headerView != null) {
            itemCount++;
        }
        if (ClientUtils.isEmpty(items)) {
            return itemCount;
        } else {
            itemCount++;
            return itemCount;
        }
    }

    /**
     * Only stores the view and does not notify, so the row appears on the next full rebind.
     * RecyclerView layout params are needed because the view is bound directly as a list row.
     */
    public void setFooterView(DvirFormHeader view) {
        this.footerView = view;
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Inside a FrameLayout the header is drawn over the list and told of each scroll; with any
     * other parent it becomes the slot-0 footer row instead.
     */
    public void attachHeader(ViewGroup parent, DvirFormHeader formHeader, RecyclerView recycler) {
        if (parent instanceof FrameLayout) {
            parent.addView(formHeader);
            this.headerView = formHeader;
            formHeader.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recycler,
                                                 int newState) {
                    // Passes straight to the base listener; only onScrolled adds behavior.
                    super.onScrollStateChanged(recycler, newState);
                }

                @Override
                public void onScrolled(RecyclerView recycler,
                                       int dx, int dy) {
                    super.onScrolled(recycler, dx, dy);
                    // Forwards the vertical scroll delta so the header can react to the list's
                    // movement.
                    headerView.onScrolled(recycler, dy);
                }
            });
        } else {
            setFooterView(formHeader);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // When only a footer view is set it takes slot 0 as -995; a header takes precedence and
        // gives -997.
        if (footerView != null || headerView != null) {
            if (position == 0) {
                return headerView != null ? -997 : -995;
            } else {
                // shift past the header slot
                position--;
            }
        }
        // Any position past the last item is the trailing spacer. Example: header set and 3 items,
        // so position 4 becomes 3, which is at least 3, giving -998.
        if (position >= items.size()) {
            return -998;
        }
        switch (items.get(position).getType()) {
            case CALENDAR:
                return InputItem.InputType.CALENDAR.getCode();
            case CAPTION:
                return InputItem.InputType.CAPTION.getCode();
            case CHECKBOX:
                return InputItem.InputType.CHECKBOX.getCode();
            case DROPDOWN:
                return InputItem.InputType.DROPDOWN.getCode();
            case GROUP:
                return InputItem.InputType.GROUP.getCode();
            case IMAGE_CAPTURE:
                return InputItem.InputType.IMAGE_CAPTURE.getCode();
            // All three text kinds share one code, so their rows recycle the same TextFieldHolder
            // views.
            case MEMO:
            case NUMBER:
            case TEXT_FIELD:
                return InputItem.InputType.TEXT_FIELD.getCode();
            case RADIO_BUTTONS:
                return InputItem.InputType.RADIO_BUTTONS.getCode();
            case TIME:
                return InputItem.InputType.TIME.getCode();
            case SIGNATURE:
                return InputItem.InputType.SIGNATURE.getCode();
        }
        // Reached for any type not listed above.
        return -1;
    }

    public boolean validate() {
        // From here on, showError in every holder reports or clears errors instead of staying
        // silent.
        validated = true;
        boolean valid = true;
        int invalidPosition = -1;
        // Every item is checked, so valid ends up false if any one is invalid, not only the first.
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isValid()) {
                if (recyclerView != null) {
                    // Scrolls only while the list can still scroll further, and only for the first
                    // invalid item it reaches.
                    if (ClientUtils.getScrollRemaining(recyclerView) > 0) {
                        if (invalidPosition < 0) {
                            // Adds one to the item index, matching the slot-0 offset
                            // onBindViewHolder subtracts. Example: items.get(4) invalid scrolls to
                            // adapter position 5.
                            invalidPosition = i + 1;
                            if (ViewAnimationHelper.animationsEnabled) {
                                recyclerView.smoothScrollToPosition(invalidPosition);
                            } else {
                                recyclerView.scrollToPosition(invalidPosition);
                            }
                        }
                    }
                }
                valid = false;
            }
        }
        if (!valid) {
            if (recyclerView != null) {
                // Posts a full rebind, so every visible holder rereads validity and shows or
                // clears its error.
                recyclerView.post(this::notifyDataSetChanged);
            }
        }
        return valid;
    }

    /**
     * Needs recyclerView already set, since both this method and rebuildItems post to it; the
     * rebind here is posted even if the visible list did not change.
     */
    public void setItems(List<FormItemFilled> items) {
        this.allItems = items;
        rebuildItems(true);
        recyclerView.post(this::notifyDataSetChanged);
    }

    /**
     * Runs on the autofill Timer thread. It returns early unless the source item has autofill
     * metadata with a non-blank special id. Every visible LOOKUP item with the same table name and
     * special id then gets the value of its own column from the found row, or null if that column
     * is absent.
     */
    private void applyAutoFill(FormItemFilled origItem, HashMap<String, String> map) {
        if (origItem == null || origItem.getAutoFillMetaData() == null || ClientUtils.isBlank(origItem.getAutoFillMetaData().getSpecialId())) {
            return;
        }
        FormItemFilled.AutoFillMetaData origMeta = origItem.getAutoFillMetaData();
        for (FormItemFilled item : items) {
            if (item.getAutoFillMetaData() != null &&
                    item.getAutoFillMetaData().getAutoDataFieldType() == FormItemFilled.AutoDataFieldType.LOOKUP &&
                    ClientUtils.isEqualSafe(origMeta.getTableName(), item.getAutoFillMetaData().getTableName()) &&
                    ClientUtils.isEqualSafe(origMeta.getSpecialId(), item.getAutoFillMetaData().getSpecialId())) {
                item.setStringValue(map.get(item.getAutoFillMetaData().getColumnName()));
                // Only the value is set on this thread; the row refresh is posted to the main
                // looper because views must be updated there.
                new Handler(Looper.getMainLooper()).post(() -> notifyItemChanged(item));
            }
        }
    }

    private void notifyItemChanged(FormItemFilled item) {
        if (recyclerView.getAdapter() != null) {
            // The index is shifted by one for the slot-0 header or footer row before RecyclerView
            // is notified.
            int index = items.indexOf(item);
            if (footerView != null || headerView != null) {
                index++;
            }
            recyclerView.getAdapter().notifyItemChanged(index);
        }
    }

    private class HeaderSpacerHolder extends RecyclerView.ViewHolder {
        private HeaderSpacerHolder(View itemView) {
            super(itemView);
        }
    }

    private class FooterHolder extends RecyclerView.ViewHolder {
        private FooterHolder(View itemView) {
            super(itemView);
        }
    }

    private class FooterSpacerHolder extends RecyclerView.ViewHolder {
        private FooterSpacerHolder(View itemView) {
            super(itemView);
            // Sized as soon as it is created, because onCreateViewHolder assigns footerSpacer just
            // before building this holder.
            updateFooterSpacer();
        }
    }

    /**
     * If a spacer row already exists it is resized now; otherwise FooterSpacerHolder sizes it when
     * it is created.
     */
    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
        updateFooterSpacer();
    }

    /**
     * Does nothing until a spacer row exists. An anchor not yet measured (height 0) is handled by
     * waiting for layout passes, and the listener stays attached until a non-zero height is seen.
     */
    private void updateFooterSpacer() {
        if (footerSpacer != null) {
            if (anchorView != null) {
                int measuredHeight = anchorView.getMeasuredHeight();
                if (measuredHeight != 0) {
                    footerSpacer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, measuredHeight));
                    footerSpacer.requestLayout();
                } else {
                    anchorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            int measuredHeight = anchorView.getMeasuredHeight();
                            if (measuredHeight != 0) {
                                footerSpacer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, measuredHeight));
                                footerSpacer.requestLayout();
                                anchorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
                }
            } else {
                // no anchor: fall back to a fixed 24dp spacer
                footerSpacer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ClientUtils.dpToPx(footerSpacer.getContext(), 24)));
                footerSpacer.requestLayout();
            }
        }
    }

    /**
     * Callers pass item.hasConditionals(), so fields without conditionals skip the rebuild. Items
     * keep their allItems order. A conditional item is shown when its condition holds against its
     * parent. A shown conditional group also appends, right after itself, every item whose
     * conditionalGroupId equals its fieldId. A non-conditional item shows only when it belongs to
     * no group. Example: A is a conditional group with fieldId 7 whose condition holds, B has
     * groupId 7, and C has groupId 0; the result is A, B, C.
     */
    private void rebuildItems(boolean doIt) {
        if (doIt) {
            ArrayList<FormItemFilled> newItems = new ArrayList<>();
            for (FormItemFilled item : allItems) {
                if (item.isConditional()) {
                    // shown only if its condition holds; a group brings its members along
                    if (item.conditionIsValid(item.getParentForConditional(allItems))) {
                        newItems.add(item);
                        if (item.getType() == InputItem.InputType.GROUP) {
                            for (FormItemFilled checkItem : allItems) {
                                if (checkItem.getConditionalGroupId() == item.getFieldId()) {
                                    newItems.add(checkItem);
                                }
                            }
                        }
                    }
                } else if (item.getConditionalGroupId() == 0) {
                    // normal field, no group, add it to the new list...
                    newItems.add(item);
                }
            }
            // items is swapped for a new list rather than edited in place, and a full rebind is
            // posted afterwards only when the shown items differ.
            boolean changed = !sameItems(items, newItems);
            // items is replaced even when unchanged, so it always reflects the latest values.
            this.items = newItems;
            if (changed) {
                recyclerView.post(this::notifyDataSetChanged);
            }
        }
    }

    /**
     * Compares by identity and order, not by equals. A null list, as on the first build, always
     * counts as different.
     */
    private boolean sameItems(List<FormItemFilled> a, List<FormItemFilled> b) {
        if (a == null || a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < b.size(); i++) {
            if (a.get(i) != b.get(i)) {
                return false;
            }
        }
        return true;
    }

    private class PhotoHolder extends BaseFieldHolder {
        private final StandardPhotoTaker photoTaker;

        private PhotoHolder(View view) {
            super(view);
            // Each Standard widget is both the itemView and the typed control, so the casts depend
            // on onCreateViewHolder pairing each holder with its widget type.
            photoTaker = (StandardPhotoTaker) view;
        }

        @Override
        protected void bindValue(final FormItemFilled item, int position) {
            photoTaker.setImageString(item.getStringValue());
            photoTaker.setOnPhotoChangeListener(filePath -> onPhotoChanged(item, filePath));

        }

        private void onPhotoChanged(FormItemFilled item, String filePath) {
            item.setImageUriString(filePath);
            // Saves the item as soon as a photo changes; the other holders only set values on the
            // item.
            item.save();
            showError(item);
        }
    }

    private class RadioHolder extends BaseFieldHolder {
        private final StandardRadioButtons radioGroup;

        private RadioHolder(View view) {
            super(view);
            radioGroup = (StandardRadioButtons) view;
        }

        @Override
        protected void bindValue(final FormItemFilled item, int position) {
            List<Option> opt = item.getOptions();
            // The group is rebuilt from the options on every bind, because a recycled view may
            // have shown another field's options.
            radioGroup.buildGroup(opt);
            if (opt != null) {
                for (int j = 0; j < opt.size(); j++) {
                    Option option = opt.get(j);
                    // Compares option.getValue() against the stored string, so each option needs a
                    // non-null value. Every matching option index is passed to
                    // setBackgroundErrorOnUiThread.
                    if (option.getValue().equals(item.getStringValue())) {
                        radioGroup.setBackgroundErrorOnUiThread(j);
                    }
                }
            }
            radioGroup.setOnCheckedChangeListener((groupID, option) -> onOptionChecked(item, groupID, option));
        }

        private void onOptionChecked(FormItemFilled item, int groupID, Option option) {
            item.setStringValue(option.getValue());
            showError(item);
            // A new choice can change which conditional fields are visible, so the list is
            // re-filtered here.
            rebuildItems(item.hasConditionals());
        }
    }

    /**
     * Shared binding for all field rows: required flag, title, error state and separator, then the
     * subclass's bindValue, then updateActionIcons. itemView must be a StandardAbstract.
     */
    private class BaseFieldHolder extends RecyclerView.ViewHolder {
        private final StandardAbstract titleView;

        private BaseFieldHolder(View itemView) {
            super(itemView);
            titleView = (StandardAbstract) itemView;
        }

        protected final void bind(int position) {
            final FormItemFilled item = items.get(position);

            titleView.setRequired(item.isRequired());
            titleView.setTitle(item.getCaption());
            showError(item);


            // no separator on groups, before captions or on the last item
            if (items.get(position).getType() == InputItem.InputType.GROUP) {
                titleView.setSeparator(false);
            } else if (position < items.size() - 1) {
                if (items.get(position + 1).getType() == InputItem.InputType.CAPTION) {
                    titleView.setSeparator(false);
                } else {
                    titleView.setSeparator(true);
                }
            } else {
                titleView.setSeparator(false);
            }

            bindValue(item, position);
            FormAdapter.this.updateActionIcons(itemView, position);
        }

        /**
         * Empty by default, so fields of unmapped types show only their title.
         */
        protected void bindValue(FormItemFilled item, int position) {

        }


        /**
         * Does nothing before validate has been called, so untouched required fields show no error
         * until the user submits.
         */
        void showError(FormItemFilled item) {
            if (validated) {
                if (!item.isValid()) {
                    titleView.setError(R.string.field_is_empty);
                } else {
                    titleView.clearError();
                }
            }
        }
    }

    private class TextFieldHolder extends BaseFieldHolder {
        private final StandardInputText textInput;
        /**
         * Holds this row's pending lookup, so a newer keystroke can cancel the older lookup.
         */
        private Timer autoFillTimer;

        private TextFieldHolder(View view) {
            super(view);
            textInput = (StandardInputText) view;
        }

        @Override
        protected void bindValue(final FormItemFilled item, int position) {
            // The old listener is replaced before the stored text is set, so binding a recycled
            // view does not write into the previously bound item through the old listener.
            textInput.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
                @Override
                public void onTextValue(String value) {
                }
            });
            // Triggers only the no-op watcher set just above, so showing the stored value does not
            // write it back.
            textInput.setText(item.getStringValue());
            // The numeric codes are StandardInputText's own input-type modes for each field kind.
            switch (item.getType()) {
                case MEMO:
                    textInput.setInputType(1);
                    break;
                case NUMBER:
                    textInput.setInputType(2);
                    break;
                case TEXT_FIELD:
                    textInput.setInputType(0);
                    break;
            }
            // The live watcher writes every change into the item, schedules a lookup for autofill
            // keys, and refreshes the error.
            textInput.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
                @Override
                public void onTextValue(String value) {
                    item.setStringValue(value);
                    if (item.isAutoFillKey()) {
                        // we will attempt lookup new values here...
                        scheduleAutoFill(value, item);
                    }
                    showError(item);
                }
            });
            // Conditionals are re-checked when focus leaves, not on every keystroke, so rows do
            // not appear or vanish mid-typing.
            textInput.setOnEditTextFocusChangeListener((v, hasFocus) -> onFocusChanged(item, v, hasFocus));
            // Suggestions are reloaded on each bind, so a recycled row gets the suggestion list
            // for its own field.
            if (item.isAutoFillKey()) {
                startAutoFill(item);
            }
            textInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(item, v, actionId, event));
        }

        private void onFocusChanged(FormItemFilled item, View v, boolean hasFocus) {
            if (!hasFocus) {
                rebuildItems(item.hasConditionals());
            }
        }

        /**
         * Done and Go re-check conditionals; returning false lets the editor's default action
         * still run.
         */
        private boolean onEditorAction(FormItemFilled item, TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO) {
                rebuildItems(item.hasConditionals());
            }
            return false;
        }

        private void startAutoFill(FormItemFilled item) {
            new Thread(() -> loadLookupValues(item)).start();
        }

        /**
         * Runs on its own thread, because the database query must not block the main thread; the
         * resulting adapter is attached on the main looper.
         */
        private void loadLookupValues(FormItemFilled item) {
            AutoFillDatabase db = new AutoFillDatabase(textInput.getContext());
            ArrayList<String> list = db.getColumnValues(item.getAutoFillMetaData().getTableName(),
                    item.getAutoFillMetaData().getColumnName());
            new Handler(Looper.getMainLooper()).post(() -> showLookupResults(list));
        }

        private void showLookupResults(ArrayList<String> list) {
            // Offers the column's stored values as suggestions under the text field.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(textInput.getContext(), R.layout.standard_spiner_item_left_outside, list);
            textInput.getEditText().setAdapter(adapter);
        }

        /**
         * Delays the lookup: each change cancels the pending timer and starts a new one for 1000
         * ms. Example: typing A then B within a second cancels the lookup for A, and only AB is
         * looked up, one second after B.
         */
        private void scheduleAutoFill(String value, FormItemFilled item) {
            if (autoFillTimer != null) {
                autoFillTimer.cancel();
            }
            autoFillTimer = new Timer();
            autoFillTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    @SuppressWarnings("unchecked")
                    Pair<String, String> pair = new Pair(item.getAutoFillMetaData().getColumnName(), value);
                    AutoFillDatabase db = new AutoFillDatabase(textInput.getContext());
                    HashMap<String, String> map = db.findRowsByLike(item.getAutoFillMetaData().getTableName(),
                            pair);
                    // A lookup with no matching row changes nothing.
                    if (ClientUtils.isNotEmpty(map)) {
                        applyAutoFill(item, map);
                    }
                    // Cleared after the run, so the next change starts a fresh timer without
                    // cancelling a finished one.
                    autoFillTimer = null;
                }
            }, 1000);
        }
    }

    private class DropDownHolder extends BaseFieldHolder {
        private final StandardDropDown dropDown;

        private DropDownHolder(View view) {
            super(view);
            dropDown = (StandardDropDown) view;
            // Set once per holder, because these settings do not depend on the bound item.
            dropDown.setHasEmptyValue(true);
            dropDown.setEmptyIsClickable(false);
        }

        @Override
        protected void bindValue(final FormItemFilled item, int position) {
            List<Option> options = item.getOptions();
            dropDown.setSpinnerOptions(options);
            if (ClientUtils.isNotEmpty(options)) {
                for (int i = 0; i < options.size(); i++) {
                    // Selects the option whose value equals the stored value, and only when that
                    // value is non-blank; if several match, the last one wins.
                    if (ClientUtils.isNotBlank(item.getStringValue()) && ClientUtils.isEqualSafe(options.get(i).getValue(), item.getStringValue())) {
                        dropDown.setSelection(i);
                    }
                }
            }
            // Set after the selection above has been restored.
            dropDown.setOnItemSelectedListener((spinner, selected) -> onOptionSelected(item, spinner, selected));
        }

        private void onOptionSelected(FormItemFilled item, String spinner, int position) {
            // An invalid position means nothing was picked, so the stored value is left as it is.
            if (position == AdapterView.INVALID_POSITION) {
                return;
            }
            // The spinner position indexes item.getOptions() directly, so the options given to
            // setSpinnerOptions must be that same list.
            Option option = item.getOptions().get(position);
            // options of type 1 do not change the value
            if (option.getType() != 1) {
                item.setStringValue(option.getValue());
                showError(item);
                rebuildItems(item.hasConditionals());
            }
        }
    }

    private class CheckBoxHolder extends BaseFieldHolder {
        private final StandardCompound checkBox;

        private CheckBoxHolder(View itemView) {
            super(itemView);
            checkBox = (StandardCompound) itemView;
        }

        @Override
        protected void bindValue(final FormItemFilled item, int position) {
            // Applied on every bind, before the stored value is restored.
            checkBox.setBackgroundError(1);
            checkBox.setChecked(item.getBooleanValue());
            // Attached after setChecked, so restoring the stored state does not write back through
            // a listener.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckedChanged(item, buttonView, isChecked));
        }

        private void onCheckedChanged(FormItemFilled item, CompoundButton buttonView, boolean isChecked) {
            item.setBooleanValue(isChecked);
            showError(item);
            rebuildItems(item.hasConditionals());
        }
    }

    /**
     * Not a BaseFieldHolder, so group rows show a title only, with no value or error state.
     */
    private class GroupHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;

        private GroupHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.title);
        }

        private void bindGroupCaption(int position) {
            final FormItemFilled item = items.get(position);
            titleText.setText(item.getCaption());
            updateActionIcons(itemView, position);
            // Binding a group re-evaluates conditions after the bind, which posts a full rebind
            // only when the shown items change.
            recyclerView.post(() -> rebuildItems(item.hasConditionals()));
        }
    }

    private class CaptionHolder extends RecyclerView.ViewHolder {
        private final TextView captionText;

        private CaptionHolder(View itemView) {
            super(itemView);
            captionText = itemView.findViewById(R.id.simple_list_adapter_text_view);
        }

        private void bindCaption(int position) {
            final FormItemFilled item = items.get(position);
            captionText.setText(item.getCaption());
            // A caption with a group header found for its position is drawn as a card, with a
            // themed background, padding on all sides and elevation. Any other caption gets
            // vertical padding only.
            FormItemFilled header = findGroupHeader(position);
            boolean highlighted = header != null;
            int paddingHorizontal = (int) getDimension(R.dimen.card_horizontal_padding);
            int paddingVertical = (int) getDimension(R.dimen.card_vertical_padding);
            if (highlighted) {
                captionText.setBackground(loadDrawable(R.attr.background_color));
                captionText.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

                if (Build.VERSION.SDK_INT >= 21) {
                    captionText.setElevation(getDimension(R.dimen.shadow_content));
                }
            } else {
                captionText.setPadding(0, paddingVertical, 0, paddingVertical);
            }
            // Like group rows, each caption bind posts a condition re-check, which rebinds the
            // list only if the visible items change.
            recyclerView.post(() -> rebuildItems(item.hasConditionals()));
        }

        protected Context getContext() {
            return itemView.getContext();
        }

        protected Drawable loadDrawable(int r) {
            return ThemeResources.getThemeDrawable(itemView.getContext(), r);
        }

        protected float getDimension(int r) {
            return getContext().getResources().getDimension(r);
        }
    }

    private class DateHolder extends BaseFieldHolder {
        private final StandardCalendarView dateView;

        private DateHolder(View itemView) {
            super(itemView);
            dateView = (StandardCalendarView) itemView;
        }

        @Override
        protected void bindValue(final FormItemFilled item, int position) {
            // Mode 2 here and mode 0 in TimeHolder are StandardCalendarView codes; both store
            // their value through setDateValue.
            dateView.setMode(2);
            dateView.setDate(item.getDateValue());
            dateView.setCalendarChangeListener(calendar -> onDateChanged(item, calendar));
        }

        /**
         * Stores the picked date and refreshes the error, but does not re-check conditionals the
         * way onTimeChanged does.
         */
        private void onDateChanged(FormItemFilled item, Calendar calendar) {
            item.setDateValue(calendar.getTime());
            showError(item);
        }
    }

    private class TimeHolder extends BaseFieldHolder {
        private final StandardCalendarView timeView;

        private TimeHolder(View itemView) {
            super(itemView);
            timeView = (StandardCalendarView) itemView;
        }

        @Override
        protected void bindValue(final FormItemFilled item, int position) {
            timeView.setMode(0);
            timeView.setDate(item.getDateValue());
            timeView.setCalendarChangeListener(calendar -> onTimeChanged(item, calendar));
        }

        private void onTimeChanged(FormItemFilled item, Calendar calendar) {
            item.setDateValue(calendar.getTime());
            showError(item);
            // A time change re-checks conditionals as well, so fields that depend on it can appear
            // or disappear.
            rebuildItems(item.hasConditionals());
        }
    }

    private class SignatureHolder extends BaseFieldHolder {
        private final SignatureField signatureView;

        private SignatureHolder(View itemView) {
            super(itemView);
            signatureView = (SignatureField) itemView;
        }

        @Override
        protected void bindValue(final FormItemFilled item, int position) {
            signatureView.setImageString(item.getStringValue());
            signatureView.setOnSignatureChangeListener(signature -> onSignatureChanged(item, signature));
            // Forces a redraw so the signature image loaded for this item replaces what the
            // recycled view showed before.
            signatureView.invalidate();
        }

        private void onSignatureChanged(FormItemFilled item, String signature) {
            // The signature is stored as the item's string value, the same way the photo holder
            // reads its image string.
            item.setStringValue(signature);
            showError(item);
        }
    }
}
