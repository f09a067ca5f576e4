/*
 * Form field that picks one value from a discrete list of integers with a seek bar, showing the
 * matching label beside it. values and labels are parallel lists, and the seek bar's progress is
 * the index into both. setOptions must run before setValue or setBackgroundErrorOnUiThread,
 * because it creates the seek bar and text views. Dragging updates the label as the thumb moves,
 * while the SelectionListener hears the value and label only when the touch ends.
 */
package com.valnovo.mobileclient.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.utils.ClientUtils;

import java.util.ArrayList;

public class StandardSeekBar extends StandardAbstract {

    /**
     * Kept the same length as labels; entry i of each list describes seek position i.
     */
    private ArrayList<Integer> values = new ArrayList<>();
    private ArrayList<String> labels = new ArrayList<>();

    /**
     * Both are assigned only when setOptions first inflates the layout, and are reused by later
     * calls.
     */
    private SeekBar seekBar;
    private TextView valueText;
    private SelectionListener selectionListener;

    public StandardSeekBar(Context context) {
        super(context);
    }

    public StandardSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StandardSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //region Listener stuff

    /**
     * Set here a listener notified when the user finishes selecting a value
     * @param onSeekCompleteListener listener
     */
    public void setOnSeekBarChangeListener(SelectionListener onSeekCompleteListener) {
        this.selectionListener = onSeekCompleteListener;
    }

    //endregion

    @SuppressLint("InflateParams")
    public void setOptions(ArrayList<Integer> values, ArrayList<String> labels) {

        this.values = values;
        this.labels = labels;

        // Check if we need to inflate a new seek bar or use existing one
        View contents = findViewById(R.id.seek_bar);
        if (contents != null) {
            contents.setVisibility(VISIBLE);
        } else {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                contents = inflater.inflate(R.layout.line_with_seekbar, null);
                contents.setId(R.id.seek_bar);
                addVerticalView(contents);
                contents.setContentDescription(getTitleText() + "SeekBarContener");
                valueText = contents.findViewById(R.id.image_purging_value);
                seekBar = contents.findViewById(R.id.image_purging_seekbar);
            }
        }

        // Max is the last index, so progress runs from 0 to size - 1; with the 17 entries from
        // populateDefaults it is 16.
        seekBar.setMax(this.values.size() - 1); // changing max value programatically
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls report fromUser as false, so the setProgress
                // inside setValue doesn't loop back into here.
                if (fromUser) {
                    setValue(StandardSeekBar.this.labels.get(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing needed
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Fires only on release, with the entries at the final position, not on each step
                // of the drag.
                if (selectionListener != null) {
                    selectionListener.onSelected(StandardSeekBar.this.values.get(seekBar.getProgress()),
                            StandardSeekBar.this.labels.get(seekBar.getProgress()));
                }
            }
        });
    }

    /**
     * Builds 17 day counts at positions 0 to 16: 0 (never), 1, 2 to 6, 7, 14, 21, 28, 30, 60, 90,
     * 180, 360, and -1 for forever. For example, position 9 holds 21 with the label "3 " plus the
     * weeks string.
     */
    public void populateDefaults() {
        ArrayList<Integer> values = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();

        values.add(0);
        labels.add(getContext().getString(R.string.never));

        values.add(1);
        labels.add(getContext().getString(R.string.day));

        for (int i=2; i<=6; i++) {
            values.add(i);
            labels.add(i + " " + getContext().getString(R.string.days));
        }

        values.add(7);
        labels.add("1 " + getContext().getString(R.string.week));

        for (int i=2; i<=4; i++) {
            values.add(i*7);
            labels.add(i + " " + getContext().getString(R.string.weeks));
        }

        values.add(30);
        labels.add("1 " + getContext().getString(R.string.month));

        values.add(60);
        labels.add("2 " + getContext().getString(R.string.months));

        values.add(90);
        labels.add("3 " + getContext().getString(R.string.months));

        values.add(180);
        labels.add("6 " + getContext().getString(R.string.months));

        values.add(360);
        labels.add("1 " + getContext().getString(R.string.year));

        // Create negative value for forever
        values.add(-1);
        labels.add(getContext().getString(R.string.forever));

        setOptions(values, labels);
    }

    @Override
    public void setValue(String text) {
        // The listener is detached while the text and thumb are updated and put back afterwards.
        SelectionListener listener = selectionListener;
        selectionListener = null;
        if (ClientUtils.isNotBlank(text)) {
            valueText.setVisibility(VISIBLE);
            valueText.setText(text);
        } else {
            valueText.setVisibility(GONE);
        }
        // The thumb position comes from the label, so text must equal an entry of labels to move
        // it.
        int position = labels.indexOf(text);
        seekBar.setProgress(position);
        selectionListener = listener;
    }

    public void setBackgroundErrorOnUiThread(int value) {
        // The int is boxed, so indexOf searches values by content, not by position; with the
        // defaults, 14 gives index 8 and shows the "2 weeks" label.
        int index = values.indexOf(value);
        setValue(labels.get(index));
    }

    public interface SelectionListener {
        /**
         * value is the entry from values, for example -1 for forever in the defaults.
         */
        void onSelected(int value, String label);
    }

}
