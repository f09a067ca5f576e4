/*
 * Shows DvirIssueFilled entries as editable rows in a RecyclerView, grouped under caption rows by
 * category, and writes each edit straight back into the same issue objects the caller passed in.
 * onCreateViewHolder picks a view by type code, onBindViewHolder maps the adapter position to an
 * items index, and the holders' listeners update value, status and error state. Checkbox changes
 * go through updateStatus, which may open a dialog whose buttons set the final status.
 * refreshScrollState removes or re-adds the trailing footer row as the content fits or overflows.
 * validate turns on error display, scrolls to the first bad row and rebinds every row.
 * dvirFooterListener must be set before a footer row is laid out, and recyclerView before a
 * confirmation dialog opens.
 */
package com.valnovo.mobileclient.adapter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.DateUtils;
import com.brisazo.util.DateFormatter;
import com.valnovo.mobileclient.domain.dvir.DvirIssueFilled;
import com.valnovo.mobileclient.model.InputItem.InputType;
import com.valnovo.mobileclient.model.dvir.DvirStatus;
import com.valnovo.mobileclient.model.form.Option;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.view.DvirCommentView;
import com.valnovo.mobileclient.view.DvirFormFooter;
import com.valnovo.mobileclient.view.DvirFormHeader;
import com.valnovo.mobileclient.view.SignatureField;
import com.valnovo.mobileclient.view.StandardAbstract;
import com.valnovo.mobileclient.view.StandardCalendarView;
import com.valnovo.mobileclient.view.StandardCompound;
import com.valnovo.mobileclient.view.StandardDropDown;
import com.valnovo.mobileclient.view.StandardInputText;
import com.valnovo.mobileclient.view.ViewAnimationHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Rows run in this order: an optional top row (the header, or a blank spacer when a floating
 * overlay is set), then the items list of captions and issues, then one footer row unless pinned.
 */
public class DvirIssueAdapter extends BaseItemAdapter<DvirIssueFilled> {
    private final static String TAG="com.valnovo.mobileclient.a.l";
    /**
     * The caller's list. The status handlers search it by issue id, and it holds the same objects
     * that items shows, so a change made through either is seen by both.
     */
    private final List<DvirIssueFilled>issues;
    /**
     * Distinct category names, filled and sorted by buildItems with null first.
     */
    private List<String> categories=new ArrayList<>();
    /**
     * Shown as row 0 when no overlay footerView is set. It also receives the view passed to
     * setFooterView when that view's parent is not a FrameLayout.
     */
    private DvirFormHeader headerView;
    /**
     * Floating overlay added to a FrameLayout parent by setFooterView. When it is set, row 0 is a
     * blank spacer sized to its height, and scroll deltas are passed to it.
     */
    private DvirFormHeader footerView;
    /**
     * Spacer for view type -997; its height is set to the overlay height plus the card spacing
     * once the overlay is laid out.
     */
    private View fakeHeaderView;
    private DvirFormFooter.FooterListener dvirFooterListener;
    /**
     * True when refreshScrollState has dropped the trailing footer row because all rows fit;
     * getItemCount then counts one row less.
     */
    private Boolean pinned =false;
    private ItemStateListener itemStateListener;

