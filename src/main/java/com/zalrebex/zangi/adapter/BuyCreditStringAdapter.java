/*
 * Shows a list of plain strings as buttons, one per row, and reports the tapped string to
 * BuyCreditActivity.onButtonClick. It reuses the buy_credit_adapter_item layout and button id of
 * the product list, with the string itself as the button text. Rows are inflated in
 * onCreateViewHolder and get their text and listener in onBindViewHolder.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.BuyCreditActivity;

import java.util.List;

public class BuyCreditStringAdapter extends RecyclerView.Adapter<BuyCreditStringAdapter.StringViewHolder> {

    private List<String> strings;
    private BuyCreditActivity activity;

    public BuyCreditStringAdapter(BuyCreditActivity activity, List<String> strings){
        this.activity = activity;
        // Kept by reference, so the row count follows this list as it stands whenever the
        // RecyclerView asks.
        this.strings = strings;
        LayoutInflater.from(activity);
    }

    @Override
    public int getItemCount() {
        return strings.size();
    }

    public class StringViewHolder extends RecyclerView.ViewHolder {

        public Button button;
        public StringViewHolder(View view){
            super(view);
            button = view.findViewById(R.id.buy_credit_button);
        }

    }

    @Override
    public StringViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.buy_credit_adapter_item, parent, false);
        StringViewHolder viewHolder = new StringViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(StringViewHolder holder, int position) {
        // Captured as final so each bind sets a fresh listener tied to this row's string, and a
        // recycled holder never reports its previous value.
        final String string = strings.get(position);
        holder.button.setText(string);
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no activity the tap is ignored rather than throwing.
                if(activity != null){
                    activity.onButtonClick(string);
                }
            }
        });
    }
}
