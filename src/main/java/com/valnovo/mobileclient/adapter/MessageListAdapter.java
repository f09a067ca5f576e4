/*
 * Shows a chat-style message list in which each day starts with a date header row, followed by
 * that day's messages. The constructor and setMessages flatten MessengerMessage lists through
 * buildItems into MessageItem rows. getItemViewType returns 2 for headers and 1 for messages, and
 * onCreateViewHolder and onBindViewHolder use that to pick HeaderViewHolder or MessageViewHolder.
 * The text scale and per-row expanded flags live in the adapter, so that rebinding a recycled view
 * reproduces them. A scroll listener, added while the adapter is attached to a RecyclerView, keeps
 * autoScroll current.
 */
package com.valnovo.mobileclient.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.common.format.DayFormat;
import com.brisazo.common.format.TimeFormat;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.domain.MessengerMessage;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.view.MessageItemView;
import com.valnovo.mobileclient.view.ViewAnimationHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Twice the activity_vertical_margin dimension, cast to int before doubling; for example
     * 16.5px becomes 16, giving 32. It is passed to ClientUtils.applyCardMargins for every message
     * row.
     */
    private final int horizontalPadding;
    /**
     * Margin applied on the side opposite a message's alignment: the right for type 1, the left
     * for type 2.
     */
    private int sideMargin;

    /**
     * One list row, either a message or a day header; the two constructors decide which.
     */
    private class MessageItem {
        private String sender;
        private String body;
        private String dateText;
        private boolean showSender;
        private boolean synced;
        private int type;
        private int priority;
        /**
         * True only for rows built by the date constructor; getItemViewType maps it to view type
         * 2.
         */
        private boolean header;
        /**
         * Toggled by MessageViewHolder.toggleDate and read in onBindViewHolder, so a recycled view
         * shows the date only for rows the user expanded.
         */
        private boolean expanded;
        /**
         * Compared with MessengerMessage.getId in markSynchronized; it stays null for header rows,
         * so a header never matches.
         */
        public Long messageId;

        /**
         * showSender is computed by the caller from the previous row's sender; the timestamp is
         * formatted to time-of-day text here.
         */
        MessageItem(MessengerMessage message, boolean showSender) {
            this.sender = message.getUserName();
            this.body = message.getBody();
            this.dateText = TimeFormat.format(message.getDateTimestamp());
            this.type = message.getMessageType();
            this.priority = message.getPriority();
            this.synced = message.isSynchronized();
            this.messageId = message.getId();

            this.showSender = showSender;
        }

        /**
         * Header rows have a null body and type and priority 0; they are only ever bound through
         * HeaderViewHolder, which reads dateText alone.
         */
        MessageItem(String dateText) {
            this.sender = "header";
            this.dateText = dateText;
            this.header = true;
        }

        public void markSynchronized() {
            this.synced = true;
        }

        public boolean isHeader() {
            return this.header;
        }

        public boolean isSynchronized() {
            return this.synced;
        }

        public String getSender() {
            return this.sender;
        }

        public String getBody() {
            return this.body;
        }

        public String getDate() {
            return this.dateText;
        }

        public int getType() {
            return this.type;
        }

        public int getPriority() {
            return priority;
        }
    }

    private List<MessageItem> items;
    /**
     * Multiplier read from AppPreferences and replaced by setTextScale; onBindViewHolder
     * multiplies pixel text sizes by it, e.g. 42px × 1.2 gives 50.4px.
     */
    private float textScale;

    private int textSize;
    private int descriptionTextSize;

    public MessageListAdapter(Context context, List<MessengerMessage> messages, int sideMargin) {
        super();

        items = buildItems(messages);
        this.sideMargin = sideMargin;

        textScale = AppPreferences.getInstance().getMessengerFontSize();

        textSize = ThemeResources.getThemeTextSize(context, R.style.StandardText);
        descriptionTextSize = ThemeResources.getThemeTextSize(context,
                R.style.StandardText_Description);

        horizontalPadding = 2 * (int) (context.getResources().getDimension(
                R.dimen.activity_vertical_margin));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // MessageItem does not override equals, so indexOf finds the identical object and returns
        // position itself; an empty list yields 0.
        return ClientUtils.isNotEmpty(items) ? items.indexOf(items.get(position)) : 0;
    }

    @Override
    public int getItemViewType(int position) {
        MessageItem messageItem = items.get(position);
        if (messageItem.isHeader())
            return 2;
        return 1;
    }

    /**
     * Pins a view to the parent's right edge; the view must already hold
     * RelativeLayout.LayoutParams or the cast throws.
     */
    private void alignToEnd(View view) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
                .getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    /**
     * Undoes alignToEnd for a recycled view. Before API 17 there is no removeRule, so the params
     * are replaced with fresh WRAP_CONTENT ones, which also drops any other rules and margins the
     * view had.
     */
    private void resetAlignment(View view) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
                .getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every visual property is set on both branches of each condition because the holder may
        // have been bound to a different message before.
        MessageItem messageItem = items.get(position);

        if (holder instanceof MessageViewHolder) {
            MessageViewHolder messageViewHolder = ((MessageViewHolder) holder);

            ((MessageItemView) messageViewHolder.itemView).reset(messageItem.body);

            // -1 is left in place for a type other than 1 or 2, and is handed to applyCardMargins
            // as is.
            int rightMargin = -1;
            int leftMargin = -1;

            // Type 1 rows sit at the start with normal text colors; type 2 rows are pinned to the
            // right with reversed colors. Both the content container and the clock icon move
            // together.
            switch (messageItem.getType()) {
                case 1:
                    messageViewHolder.applyTextColors();
                    rightMargin = sideMargin;
                    resetAlignment((View) messageViewHolder.contentContainer);
                    resetAlignment(messageViewHolder.clockView);
                    break;
                case 2:
                    messageViewHolder.applyReversedTextColors();
                    leftMargin = sideMargin;
                    alignToEnd((View) messageViewHolder.contentContainer);
                    alignToEnd(messageViewHolder.clockView);
                    break;
            }

            // Only priorities 1 and 0 change the urgent label.
            if (messageItem.getPriority() == 1) {
                messageViewHolder.urgentView.setVisibility(View.VISIBLE);
            } else if (messageItem.getPriority() == 0) {
                messageViewHolder.urgentView.setVisibility(View.GONE);
            }

            switch (messageItem.getType()) {
                case 1:
                    messageViewHolder.backgroundView.setBackground(ThemeResources.getThemeDrawable
                            (messageViewHolder.itemView.getContext(),
                            R.attr.background_resource_for_messages_dispatcher_drawable));

                    break;
                case 2:
                    messageViewHolder.backgroundView
                            .setBackgroundResource(R.drawable.message_driver_background);
                    break;
            }

            // The date line follows the persisted expanded flag, not the animation state left on
            // the recycled view.
            if (messageItem.expanded) {
                messageViewHolder.dateView.setVisibility(View.VISIBLE);
            } else {
                messageViewHolder.dateView.setVisibility(View.GONE);
            }

            if (messageItem.showSender) {
                messageViewHolder.nameView.setVisibility(View.VISIBLE);

                switch (messageItem.getType()) {
                    case 1:
                        messageViewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_ih_avatar_16dp, 0, 0, 0);
                        break;
                    case 2:
                        messageViewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_fw_16dp, 0, 0, 0);
                        break;
                }
            } else {
                messageViewHolder.nameView.setVisibility(View.GONE);
            }

            // The clock icon marks a message not yet synchronized; markSynchronized rebinds the
            // row to hide it.
            if (messageItem.isSynchronized()) {
                messageViewHolder.clockView.setVisibility(View.GONE);
            } else {
                messageViewHolder.clockView.setVisibility(View.VISIBLE);
            }
            messageViewHolder.textView.setText(messageItem.body);
            messageViewHolder.nameView.setText(messageItem.sender);
            messageViewHolder.dateView.setText(messageItem.dateText);

            // Sizes are given in raw pixels because textSize and descriptionTextSize come from the
            // theme already in pixels; only the date line uses the smaller description size.
            messageViewHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize
                    * textScale);
            messageViewHolder.urgentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize
                    * textScale);
            messageViewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize
                    * textScale);
            messageViewHolder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionTextSize
                    * textScale);

            // Receives the total item count along with both margins; the two margins are set per
            // type in the first switch above.
            ClientUtils.applyCardMargins(messageViewHolder, true,
                    getItemCount(), horizontalPadding,
                    -1,
                    leftMargin,
                    rightMargin);

            ((MessageItemView) messageViewHolder.itemView).attachLayoutListener();
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.dateView.setText(messageItem.getDate());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
        View vg;
        // Message rows are built in code with full width and wrap height; any other view type, in
        // practice 2, inflates the header layout.
        if (viewType == 1) {
            View view = new MessageItemView(viewGroup.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                ViewGroup.LayoutParams.WRAP_CONTENT));
            return new MessageViewHolder(view);

        } else {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            vg = inflater.inflate(R.layout.message_header, viewGroup, false);
            return new HeaderViewHolder(vg);
        }
    }

    /**
     * Rebuilds all rows, including headers, and discards every expanded flag.
     */
    public void setMessages(List<MessengerMessage> messages) {
        items = buildItems(messages);
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row so the new scale reaches all visible text.
     */
    public void setTextScale(float v) {
        textScale = v;
        notifyDataSetChanged();
    }

    /**
     * Appends without adding a day header. Sender grouping compares with the last row's sender,
     * which is "header" when the list ends on a header row and "" when it is empty.
     */
    public void addMessage(MessengerMessage message) {
        if (message != null) {
            String lastSender = ClientUtils.isNotEmpty(items) ? items.get(items.size() - 1).sender : "";
            MessageItem newMessage = new MessageItem(message, !lastSender.equals(message.getUserName()));
            items.add(newMessage);
            notifyItemInserted(getItemCount() - 1);
            // Rebinds the row that was last until now. With exactly two rows, row 0 is not
            // rebound.
            if (getItemCount() > 2) {
                notifyItemChanged(getItemCount() - 2);
            }
        }
    }

    /**
     * Scans every row and notifies each one whose id matches, so duplicate ids are all updated.
     */
    public void markSynchronized(MessengerMessage message) {
        int i = 0;
        for (MessageItem messageItem : items) {
            if (message.getId().equals(messageItem.messageId)) {
                messageItem.markSynchronized();
                notifyItemChanged(i);
            }
            i++;
        }
    }

    /**
     * Starts true and is recomputed on every scroll as whether ClientUtils.getScrollRemaining
     * reports a positive value.
     */
    boolean autoScroll = true;
    public boolean isAutoScroll() {
        return autoScroll;
    }

    /**
     * Held only between attach and detach, so updateAutoScroll becomes a no-op once the adapter is
     * detached.
     */
    private RecyclerView recyclerView;
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                updateAutoScroll();
            }
        });
    }

    /**
     * Public so callers can refresh the flag outside a scroll event; it keeps the last value while
     * no RecyclerView is attached.
     */
    public void updateAutoScroll() {
        if (recyclerView != null) {
            autoScroll = ClientUtils.getScrollRemaining(recyclerView) > 0;
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        this.recyclerView = null;
    }

    /**
     * Emits a header before the first message, because no DAY_OF_YEAR is 0, and before each
     * message whose day or year differs from the previous one. lastSender is not reset by headers.
     * For example, A, A on one day, then A the next day gives: header, A shown, A hidden, header,
     * A hidden.
     */
    private List<MessageItem> buildItems(List<MessengerMessage> messages) {
        List<MessageItem> result = new ArrayList<>();
        String lastSender = "";
        int lastDay = 0;
        int lastYear = 0;

        for (int i = 0; i < messages.size(); i++) {
            MessengerMessage message = messages.get(i);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(message.getDateTimestamp());
            int currentDay = cal.get(Calendar.DAY_OF_YEAR);
            int currentYear = cal.get(Calendar.YEAR);

            if (lastDay != currentDay || lastYear != currentYear) {
                result.add(new MessageItem(DayFormat.format(message.getDateTimestamp())));
            }
            MessageItem messageItem = new MessageItem(message, !lastSender.equals(message.getUserName()));
            lastSender = messageItem.sender;
            result.add(messageItem);

            lastDay = currentDay;
            lastYear = currentYear;
        }
        return result;
    }

    /**
     * Binds one message row; click toggles the date line, and the two color methods pick normal or
     * reversed text colors.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {

        private final TextView urgentView;
        private final TextView nameView;
        private final TextView textView;
        private final View contentContainer;
        private final View backgroundView;
        private final TextView dateView;
        private final ImageView clockView;

        MessageViewHolder(View v) {
            super(v);
            this.urgentView = (TextView) v.findViewById(R.id.message_urgent);
            this.nameView = (TextView) v.findViewById(R.id.message_name);
            this.textView = (TextView) v.findViewById(R.id.message_text_view);
            this.clockView = (ImageView) v.findViewById(R.id.message_clock_view);
            this.dateView = (TextView) v.findViewById(R.id.message_date_view);
            this.contentContainer = v.findViewById(R.id.message_contener);
            this.backgroundView = v.findViewById(R.id.message_background_with_shadow);

            // Tapping anywhere on the row expands or collapses its date line.
            v.setOnClickListener(view -> toggleDate(view));

            clockView.setColorFilter(ThemeResources.getThemeColor(v.getContext(), R.attr.icon_color),
                    PorterDuff.Mode.SRC_ATOP);
        }

        /**
         * The view is made visible before either animation runs. Expanding grows its height from 0
         * to 16dp; collapsing hands -1 sizes to slideHeight. The flag flips last, so the branch
         * reads the state before the tap.
         */
        private void toggleDate(View clickedView) {
            final MessageItem messageItem = items.get(getAdapterPosition());
            dateView.setVisibility(View.VISIBLE);
            if (!messageItem.expanded) {
                ViewAnimationHelper.animateHeight(dateView, 0, ClientUtils.dpToPx(
                        dateView.getContext(), 16), true);
            } else {
                ViewAnimationHelper.slideHeight(dateView, -1, -1, null, true);
            }
            messageItem.expanded = !messageItem.expanded;
        }

        /*
        * Text color
        */
        void applyTextColors() {
            // In night mode, type 1 rows use the same reversed colors as type 2 rows.
            if (FragmentHostActivity.nightMode) {
                applyReversedTextColors();
                return;
            }

            Context context = textView.getContext();

            dateView.setTextColor
                    (ThemeResources.getThemeTextColor(context, R.style.StandardText_Description));
            textView.setTextColor
                    (ThemeResources.getThemeTextColor(context, R.style.StandardText));
        }

        void applyReversedTextColors() {
            Context context = textView.getContext();

            dateView.setTextColor
                    (ThemeResources.getThemeTextColor(context, R.style.StandardText_Description_Reversed));
            textView.setTextColor
                    (ThemeResources.getThemeTextColor(context, R.style.StandardText_Reversed));
        }
    }

    /**
     * Holds only the day label; it is filled from MessageItem.getDate in onBindViewHolder.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView dateView;

        HeaderViewHolder(View v) {
            super(v);
            this.dateView = (TextView) v.findViewById(R.id.message_header_date_view);
        }
    }

}
