/*
 * Feeds a spinner of languages from two parallel lists, one label and one icon per row, both
 * indexed by the same position. getView inflates the row layout once per recycled view and caches
 * its text and icon views in a LanguageViewHolder stored as the view tag. It then rebinds both
 * views from the lists on every call.
 */
package com.valnovo.mobileclient.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;

import java.util.List;

public class LanguageSpinnerAdapter extends BaseAdapter {
    private List<String> labels;
    private List<Drawable> icons;

    /**
     * The lists are kept by reference, not copied. icons must have at least as many entries as
     * labels, because the count comes from labels alone.
     */
    public LanguageSpinnerAdapter(List<String> labels, List<Drawable> icons) {
        this.labels = labels;
        this.icons = icons;
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LanguageViewHolder holder;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.settings_line_spinner_language_item, parent, false);
            holder = new LanguageViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.text1);
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (LanguageViewHolder) convertView.getTag();
        }

        // The icon view is optional in the layout; rows whose layout lacks it show text only and
        // skip the icons lookup.
        if (holder.iconView != null) {
            holder.iconView.setImageDrawable(icons.get(position));
        }

        holder.textView.setText(labels.get(position));

        // Every row after the first is set to normal style, while row 0 keeps whatever style the
        // view already has.
        if (position != 0) {
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.NORMAL);
        }

        return convertView;
    }

    class LanguageViewHolder {
        TextView textView;
        ImageView iconView;
    }
}
