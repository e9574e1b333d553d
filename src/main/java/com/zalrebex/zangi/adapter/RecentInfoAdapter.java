/*
 * Lists the call entries of a recent-call record, one non-clickable row per call with start time,
 * duration, status and traffic. For outgoing calls the status depends on the current virtual
 * network. For calls on that network it also follows the live call name held in CallNameHolder,
 * which rows observe through the hosting activity. update replaces the data, adjusts the
 * ListView's height and refreshes.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.utils.CallNameHolder;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.utils.AppUtils;
import com.zalrebex.zangi.utils.DateTimeUtils;
import com.zalrebex.zangi.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class RecentInfoAdapter extends BaseAdapter {
    /**
     * Starts empty; update swaps in the caller's list by reference, so later changes to that list
     * show at the next redraw.
     */
    private List<RecentCall> zangiRecentList = new ArrayList<RecentCall>();
    private ListView listView;
    private final LayoutInflater inflater;
    private Context mContext;

    public RecentInfoAdapter(Context context, ListView listView){
        this.listView = listView;
        this.inflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return zangiRecentList.size();
    }

    @Override
    public Object getItem(int i) {
        return zangiRecentList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is enabled, so the list does not treat rows as clickable or selectable.
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        RecentHolder holder;

        if(view == null){
            view = inflater.inflate(R.layout.recent_info_list_item, viewGroup, false);
            holder = new RecentHolder();
            holder.timeInfo = (TextView) view.findViewById(R.id.recent_time_info);
            holder.durationInfo = (TextView) view.findViewById(R.id.recent_duration_info);
            holder.statusInfo = (TextView) view.findViewById(R.id.recent_status_info);
            holder.trafficInfo = (TextView) view.findViewById(R.id.call_traffic);

            view.setTag(holder);
        }else{
            holder =(RecentHolder)view.getTag();
        }
        // A recycled row may still observe the call name for an earlier call. That observer is
        // removed first so an old call's name cannot overwrite this row.
        if (holder.callNameObserver != null) {
            CallNameHolder.INSTANCE.getCallName().removeObserver(holder.callNameObserver);
            holder.callNameObserver = null;
        }
        RecentCall recent = zangiRecentList.get(position);
        CallType type = recent.getType();

        String timeInfo = DateTimeUtils.formatCallTime(recent.getStartTime(), mContext);
        String statusInfo = AppUtils.getCallTypeText(type, mContext);
        String durationInfo = "";
        String traffic = "";
        // An end time of 0 leaves duration and traffic blank. Otherwise duration is end minus
        // start, so start 1000 and end 61000 pass 60000 to formatDuration.
        if (recent.getEndTime() != 0) {
            durationInfo = DateTimeUtils.formatDuration(recent.getEndTime() - recent.getStartTime());
            // Traffic text is getDuration formatted as a file size, shown only when that value is
            // zero or more.
            if (recent.getDuration() >= 0) {
                traffic = ImageFileUtils.formatFileSize(recent.getDuration(), false);
            }

        }
        holder.timeInfo.setText(timeInfo);
        holder.durationInfo.setText(durationInfo);
        if (CallType.CALL_OUT == type) {
            VirtualNetwork vn = CallNameHolder.INSTANCE.getCurrentNetwork().getValue();
            // When the current network's id equals the call's getLastModified value, the network's
            // call name is shown.
            if (vn != null && vn.getNetworkId() != null && vn.getNetworkId().equals(recent.getLastModified())) {
                holder.statusInfo.setText(vn.getCallName());
            } else {
                // Otherwise, a positive getLastModified with non-empty text shows that text, and
                // anything else falls back to the call-type text.
                if (recent.getLastModified() > 0 && !TextUtils.isEmpty(recent.getText())) {
                    holder.statusInfo.setText(recent.getText());
                } else {
                    holder.statusInfo.setText(statusInfo);
                }
            }
        } else {
            // Calls other than outgoing show the call-type text.
            holder.statusInfo.setText(statusInfo);
        }



        // With no current network, the id falls back to 0. recent.getLastModified() must be non-null
        // for the equals call below.
        Long currentId = CallNameHolder.INSTANCE.getCurrentNetwork().getValue() != null ? CallNameHolder.INSTANCE.getCurrentNetwork().getValue().getNetworkId() : Long.valueOf(0L);
        if(CallType.CALL_OUT == type && recent.getLastModified().equals(currentId)) {
            RecentHolder finalHolder = holder;
            if (finalHolder.statusInfo.getContext() instanceof AppCompatActivity) {
                // Outgoing calls on the current network observe the live call name, tied to the
                // hosting activity's lifecycle. The row's previous observer is removed on each bind.
                finalHolder.callNameObserver = name -> {
                        if (!TextUtils.isEmpty(name)) {
                            finalHolder.statusInfo.setText(name);
                        } else { if (recent.getLastModified() > 0 && !TextUtils.isEmpty(recent.getText())) {
                            finalHolder.statusInfo.setText(recent.getText());
                        } else {
                            finalHolder.statusInfo.setText(statusInfo);
                        }
                        }
                };
                // The observer is registered only when the row's context is an AppCompatActivity;
                // elsewhere the status stays as set above.
                CallNameHolder.INSTANCE.getCallName().observe((AppCompatActivity) finalHolder.statusInfo.getContext(), finalHolder.callNameObserver);
            }

        }
        holder.trafficInfo.setText(traffic);
        return view;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    
    public void update(List<RecentCall> list) {
        zangiRecentList = list;
        UIUtils.adjustListViewHeight(listView);
        notifyDataSetChanged();

    }
    
    private class RecentHolder {
        private TextView timeInfo;
        private TextView durationInfo;
        private TextView statusInfo;
        private TextView trafficInfo;
        /**
         * The observer attached for this row's current call, or null. It is kept so the next bind
         * can detach it.
         */
        private Observer<String> callNameObserver;
    }

}
