/*
 * Shows a list of CreditProduct entries as one button each and hands the tapped product back to
 * BuyCreditActivity. onCreateViewHolder inflates buy_credit_adapter_item and keeps its button in a
 * ProductViewHolder. onBindViewHolder sets the product title as the button text and attaches a
 * click listener for that product. The adapter reads the caller's list directly, so its count and
 * contents follow whatever list was passed in.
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
import com.zalrebex.zangi.billing.utils.CreditProduct;

import java.util.List;

public class BuyCreditProductAdapter extends RecyclerView.Adapter<BuyCreditProductAdapter.ProductViewHolder> {

    private BuyCreditActivity activity;
    /**
     * Held by reference. getItemCount and onBindViewHolder read it live, so a caller that changes
     * the list must notify the adapter itself.
     */
    private List<CreditProduct> products;

    public BuyCreditProductAdapter(BuyCreditActivity activity, List<CreditProduct> products){
        this.activity = activity;
        this.products = products;
        LayoutInflater.from(activity);
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {

        public Button button;
        public ProductViewHolder(View view){
            super(view);
            button = view.findViewById(R.id.buy_credit_button);
        }

    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.buy_credit_adapter_item, parent, false);
        ProductViewHolder viewHolder = new ProductViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        // The product is captured as final so the listener reports the item bound now. Rebinding a
        // recycled holder replaces the listener along with the text.
        final CreditProduct product = products.get(position);
        holder.button.setText(product.getTitle());
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null activity makes the tap do nothing instead of throwing.
                if(activity != null){
                    activity.onButtonClick(product);
                }
            }
        });
    }
}
