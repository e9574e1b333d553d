/*
 * Binds TypedSelection entries to rows that show a name and a selection icon, with the icon
 * visible only for selected entries. The caller's list is kept by reference, so changes to it
 * appear once the adapter is notified.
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
import com.zalrebex.zangi.items.TypedSelection;

import java.util.ArrayList;
import java.util.List;

public class MuteListAdapter extends BaseAdapter {
	List<TypedSelection> muteList =new ArrayList<>();
    Context context;
    /**
     * A single holder field serves every bind. It is reassigned at the start of each getView, so
     * it only reflects the row being bound at that moment.
     */
    MuteHolder holder;
    
    public MuteListAdapter(List<TypedSelection> muteList,Context context) {
    	this.muteList =muteList;
    	this.context =context;
    	
	}
    
	@Override
	public int getCount() {
		return muteList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return muteList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the id.
		return arg0;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		// The inflater is fetched from the context's system service on every bind, whether or not
		// a row is inflated.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(rowView == null){
            rowView = inflater.inflate(R.layout.language_alert_item, null);
            holder = new MuteHolder();
            holder.selectedIcon = (ImageView) rowView.findViewById(R.id.selected_icon);
            holder.language = (TextView) rowView.findViewById(R.id.language);
            rowView.setTag(holder);
        }else{
            holder =(MuteHolder)rowView.getTag();
        }

        holder.language.setText(muteList.get(position).getName());
    	// Both branches set visibility, so a recycled row that showed the icon for a selected
    	// entry hides it for an unselected one.
    	if (muteList.get(position).isSelected()) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
        	holder.selectedIcon.setVisibility(View.GONE);
        }
		return rowView;
	}
	
	class MuteHolder {
		ImageView selectedIcon;
        TextView language;
    }

}
