/*
 * Lists server titles in single-text rows. update replaces the held titles and refreshes the list.
 * getView reuses a recycled row through its tagged holder and writes the title at that position.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.items.TitleItem;

import java.util.ArrayList;
import java.util.Collection;

public class ServersListAdapter extends BaseAdapter {

    private ArrayList<TitleItem> serversNames;
    private Context context;

    public ServersListAdapter(Context context) {
        this.context = context;
        serversNames = new ArrayList<TitleItem>();
    }

    @Override
    public int getCount() {
        return serversNames.size();
    }

    @Override
    public Object getItem(int i) {
        return serversNames.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ServerItemHolder holder;
        LayoutInflater inflater = LayoutInflater.from(context);
        // A new row is inflated only when none is recycled, and a recycled row is assumed to carry
        // the holder tagged here.
        if (view == null) {
            view = inflater.inflate(R.layout.server_list_item, parent, false);
            holder = new ServerItemHolder();
            holder.serverText = (TextView) view.findViewById(R.id.server_text_view);
            view.setTag(holder);
        } else {
            holder = (ServerItemHolder) view.getTag();
        }
        holder.serverText.setText(serversNames.get(position).getTitle());
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Replaces all titles with the given collection and refreshes the list; titles must not be
     * null, because addAll rejects a null collection.
     */
    public void update(Collection<TitleItem> titles) {
        if (serversNames == null) {
            serversNames = new ArrayList<TitleItem>();
        } else {
            serversNames.clear();
        }
        serversNames.addAll(titles);
        notifyDataSetChanged();
    }

    /**
     * Caches the row's text view so getView avoids a findViewById on each reuse.
     */
    private class ServerItemHolder {
        public TextView serverText;
    }
}
