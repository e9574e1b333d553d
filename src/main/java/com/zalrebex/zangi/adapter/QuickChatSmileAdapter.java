/*
 * Feeds a grid of smiley images from a SmileyProvider, reusing cells through a holder kept in each
 * view's tag.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.utils.SmileyProvider;

public class QuickChatSmileAdapter extends BaseAdapter {
    private Context mContext;
    private final LayoutInflater inflater;
    private SmileyProvider smileList;

    public QuickChatSmileAdapter(Context context, SmileyProvider smileList){
            mContext = context;
            this.smileList = smileList;
            this.inflater = LayoutInflater.from(this.mContext);
    }

    @Override
    public int getCount() {
        // The count is read from the provider on each call, so it tracks the provider's current
        // smiley list.
        return smileList.getSmileys().size();
    }

    @Override
    public Object getItem(int i) {
        return smileList.getSmiley(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, so ids cannot tell smileys apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        SmileHolder holder;

        if(view == null){
            view = inflater.inflate(R.layout.smile_grid_vew_item, viewGroup, false);
            holder = new SmileHolder();
            holder.smileImage = (ImageView) view.findViewById(R.id.smile_image_view);
            view.setTag(holder);
        }else{
            holder = (SmileHolder) view.getTag();
        }
        // The smiley's getCount value is passed as the drawable resource id for the cell's image.
        holder.smileImage.setImageResource(smileList.getSmiley(position).getCount());

        return view;
    }

    static class SmileHolder {
        ImageView smileImage;
    }
}
