/*
 * Shows a list of CheckableLabel entries, each as its label text with a selection icon that
 * appears only when the entry is checked. Row views are reused through a holder stored as the
 * view's tag. The checked state is reread from the list on every bind, so changing an entry's flag
 * and calling notifyDataSetChanged updates the icons.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.items.CheckableLabel;

import java.util.ArrayList;
import java.util.List;

public class AlertStringListAdapter extends BaseAdapter {

    ArrayList<CheckableLabel> list;
    Context context;
    private AlertItemViewHolder holder;

    public AlertStringListAdapter(List<CheckableLabel> data, Context context) {
        // The cast requires the caller to pass an ArrayList, since any other List implementation
        // throws ClassCastException here. The list is shared with the caller, not copied.
        this.list = (ArrayList<CheckableLabel>) data;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            view = inflater.inflate(R.layout.alert_list_adapter_layout, null);
            holder = new AlertItemViewHolder();
            holder.selectedIcon = (ImageView) view.findViewById(R.id.selected_icon);
            holder.itemText = (TextView) view.findViewById(R.id.item);
            view.setTag(holder);
        } else {
            holder = (AlertItemViewHolder) view.getTag();
        }
        holder.itemText.setText(list.get(position).getLabel());
        // Visibility is set in both branches because a reused row may still show the previous
        // entry's state.
        if (list.get(position).isChecked()) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }
        return view;
    }

    class AlertItemViewHolder {

        TextView itemText;
        ImageView selectedIcon;

    }
}