    private class FakeHeaderViewHolder extends RecyclerView.ViewHolder {
        private FakeHeaderViewHolder(View v) {
            super(v);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        private HeaderViewHolder(View v) {
            super(v);
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        /**
         * Kept already cast so onBindViewHolder can call populate without casting again.
         */
        DvirFormFooter footerView;

        private FooterViewHolder(View v) {
            super(v);
            footerView=(DvirFormFooter) v;
        }
    }

    /**
     * The given list is kept and changed in place by onItemDuplicated, onItemRemoved and the status
     * handlers. items is built from it once, here.
     */
    public DvirIssueAdapter(List<DvirIssueFilled> i) {
        this.issues=i;
        buildItems();
    }

    /**
     * Builds one view per type code. The negative codes are the adapter's own rows, and any other
     * code is an InputType code taken from getItemViewType.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // -996: footer, -997: fake header, -995: header
        if (viewType==-996) {
            Log.d(TAG, "onCreateViewHolder: footerViewHolder");
            DvirFormFooter v=new DvirFormFooter(parent.getContext());
            final DvirFormFooter footer=v;
            v.setDvirFooterListener(dvirFooterListener);
            // The footer row counts toward the scroll range, so the pin check runs only after the
            // footer's first layout. The listener removes itself, so it fires once per footer
            // created.
            v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    footer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    refreshScrollState();
                }
            });
            vh = new FooterViewHolder(v);
        } else if (viewType==-997) {
            // Each -997 holder replaces fakeHeaderView, so the layout callback below sizes the
            // most recent spacer.
            fakeHeaderView=new View(parent.getContext());
            // Listens on the overlay rather than the spacer, because the spacer must match the
            // overlay's measured height. getItemViewType returns -997 only when footerView is set.
            // Example: an overlay of 120 px with 8 px spacing gives a 128 px spacer.
            footerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    footerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int spacing=(int)footerView.getContext().getResources().getDimension(R.dimen.card_spacing);
                    fakeHeaderView.getLayoutParams().height=footerView.getMeasuredHeight()+spacing;
                    fakeHeaderView.requestLayout();
                    Log.d(TAG, "onGlobalLayout: headerView");
                }
            });
            Log.d(TAG, "onCreateViewHolder: fakeHeaderView");
            final View v = fakeHeaderView;
            vh = new FakeHeaderViewHolder(v);
        } else if (viewType==-995) {
            Log.d(TAG, "onCreateViewHolder: headerView");
            // Hands the single headerView instance to the holder instead of creating a view, so at
            // most one header row can exist.
            final View v = headerView;
            vh = new HeaderViewHolder(v);
        } else {
            // MEMO arrives here as the TEXT_FIELD code, so it also gets a StandardInputText.
            InputType inputType = InputType.fromCode(viewType);
            View v = null;
            switch (inputType) {
                case NUMBER:
                case TEXT_FIELD:
                    v = new StandardInputText(parent.getContext());
                    vh = new InputTextViewHolder(v);
                    break;
                case DROPDOWN:
                    v = new StandardDropDown(parent.getContext());
                    vh = new DropDownViewHolder(v);
                    break;
                case CALENDAR:
                    v = new StandardCalendarView(parent.getContext());
                    vh = new CalendarViewHolder(v);
                    break;
                case SIGNATURE:
                    v = new SignatureField(parent.getContext());
                    vh = new SignatureViewHolder(v);
                    break;
                case CHECKBOX:
                    v = new StandardCompound(parent.getContext());
                    vh = new CompoundViewHolder(v);
                    break;
                case CAPTION:
                default:
                    // Caption rows are inflated against parent so their layout's own params apply.
                    // v stays null, so they get neither the params nor the elevation set below.
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_form_caption, parent, false);
                    vh = new CaptionViewHolder(view);
                    break;
            }
            if (v != null) {
                v.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // setElevation exists only from Lollipop on, so older devices show no shadow.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                    v.setElevation(parent.getContext().getResources().getDimension(R.dimen.shadow_content));
                }
            }
        }
        return vh;
    }

    @Override protected void onItemDuplicated(DvirIssueFilled afterItem,DvirIssueFilled item,int offset) {
        if (afterItem==null || item==null || issues==null) {
            return;
        }
        // Inserts offset places from afterItem's index in issues; items is not rebuilt here. If
        // afterItem is absent, indexOf gives -1 and the insert index is offset-1.
        issues.add(issues.indexOf(afterItem)+offset,item);
    }

    @Override protected void onItemRemoved(DvirIssueFilled item) {
        if (issues==null || item==null) {
            return;
        }
        // Removes the first issue equal to item; a missing item leaves issues unchanged.
        issues.remove(item);
    }

    private class CaptionViewHolder extends RecyclerView.ViewHolder {
        private final TextView captionView;

        private CaptionViewHolder(View v) {
            super(v);
            this.captionView=(TextView)v.findViewById(R.id.simple_list_adapter_text_view);
        }

        private void bindCaption(int position) {
            // position is already an items index, shifted past the top row by onBindViewHolder.
            captionView.setText(items.get(position).getCaption());
        }
    }

    /**
     * Base of every editable row. It wraps the StandardAbstract card and adds a DvirCommentView to
     * its content, so title, error, separator, comment box and action icons bind the same way for
     * each row and subclasses fill in only bindItem.
     */
    private class BaseItemViewHolder extends RecyclerView.ViewHolder {
        private final StandardAbstract abstractView;
        protected final DvirCommentView commentBox;
        private BaseItemViewHolder(View v) {
            super(v);
            this.abstractView=(StandardAbstract)v;
            commentBox=new DvirCommentView(v.getContext());
            commentBox.setId(R.id.comment_box);
            abstractView.addContentView(commentBox);
        }

        private void onCommentChanged() {
            // A position of -1 means the row was removed before the callback fired, so no data
            // index exists and the event is dropped; the other holders check the same way.
            if (getAdapterPosition()==-1) {
                Log.e(TAG, this.getClass().getName() + " selected, but item was removed from adapter");
                return;
            }
            // A comment change rebinds the whole row so the error, icons and comment box all match
            // the new comment state.
            bindPosition(getDataPosition());
        }

        protected final void bindPosition(int position) {
            DvirIssueFilled dvirIssue=items.get(position);
            abstractView.setTitle(dvirIssue.getCaption());
            updateError(dvirIssue);
            // A separator is drawn only when a next row exists and is not a caption, so the last
            // row of each group and of the list has none.
            if (position<items.size()-1) {
                if (items.get(position+1).getType()==InputType.CAPTION) {
                    abstractView.setSeparator(false);
                } else {
                    abstractView.setSeparator(true);
                }
            } else {
                abstractView.setSeparator(false);
            }
            bindItem(dvirIssue, position);
            updateActionIcons(abstractView,position);
            commentBox.bindIssue(dvirIssue);
            // The listener is replaced on every bind and reads the position when it fires, so it
            // acts on the row the holder shows now.
            commentBox.setOnChangeListener(()->onCommentChanged());
        }

        /**
         * Adapter position minus one when a header or spacer takes row 0. Example: with an overlay
         * set, adapter position 3 maps to items index 2.
         */
        int getDataPosition() {
            if (headerView==null && footerView==null) {
                return getAdapterPosition();
            } else {
                return getAdapterPosition()-1;
            }
        }

        /**
         * Hook for subclasses; the base binds nothing type-specific.
         */
        protected void bindItem(DvirIssueFilled item,int position) {

        }

        /**
         * Clears the old state, then sets at most one message. The branches are tried in order and
         * the first match wins, so a pristine item after validate shows only the empty-field
         * error, even if it also has a reported fault.
         */
        void updateError(DvirIssueFilled item) {
            abstractView.clearError();
            if (item.isPristine() && validated) {
                abstractView.setError(R.string.field_is_empty);
            } else if (item.isImageRequired() && !item.isImageAttached() && validated) {
                // Only an always-image item that is fine gets a message here. Any other
                // missing-image case still ends the chain, so the date and fault checks below are
                // skipped for it.
                if ((item.isAlwaysImage() && item.isFine())) {
                    abstractView.setError(R.string.image_is_required);
                }
            } else if (!item.isPristine() && item.getType()==InputType.CALENDAR && item.getDateValue()!=null) {
                // A date of today only warns and a date before today is an error; later dates show
                // nothing.
                if (DateUtils.isToday(item.getDateValue())) {
                    abstractView.setWarning(R.string.date_is_today);
                } else if (!DateUtils.isNotInPast(item.getDateValue())) {
                    abstractView.setError(R.string.date_is_in_past);
                }
            } else if (item.getCurrentStatus()==DvirStatus.FAULT_LAST_FAULT) {
                // The reported time is appended only when it is positive, so a timestamp of 0
                // shows the bare text.
                if (item.getReportedTimestamp()>0) {
                    abstractView.setError(abstractView.getContext().getString(R.string.issue_reported)+" "+
                            DateFormatter.formatTimestamp(item.getReportedTimestamp()));
                } else {
                    abstractView.setError(abstractView.getContext().getString(R.string.issue_reported));
                }
            }
            // Error styling depends only on the item being a checkbox and isNotFine, whichever
            // message was set above.
            abstractView.setErrorMode(item.isNotFine() && item.getType()==InputType.CHECKBOX);
        }
    }

    private class InputTextViewHolder extends BaseItemViewHolder {
        private final StandardInputText inputView;
        private InputTextViewHolder(View v) {
            super(v);
            this.inputView=(StandardInputText)v;
        }

        @Override
        protected void bindItem(final DvirIssueFilled item,int position) {
            // Each bind resets both the text and the input type, because a recycled holder may
            // have shown a different kind of field.
            inputView.setText(item.getStringValue());
            switch (item.getType()) {
                case NUMBER:
                    inputView.setInputType(2);
                    break;
                case TEXT_FIELD:
                    inputView.setInputType(0);
                    break;
                case MEMO:
                    inputView.setInputType(1);
                    break;
            }
            inputView.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
                @Override
                public void onTextValue(String s) {
                    if (getAdapterPosition()==-1) {
                        Log.e(TAG, this.getClass().getName() + " selected, but item was removed from adapter");
                        return;
                    }
                    // Takes the item at the holder's current data position rather than the bound
                    // item, so a recycled or shifted holder writes to the row it shows now.
                    DvirIssueFilled dvirIssue = items.get(getDataPosition());
                    dvirIssue.setStringValue(s);
                    updateError(dvirIssue);
                }
            });
        }
    }

