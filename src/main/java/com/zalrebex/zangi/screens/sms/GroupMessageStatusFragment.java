/*
 * Shows who has seen and who has received one group message. onCreateView sets up a RecyclerView
 * with a MessageStatusAdapter, reads the message id from the hosting activity's intent and loads
 * the statuses. loadStatuses queries storage on the background executor, builds one mixed list
 * with a StatusEntry header before each non-empty group (seen first, then delivery) and posts it
 * to the adapter on the main thread. A broadcast receiver registered in onCreateView reloads the
 * list when a status-change broadcast carries the same message id, and onDestroyView unregisters
 * it.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.adapter.MessageStatusAdapter;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupMessageStatusFragment extends Fragment {
    private MessageStatusAdapter adapter;
    /**
     * Set in onCreateView from the intent extra; the receiver compares incoming ids against it.
     */
    private String messageId;
    private BroadcastReceiver statusReceiver = null;

    public GroupMessageStatusFragment() {
    }

    /**
     * Storage is queried off the main thread, and the adapter is touched only in the posted
     * runnable.
     */
    private void loadStatuses(final String messageId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                List<MessageStatusInfo> deliveryList = NotificationHelper.getInstance().getStorage().getMessageStatusInfos(messageId, MessageStatus.delivery.getValue());
                List<MessageStatusInfo> seenList = NotificationHelper.getInstance().getStorage().getMessageStatusInfos(messageId, MessageStatus.seen.getValue());

                // A raw list because it mixes StatusEntry headers with MessageStatusInfo rows. Two
                // seen and one delivered give [header(seen), s1, s2, header(delivery), d1], and no
                // statuses give an empty list.
                final List entries = new ArrayList();
                if (seenList != null && !seenList.isEmpty()) {
                    entries.add(new StatusEntry(MessageStatus.seen.getValue()));
                    entries.addAll(seenList);
                }
                if (deliveryList != null && !deliveryList.isEmpty()) {
                    entries.add(new StatusEntry(MessageStatus.delivery.getValue()));
                    entries.addAll(deliveryList);
                }

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(entries);
                    }
                });
            }
        };
        MainApplication.Companion.getBackgroundExecutor().execute(runnable);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.group_msg_status_info_layout, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        adapter = new MessageStatusAdapter(getContext());

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Reads the id from the activity's intent extras, not from fragment arguments, so the
        // hosting activity must be started with that extra.
        Bundle bundle = getActivity().getIntent().getExtras();

        messageId = bundle.getString("com.zalrebex.sociosnetwork.msg_id");

        loadStatuses(messageId);

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String id = intent.getStringExtra("com.zalrebex.sociosnetwork.msg_id");
                // Broadcasts for other messages are ignored, and a matching one triggers a full
                // reload of both groups.
                if (messageId.equals(id)) {
                    loadStatuses(id);
                }
            }
        };

        getActivity().registerReceiver(statusReceiver, new IntentFilter("com.zalrebex.sociosnetwork.GROUP_MSG_STATUS_CHANGE"));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the registration in onCreateView, so the receiver does not outlive the view.
        getActivity().unregisterReceiver(statusReceiver);
    }

    /**
     * A section header in the adapter list; value holds the MessageStatus value of the group that
     * follows it.
     */
    public class StatusEntry {
        int value;

        StatusEntry(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
