/*
 * Builds the rows of a bottom sheet menu from SheetItem entries, each with an optional icon, a
 * title and an optional text color. The title comes from a string resource or from plain text. For
 * the row whose icon is ic_action_out_call, getView shows the current call name from
 * CallNameHolder. When the row's context is an AppCompatActivity, it also observes that value so
 * the title follows later changes. The holder remembers the icon resource bound to it, so an
 * observer from an earlier bind writes only while that holder still shows the call item.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.utils.CallNameHolder;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<SheetItem> objectList = new ArrayList<>();

    public BottomSheetAdapter(Context context, List<SheetItem> objectList) {
        inflater = LayoutInflater.from(context);
        this.objectList = objectList;

    }

    @Override
    public int getCount() {
        return objectList.size();
    }

    @Override
    public Object getItem(int position) {
        return objectList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        SheetItemViewHolder holder = null;
        if (row == null) {
            row = this.inflater.inflate(R.layout.bottom_sheet_list_item, parent, false);
            holder = new SheetItemViewHolder();
            holder.textView = (TextView) row.findViewById(R.id.sheet_item_text);
            holder.iconView = (ImageView) row.findViewById(R.id.sheet_item_icon);
            row.setTag(holder);
        } else {
            holder = (SheetItemViewHolder) row.getTag();
        }

        SheetItem item = objectList.get(position);
        // An icon resource of 0 means the item has no icon, so the icon view is hidden.
        if (item.getIconRes() == 0) {
            holder.iconView.setVisibility(View.GONE);
        } else {
            holder.iconView.setImageResource(item.getIconRes());
            // Recorded so observers registered on this holder can tell whether the recycled row
            // still shows the call item.
            holder.currentIconRes = item.getIconRes();
        }

        if (item.getIconRes() == R.drawable.ic_action_out_call) {
            // Uses the latest call name if it is set, otherwise the item's title resource.
            String name = CallNameHolder.getCallName().getValue();
            if (!TextUtils.isEmpty(name)) {
                holder.textView.setText(name);
            } else {
                holder.textView.setText(item.getTitleRes());
            }
            // Observing needs a lifecycle owner, so the row's context must be an
            // AppCompatActivity; the observer is bound to that activity.
            if (holder.textView.getContext() instanceof AppCompatActivity) {
                final SheetItemViewHolder h = holder;
                CallNameHolder.getCallName().observe((AppCompatActivity) holder.textView.getContext(), name1 -> {
                    // This check stops an observer from an earlier bind from rewriting the text
                    // once the holder shows a different item.
                    if (h.currentIconRes == R.drawable.ic_action_out_call)
                        if (!TextUtils.isEmpty(name1)) {
                            h.textView.setText(name1);
                        } else {
                            h.textView.setText(item.getTitleRes());
                        }
                });
            }
        } else {
            // A nonzero title resource takes precedence over the plain text.
            if (item.getTitleRes() != 0) {
                holder.textView.setText(item.getTitleRes());
            } else {
                holder.textView.setText(item.getText());
            }
        }
        // The font and default color come from the application context. Every row gets the same
        // typeface and falls back to app_gray_1 when the item has no color of its own.
        holder.textView.setTypeface(ResourcesCompat.getFont(MainApplication.Companion.getContext(), R.font.sc_muli_regular));
        // A color of 0 means unset, so a fully transparent black cannot be used as an item color.
        if (item.getColor() != 0) {
            holder.textView.setTextColor(item.color);
        } else {
            holder.textView.setTextColor(ContextCompat.getColor(MainApplication.Companion.getContext(), R.color.app_gray_1));
        }
        return row;
    }

    private class SheetItemViewHolder {
        TextView textView;
        ImageView iconView;
        int currentIconRes;
    }

    /**
     * Menu entry holding an icon resource, a title resource or literal text, and an optional text
     * color; 0 means unset for each of the three ints.
     */
    public static class SheetItem {
        private int iconRes;
        private String text;
        private int titleRes;
        private int color;

        public SheetItem(int iconRes, String text) {
            this.iconRes = iconRes;
            this.text = text;
            titleRes = 0;
        }

        public SheetItem(int iconRes, int titleRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            // Text defaults to empty rather than null for entries titled by a resource.
            text = "";
        }

        public SheetItem(int iconRes, int titleRes, int color) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            text = "";
            this.color = color;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getText() {
            return text;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public void setTitleRes(int titleRes) {
            this.titleRes = titleRes;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getColor() {
            return color;
        }
    }
}