    private class DropDownViewHolder extends BaseItemViewHolder {
        private final StandardDropDown dropDownView;
        private DropDownViewHolder(View v) {
            super(v);
            this.dropDownView=(StandardDropDown)v;
            dropDownView.setHasEmptyValue(true);
            dropDownView.setEmptyIsClickable(false);
        }

        @Override
        protected void bindItem(DvirIssueFilled item,int position) {
            final List<Option> options=item.getOptions();
            dropDownView.setSpinnerOptions(options);
            if (ClientUtils.isNotEmpty(options)) {
                // Selects the option whose value equals the stored value. A blank value selects
                // nothing, and if several options match, the last one stays selected.
                for (int i=0;i<options.size();i++) {
                    if (ClientUtils.isNotBlank(item.getStringValue()) &&
                            ClientUtils.isEqualSafe(options.get(i).getValue(),item.getStringValue())) {
                        dropDownView.setSelection(i);
                    }
                }
            }
            dropDownView.setOnItemSelectedListener((s,i)->onOptionSelected(s,i));
        }

        private void onOptionSelected(String text,int index) {
            if (getAdapterPosition()==-1) {
                Log.e(TAG, this.getClass().getName() + " selected, but item was removed from adapter");
                return;
            }
            DvirIssueFilled dvirIssue=items.get(getDataPosition());
            // A non-negative index stores that option's value and marks the item FINE_LAST_FINE. A
            // negative index clears the value and leaves the status as it was.
            if (index>=0) {
                if (ClientUtils.isNotEmpty(dvirIssue.getOptions())) {
                    Option option = dvirIssue.getOptions().get(index);
                    if (option!=null) {
                        dvirIssue.setStringValue(option.getValue());
                    }
                }
                dvirIssue.setCurrentStatus(DvirStatus.FINE_LAST_FINE);
            } else {
                dvirIssue.setStringValue(null);
            }
            updateError(dvirIssue);
        }
    }

