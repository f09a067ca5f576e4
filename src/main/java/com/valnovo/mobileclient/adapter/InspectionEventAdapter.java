/*
 * Lays out inspection-mode events as a grid of text cells for a RecyclerView. The constructor
 * turns a header and each event into lists of column strings, splits multi-line strings into extra
 * rows, and stores the result in cells as cells[row][value]. Adapter positions walk that array
 * transposed: getColumnCount returns the number of built rows, and each position maps to row
 * position % count and value position / count. Consecutive positions therefore run through every
 * row for one value index. Header cells get the top layout and alternating label colours, while
 * other cells get the item layout, an optional clock icon and alternating backgrounds.
 */
package com.valnovo.mobileclient.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ThemeResources;

import java.util.LinkedList;
import java.util.List;

public class InspectionEventAdapter extends RecyclerView.Adapter {
    private int darkRowColor;
    private int lightRowColor;
    private int textColorReversed;
    private int inspectionBackground;
    private int inspectionItemBackground;
    /**
     * Rows are stored in build order: the header rows first, then each event from last to first.
     * Each inner array holds one cell per column value.
     */
    private EventCell[][] cells;

    public InspectionEventAdapter(Context context, List<ELEventFinal> events) {
        darkRowColor = ThemeResources.getThemeColor(context, R.attr.dark_label);
        lightRowColor = ThemeResources.getThemeColor(context, R.attr.light_label);
        textColorReversed = ThemeResources.getThemeColor(context, R.attr.reversed_text_color);
        inspectionBackground = ThemeResources.getThemeColor(context, R.attr.fragment_inspection_mode_background);
        inspectionItemBackground = ThemeResources.getThemeColor(context, R.attr.fragment_inspection_mode_item_background);
        LinkedList<EventCell[]> rows = new LinkedList<>();

        // The index one past the end has no event and produces the header cells
        for (int i = events.size(); i >= 0; i--) {
            ELEventFinal event = null;
            if (i < events.size())
                event = events.get(i);
            // Only event cells whose record status is not 1 are rendered as HTML; header cells
            // never are.
            boolean html = event != null && event.getRecordStatus() != 1;
            rows.addAll(buildRows(InspectionModeAdapter.getEventColumns(event, context), event == null, html));
        }

        cells = rows.toArray(new EventCell[0][]);
    }

    /**
     * Expands one list of column values into as many rows as its longest value has lines. For
     * example, the values "A\nB" and "C" give two rows, [A, C] and [B, " "]. A null value counts
     * as one line and fills "" into every row. An empty or all-null list still yields a single
     * row.
     */
    private LinkedList<EventCell[]> buildRows(List<String> values, boolean header, final boolean html) {
        int rowsCount = 1;
        LinkedList<EventCell[]> result = new LinkedList<>();
        for (String value : values) {
            if (value == null) continue;

            String[] valueRows = value.split("\n");
            rowsCount = Math.max(rowsCount, valueRows.length);
        }

        for (int rowIndex = 0; rowIndex < rowsCount; rowIndex++) {
            EventCell[] row = new EventCell[values.size()];
            for (int valueIndex = 0; valueIndex < values.size(); valueIndex++) {
                row[valueIndex] = new EventCell(lineAt(values.get(valueIndex), rowIndex), header, html);
            }

            result.add(row);
        }

        return result;
    }

    /**
     * Returns the given line of the text. Null text gives an empty string, and a line past the end
     * gives a single space, so shorter values are padded in their extra rows.
     */
    private String lineAt(final String text, int line) {
        if (text == null) {
            return "";
        }

        String[] lines = text.split("\n");
        if (lines.length > line) {
            return lines[line];
        }

        return " ";
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCellHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCell((InspectionEventAdapter.EventViewHolder) holder, position);
    }

    public EventViewHolder createCellHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new TopEventViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_inspection_mode_event_item_top, parent, false));
            default:
                return new EventViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_inspection_mode_event_item_alone, parent, false));
        }
    }

    public void bindCell(EventViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same transposed mapping as bind. For example, with 3 built rows, position 7 is
        // value index 2 of row 1.
        int i = position / getColumnCount();
        int j = position % getColumnCount();
        if (cells[j][i].header) {
            return 0;
        }

        return 1;
    }

    @Override
    public int getItemCount() {
        // Every row is counted at the width of the first row, so each event's column list from
        // getEventColumns is expected to have the header's length.
        return cells.length > 0 ? cells.length * cells[0].length : 0;
    }

    /**
     * Returns the number of built rows, not the number of values per row; the position arithmetic
     * depends on this.
     */
    public int getColumnCount() {
        return cells.length;
    }

    /**
     * Differs from EventViewHolder only in the layout it is inflated with, which is used for
     * header cells.
     */
    class TopEventViewHolder extends EventViewHolder {

        TopEventViewHolder(View itemView) {
            super(itemView);
        }
    }

    class EventViewHolder extends RecyclerView.ViewHolder {

        EventViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Header cells are striped by value index i, and other cells by row index j.
         */
        void bind(int position) {
            int i = position / getColumnCount();
            int j = position % getColumnCount();
            InspectionEventAdapter.EventCell cell = cells[j][i];
            if (cell.header) {
                bindHeader(cell, i);
            } else {
                bindText(cell, j);
            }
        }

        void bindHeader(InspectionEventAdapter.EventCell cell, int i) {
            TextView textView = (TextView) this.itemView;
            textView.setText(cell.text);
            textView.setTextColor(textColorReversed);
            textView.setBackgroundColor(i % 2 == 0 ? darkRowColor : lightRowColor);
        }

        void bindText(InspectionEventAdapter.EventCell cell, int j) {
            TextView textView = (TextView) this.itemView;
            String text = cell.text;
            // A trailing "(C)" marks an approximate value. Every "(C)" is stripped, and a clock
            // icon is drawn at the end of the text with 4 dp padding. The else branch clears the
            // icon and padding because the view may be recycled from an approximate cell.
            boolean isApproximate = text != null && text.endsWith("(C)");
            if (isApproximate) {
                text = text.replace("(C)", "");
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_access_time_color_12dp, 0);
                textView.setCompoundDrawablePadding(ClientUtils.dpToPx(4));
            } else {
                textView.setCompoundDrawablePadding(0);
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            if (cell.html) {
                // HTML cells are passed through ClientUtils.colorize with the grey 500 colour and
                // parsed with Html.fromHtml; plain cells show a dash when the text is null.
                textView.setText(Html.fromHtml(ClientUtils.colorize(text, getColor4(R.color.fw_grey_500))));
            } else {
                textView.setText(text == null ? "-" : text);
            }
            textView.setBackgroundColor(j % 2 == 0 ? inspectionBackground : inspectionItemBackground);
        }

        protected Context getContext() {
            return itemView.getContext();
        }

        /**
         * Reads a colour resource by id through the item view's context.
         */
        protected int getColor4(int color) {
            return getContext().getResources().getColor(color);
        }
    }

    /**
     * One grid cell: its line of text, plus flags set at build time that choose the header layout
     * and HTML rendering.
     */
    private class EventCell {
        String text;
        boolean html;
        boolean header;

        EventCell(String text, boolean header, boolean html) {
            this.text = text;
            this.html = html;
            this.header = header;
        }

        @Override
        public String toString() {
            return text;
        }
    }

}
