/*
 * Builds, once in the constructor, the list of a contact's numbers to show in a bottom sheet, then
 * binds each entry to a row with a text label and an icon. The showZngo flag picks the source
 * list: the contact's only-Zangi numbers when true, all of its numbers otherwise. The filter then
 * decides which entries are kept, and removeEmails only matters for ALL. The list is not rebuilt
 * afterwards, and getZangiNumbers exposes it to callers.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class NumbersBottomSheetAdapter extends BaseAdapter {

    /**
     * ALL keeps every entry, ZANGI_CONTACTS keeps internal numbers, and NO_FAVORITES keeps numbers
     * not marked favorite.
     */
    public enum SheetFilter {ALL, ZANGI_CONTACTS, NO_FAVORITES}
    private Context mContext;
    private final LayoutInflater inflater;
    private List<ContactNumber> zangiNumbers = new ArrayList<ContactNumber>();

    public NumbersBottomSheetAdapter(Context context, ZangiContact zangiContact, SheetFilter filter, boolean showZngo, boolean removeEmails){
        mContext = context;
        this.inflater = LayoutInflater.from(this.mContext);
        switch (filter){
            case ALL:
                // A null contact or a null source list leaves the sheet empty in this case.
                if(showZngo){
                    if(zangiContact != null && zangiContact.getOnlyZangiNumbersList() != null){
                        for(ContactNumber cn : zangiContact.getOnlyZangiNumbersList()){
                            // With removeEmails, entries whose email is null or empty are kept and
                            // any entry carrying an email is dropped. For example, one number
                            // entry plus one email entry yield a single row.
                            if(removeEmails){
                                if(cn.getEmail() == null || cn.getEmail().isEmpty())
                                zangiNumbers.add(cn);
                            }else{
                                zangiNumbers.add(cn);
                            }
                        }
                    }
                }else{
                    if(zangiContact != null && zangiContact.getNumbers() != null){
                        for(ContactNumber cn : zangiContact.getNumbers()){
                            if(removeEmails){
                                if(cn.getEmail() == null || cn.getEmail().isEmpty())
                                    zangiNumbers.add(cn);
                            }else{
                                zangiNumbers.add(cn);
                            }
                        }
                    }
                }
                break;
            case ZANGI_CONTACTS:
                // Only entries whose isInternal is true are added, whichever source list is
                // chosen.
                if(showZngo){
                    for(ContactNumber cn : zangiContact.getOnlyZangiNumbersList())
                        if(cn.isInternal())zangiNumbers.add(cn);
                }else{
                    if(zangiContact != null && zangiContact.numbers != null){
                        for(ContactNumber cn : zangiContact.getNumbers())
                            if(cn.isInternal())zangiNumbers.add(cn);
                    }
                }
                break;
            // Entries are added only when isFavorite is false, so favorites never appear under
            // this filter.
            case NO_FAVORITES:
                if(showZngo){
                    for(ContactNumber cn : zangiContact.getOnlyZangiNumbersList())
                        if(!cn.isFavorite())zangiNumbers.add(cn);
                }else{
                    if(zangiContact != null && zangiContact.numbers != null){
                        for(ContactNumber cn : zangiContact.getNumbers())
                            if(!cn.isFavorite())zangiNumbers.add(cn);
                    }
                }
                break;
        }
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public Object getItem(int i) {
        return zangiNumbers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        SheetHolder holder;

        if(view == null){
            // Inflating against the parent with attachToRoot false applies the parent's layout
            // params without attaching the view here.
            view = inflater.inflate(R.layout.numbers_bottom_sheet_item, viewGroup, false);
            holder = new SheetHolder();
            holder.text = (TextView) view.findViewById(R.id.sheet_item_text);
            holder.icon = (TextView) view.findViewById(R.id.sheet_item_icon);
            view.setTag(holder);
        }else{
            holder = (SheetHolder) view.getTag();
        }
        // Visibility is set in both branches so a recycled row does not keep the icon from an
        // earlier internal number.
        if(zangiNumbers.get(position).isInternal()){
            holder.icon.setVisibility(View.VISIBLE);
        }else{
            holder.icon.setVisibility(View.GONE);
        }
        // An entry with a non-empty email shows its formatted email; otherwise its formatted
        // number is shown.
        String label = TextUtils.isEmpty(zangiNumbers.get(position).getEmail()) ? AppUtils.formatForDisplay(zangiNumbers.get(position).getNumber()) : AppUtils.formatForDisplay(zangiNumbers.get(position).getEmail());
        holder.text.setText(label);
        return view;
    }

    class SheetHolder {
        TextView text;
        TextView icon;
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it alter what
     * getCount and getView see without any refresh call.
     */
    public List<ContactNumber> getZangiNumbers(){
        return zangiNumbers;
    }
}