    private class CalendarViewHolder extends BaseItemViewHolder {
        private final StandardCalendarView calendarView;
        private CalendarViewHolder(View v) {
            super(v);
            this.calendarView=(StandardCalendarView)v;
        }

        @Override
        protected void bindItem(DvirIssueFilled item,int position) {
            calendarView.setMode(2);
            calendarView.setDate(item.getDateValue());
            calendarView.setCalendarChangeListener(calendar->onDateChanged(calendar));
        }

        /**
         * Any picked date is stored and sets FINE_LAST_FINE; updateError then flags a date of
         * today or in the past.
         */
        private void onDateChanged(Calendar calendar) {
            if (getAdapterPosition()==-1) {
                Log.e(TAG, this.getClass().getName() + " selected, but item was removed from adapter");
                return;
            }
            DvirIssueFilled dvirIssue=items.get(getDataPosition());
            dvirIssue.setDateValue(calendar.getTime());
            dvirIssue.setCurrentStatus(DvirStatus.FINE_LAST_FINE);
            updateError(dvirIssue);

        }
    }

    private class SignatureViewHolder extends BaseItemViewHolder {
        private final SignatureField signatureView;
        private SignatureViewHolder(View v) {
            super(v);
            this.signatureView=(SignatureField)v;
        }

        @Override
        protected void bindItem(DvirIssueFilled item,int position) {
            // The signature image is held in the item's string value; invalidate redraws the field
            // after rebinding.
            signatureView.setImageString(item.getStringValue());
            signatureView.setOnSignatureChangeListener(s->onSignatureChanged(s));
            signatureView.invalidate();
        }

        private void onSignatureChanged(String value) {
            if (getAdapterPosition()==-1) {
                Log.e(TAG, "Signature selected, item was removed from adapter");
                return;
            }
            DvirIssueFilled dvirIssue=items.get(getDataPosition());
            dvirIssue.setStringValue(value);
            updateError(dvirIssue);
        }
    }

    private class CompoundViewHolder extends BaseItemViewHolder {
        private final StandardCompound compoundView;
        private CompoundViewHolder(View v) {
            super(v);
            compoundView=(StandardCompound)v;
        }

        @Override
        protected void bindItem(DvirIssueFilled item,int position) {
            // A three-way switch when the default status maps to no boolean (unset), else a yes/no switch.
            if (item.getDefaultStatus().toBoolean()==null) {
                compoundView.prepareCompound(4);
            } else {
                compoundView.prepareCompound(3);
            }
            compoundView.setStatus(item.getCurrentStatus());
            compoundView.setOnCheckedChangeListener((buttonView, isChecked)->onCheckedChanged(buttonView, isChecked));
            // Once the comment box is laid out, the pin check runs again, since the row's height
            // changes whether the rows fit.
            commentBox.notifyWhenLaidOut(()->refreshOnLayout(DvirIssueAdapter.this));
        }

        /**
         * Order matters. updateStatus changes the status and may open the comment box, then the
         * listener, comment box, error and icons are refreshed from the new state, and the pin
         * check waits until the comment box has laid out at its new size. When updateStatus opens
         * the confirmation dialog instead, the status is unchanged, so these refreshes still show
         * the old state.
         */
        private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (getAdapterPosition()==-1) {
                Log.e(TAG, this.getClass().getName() + " selected, but item was removed from adapter");
                return;
            }
            DvirIssueFilled dvirIssue=items.get(getDataPosition());
            updateStatus(isChecked,dvirIssue);
            if (itemStateListener!=null) {
                itemStateListener.onItemStateChanged();
            }
            commentBox.bindIssue(dvirIssue);
            updateError(dvirIssue);
            updateActionIcons(compoundView,getDataPosition());
            commentBox.notifyWhenLaidOut(()->refreshOnChange(DvirIssueAdapter.this));
        }

        private static void refreshOnChange(DvirIssueAdapter issueAdapter) {
            issueAdapter.refreshScrollState();
        }

        private static void refreshOnLayout(DvirIssueAdapter issueAdapter) {
            issueAdapter.refreshScrollState();
        }
    }

    /**
     * Uses holder.getAdapterPosition instead of p, and subtracts one when a top row exists to get
     * the items index. The header and spacer holders bind nothing.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int p) {
        int position=holder.getAdapterPosition();
        if (headerView!=null || footerView!=null) {
            position--;
        }
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder vh =(FooterViewHolder) holder;
            vh.footerView.populate();
        } else if (holder instanceof CaptionViewHolder) {
            CaptionViewHolder vh=(CaptionViewHolder)holder;
            vh.bindCaption(position);
        } else if (holder instanceof BaseItemViewHolder) {
            BaseItemViewHolder vh=(BaseItemViewHolder)holder;
            vh.bindPosition(position);
            ClientUtils.applyCardMargins(holder, false, getItemCount());
        }
    }

    /**
     * Row 0 is the spacer when an overlay is set, else the header. After that row is skipped, any
     * index at or past items.size() is the footer. Example: 5 items with a header and not pinned
     * give 7 rows, and position 6 maps to index 5, which is the footer type -996.
     */
    @Override
    public int getItemViewType(int position) {
        if (headerView!=null || footerView!=null) {
            if (position == 0) {
                if (footerView!=null) {
                    // fake header
                    return -997;
                } else {
                    // header
                    return -995;
                }
            }
            position--;
        }
        if (items.size()<=position) {
            // footer
            return -996;
        }
        DvirIssueFilled item=items.get(position);
        // NUMBER, TEXT_FIELD and MEMO share one view type, so their holders can be reused for each
        // other. Any other type is shown as a checkbox.
        switch (item.getType()) {
            case NUMBER:
            case TEXT_FIELD:
            case MEMO:
                return InputType.TEXT_FIELD.getCode();
            case DROPDOWN:
                return InputType.DROPDOWN.getCode();
            case CALENDAR:
                return InputType.CALENDAR.getCode();
            case SIGNATURE:
                return InputType.SIGNATURE.getCode();
            case CAPTION:
                return InputType.CAPTION.getCode();
            case CHECKBOX:
                return InputType.CHECKBOX.getCode();
            default:
                return InputType.CHECKBOX.getCode();
        }
    }

    @Override
    public int getItemCount() {
        // Example: 10 items with an overlay set and not pinned give 12 rows; once pinned, 11.
        int count=items.size();
        if (!pinned) {
            count++;
        }
        if (headerView!=null || footerView!=null) {
            count++;
        }
        return count;
    }

    private void buildItems() {
        // Groups issues by category in a TreeMap whose comparator puts null before any name, so a
        // null category does not throw here.
        Map<String,List<DvirIssueFilled>> issueMap = new TreeMap<>((a, b)->compareCategoryNames(a, b));
        for (DvirIssueFilled vehicleIssue : issues) {
            if (!this.categories.contains(vehicleIssue.getCategory())) {
                categories.add(vehicleIssue.getCategory());
            }
            List<DvirIssueFilled> categoryIssues = issueMap.get(vehicleIssue.getCategory());
            if (categoryIssues == null) {
                categoryIssues = new ArrayList<>();
                issueMap.put(vehicleIssue.getCategory(), categoryIssues);
            }
            categoryIssues.add(vehicleIssue);
        }
        Collections.sort(categories, (a, b)->compareCategoryNames(a, b));
        List<List<DvirIssueFilled>> groups = new ArrayList<>(issueMap.values());
        // The groups are sorted again by their first issue's category using String.compareTo. If
        // that category is null, the exception is printed and -1 is returned.
        Collections.sort(groups, (o1, o2)->DvirIssueAdapter.compareCategories(o1,o2));
        items.clear();
        for (List<DvirIssueFilled> group : groups) {
            // Each group is preceded by a new CAPTION row named after its category, so items mixes
            // created caption rows with the caller's issue objects.
            DvirIssueFilled caption=new DvirIssueFilled();
            caption.setType(InputType.CAPTION);
            caption.setCaption(group.get(0).getCategory());
            items.add(caption);
            items.addAll(group);
        }
        // Only the first row is checked. When it is a group row with a blank caption, that heading
        // is dropped and the group's issues start the list with no caption.
        if (ClientUtils.isNotEmpty(items) && items.get(0).isGroup() && ClientUtils.isBlank(items.get(0).getCaption())) {
            items.remove(0);
        }
    }

    private static int compareCategories(List<DvirIssueFilled> o1,List<DvirIssueFilled> o2) {
        try {
            return o1.get(0).getCategory().compareTo(o2.get(0).getCategory());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private static int compareCategoryNames(String a, String b) {
        if (a==null || b==null) {
            // null orders before any string, and two nulls compare equal.
            return a==null ? (b==null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }

    @Override
    public long getItemId(int position) {
        // Returns the index of the first issue equal to the one at position, which is position
        // itself unless an equal issue comes earlier. An empty or null list gives 0.
        if (ClientUtils.isNotEmpty(issues)) {
            return issues.indexOf(issues.get(position));
        }
        return 0;
    }

    private void updateStatus(boolean isChecked, DvirIssueFilled dvirIssue) {
        // A pristine item takes its status straight from the switch: FINE_LAST_FINE when checked,
        // FAULT_LAST_FINE when not.
        if (dvirIssue.isPristine()) {
            dvirIssue.setCurrentStatus(isChecked ? DvirStatus.FINE_LAST_FINE : DvirStatus.FAULT_LAST_FINE);
        } else if (isChecked) {
            // Checking a FAULT_LAST_FINE item makes it FINE_LAST_FINE at once. Checking from any
            // other status, such as FAULT_LAST_FAULT, changes nothing yet and opens
            // confirmResolution, whose buttons set the status.
            if (dvirIssue.getCurrentStatus()==DvirStatus.FAULT_LAST_FINE) {
                    dvirIssue.setCurrentStatus(DvirStatus.FINE_LAST_FINE);
            } else {
                confirmResolution(dvirIssue);
            }
        } else {
            // Unchecking turns FINE_LAST_FAULT into FAULT_LAST_FAULT and any other status into
            // FAULT_LAST_FINE, and it always opens the comment box.
            if (dvirIssue.getCurrentStatus()==DvirStatus.FINE_LAST_FAULT) {
                dvirIssue.setCurrentStatus(DvirStatus.FAULT_LAST_FAULT);
            } else {
                dvirIssue.setCurrentStatus(DvirStatus.FAULT_LAST_FINE);
            }
            dvirIssue.setCommentBoxVisible(true);
        }
    }

    private void confirmResolution(DvirIssueFilled dvirIssue) {
        // Uses recyclerView's context, so recyclerView must be set. The message carries the
        // caption and the formatted reported time.
        AlertDialog.Builder builder = new AlertDialog.Builder(recyclerView.getContext(),R.style.DialogTheme);
        builder.setTitle(R.string.confirm_issue_resolution_title)
                .setMessage(recyclerView.getContext().getString(R.string.confirm_issue_resolution_content,
                        dvirIssue.getCaption(),
                        DateFormatter.formatTimestamp(dvirIssue.getReportedTimestamp())))
                .setNegativeButton(android.R.string.no,(d,i)->onResolutionDeclined(dvirIssue,d,i))
                .setPositiveButton(android.R.string.yes,(d,i)->onResolutionConfirmed(dvirIssue,d,i));
        Dialog dialog= builder.create();
        dialog.show();
    }

    private void onResolutionDeclined(DvirIssueFilled dvirIssue, DialogInterface dialog, int which) {
        // Declining sets FAULT_LAST_FAULT on the first issue with the same id, then rebinds every
        // row so the switch goes back to the fault state it showed before the tap.
        for (DvirIssueFilled taggedIssue:issues) {
            if (taggedIssue.getIssueId() == dvirIssue.getIssueId()) {
                // set as fault
                taggedIssue.setCurrentStatus(DvirStatus.FAULT_LAST_FAULT);
                break;
            }
        }
        notifyDataSetChanged();
    }

    private void onResolutionConfirmed(DvirIssueFilled dvirIssue, DialogInterface dialog, int which) {
        // Confirming sets FINE_LAST_FAULT on the first issue with that id, rebinds all rows and
        // notifies itemStateListener; declining does not notify it.
        for (DvirIssueFilled taggedIssue:issues) {
            if (taggedIssue.getIssueId() == dvirIssue.getIssueId()) {
                // set as fixed
                taggedIssue.setCurrentStatus(DvirStatus.FINE_LAST_FAULT);
                break;
            }
        }
        notifyDataSetChanged();
        if (itemStateListener!=null) {
            itemStateListener.onItemStateChanged();
        }
    }

    public void setHeaderView(DvirFormHeader fakeHeaderView) {
        // This view becomes row 0 when no overlay footerView is set. It gets RecyclerView params
        // because the header holder reuses this very view.
        this.headerView=fakeHeaderView;
        headerView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void refreshScrollState() {
        // Pins when the rows fit: the viewport height minus the scroll range, minus the toggle
        // height while pinned, must be positive. Example: height 1000 and range 800, not pinned,
        // give 200, so the footer row is removed. Once pinned, a range of 900 with toggle height
        // 150 gives -50, so the row comes back. The value from getStatusCode is used as that
        // toggle height, so dvirFooterListener must be set.
        if (recyclerView != null && recyclerView.computeVerticalScrollRange() > 0) {
            int height=recyclerView.getMeasuredHeight();
            int scrollRange=recyclerView.computeVerticalScrollRange();
            // If toggle is initially pinned
            int toggleHeight =dvirFooterListener.getStatusCode();
            if (height-scrollRange-(pinned? toggleHeight:0)>0) {
                if (!Boolean.TRUE.equals(pinned)) {
                    // Each index is taken before pinned flips. The removal uses the footer's last
                    // index, and the insert uses getItemCount() while still pinned, which is the
                    // slot the footer row will take.
                    notifyItemRemoved(getItemCount()-1);
                    pinned=true;
                    dvirFooterListener.onToggleChanged(pinned);
                }
            } else {
                if (!Boolean.FALSE.equals(pinned)) {
                    notifyItemInserted(getItemCount());
                    pinned=false;
                    dvirFooterListener.onToggleChanged(pinned);
                }
            }
        }
    }

    public void setFooterView(ViewGroup parent,DvirFormHeader footerView, RecyclerView recyclerView) {
        // Outside a FrameLayout the view cannot float, so it becomes the header row and footerView
        // stays null. Inside one it is added on top of the list, and each vertical scroll delta is
        // passed to it.
        if (!(parent instanceof FrameLayout)) {
            setHeaderView(footerView);
        } else {
            parent.addView(footerView);
            this.footerView = footerView;
            footerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    DvirIssueAdapter.this.footerView.onScrolled(recyclerView, dy);
                }
            });
        }
    }

    public boolean validate() {
        // Setting validated makes updateError start showing messages. An item is in error if it is
        // pristine or lacks a required image under either rule: always-image and fine, or not
        // always-image and not fine. Group rows are skipped.
        validated=true;
        boolean valid=true;
        int firstErrorPos=-1;
        for (DvirIssueFilled item:items) {
            if (item.isGroup()) {
                continue;
            }
            boolean error=item.isPristine();
            if (item.isImageRequired() && !item.isImageAttached() && ((item.isAlwaysImage() && item.isFine()) || (!item.isAlwaysImage() && !item.isFine()))) {
                error=true;
            }
            if (error && firstErrorPos<0) {
                // Finds the item's index by identity and adds one when a top row exists, giving
                // the adapter position to scroll to. Only the first error is kept.
                for (int i=0;i<items.size();i++) {
                    if (items.get(i)==item) {
                        if (headerView==null && footerView==null) {
                            firstErrorPos=i;
                        } else {
                            firstErrorPos=i+1;
                        }
                        break;
                    }
                }
            }
            valid=valid && !error;
        }
        if (!valid) {
            scrollToItem(firstErrorPos);
        }
        // Rebinds every row, valid or not, so each shows its error state.
        notifyDataSetChanged();
        return valid;
    }

    private void scrollToItem(int position) {
        // Scrolls only when ClientUtils.getScrollRemaining reports more than 0, and the overlay
        // settles its translation before the scroll; position is an adapter position.
        if (recyclerView!=null && ClientUtils.getScrollRemaining(recyclerView) >0) {
            if (footerView!=null) {
                footerView.settleTranslation(recyclerView);
            }
            if (ViewAnimationHelper.animationsEnabled) {
                recyclerView.smoothScrollToPosition(position);
            } else {
                recyclerView.scrollToPosition(position);
            }
        }
    }

    public void updateStatusById(long issueId) {
        // Runs updateStatus again on the first issue with that id, using isFine() as the checked
        // value. It follows the same transitions as a switch tap, including the dialog for a
        // non-pristine fine item whose status is not FAULT_LAST_FINE.
        for (DvirIssueFilled issue:issues) {
            if (issue.getIssueId()==issueId) {
                updateStatus(issue.isFine(),issue);
                notifyDataSetChanged();
                break;
            }
        }

    }

    public void setDvirFooterListener(DvirFormFooter.FooterListener dvirFooterListener) {
        this.dvirFooterListener=dvirFooterListener;
    }

    public void setItemStateListener(ItemStateListener itemStateListener) {
        this.itemStateListener=itemStateListener;
    }

    /**
     * Called after a checkbox change and after a confirmed resolution, so the owner can react to
     * status changes.
     */
    public interface ItemStateListener {
        void onItemStateChanged();
    }
}
