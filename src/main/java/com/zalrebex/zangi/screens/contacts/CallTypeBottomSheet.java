/*
 * Bottom sheet that lists call types from an adapter the caller supplies and reports the index of
 * the tapped row. Callers set the adapter, listeners, contact name and name visibility before
 * showing the sheet. onCreateView then picks one of two layouts by compactLayout, fills and shows
 * or hides the name, reads the dim flag from the arguments, and wires the list. onStart applies
 * the dim amount to the dialog window. A tap dismisses the sheet first, then calls the
 * IntSelectionListener with the row position.
 */
package com.zalrebex.zangi.screens.contacts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.callbacks.IntSelectionListener;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class CallTypeBottomSheet extends BottomSheetDialogFragment {
    /**
     * Starts at 0.6; onCreateView sets 0 when the arguments hold true for "DimAmountMinValue".
     */
    private float dimAmount = 0.6f;
    private BaseAdapter callTypeAdapter;
    private IntSelectionListener itemClickListener;
    private DismissListener dismissListener;
    /**
     * Set only by the one-argument constructor; a fragment recreated by the system uses the no-arg
     * constructor and gets false.
     */
    private boolean compactLayout = false;
    private TextView contactNameView;
    private View dividerView;
    private String contactName;
    private boolean contactNameVisible;

    /**
     * The views exist only after onCreateView, so earlier calls just keep the flag, which
     * onCreateView applies. The divider is shown or hidden together with the name.
     */
    private void updateNameVisibility(boolean visible) {
        if(contactNameView != null) {
            if (visible) {
                contactNameView.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
            } else {
                contactNameView.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is copied into the view only in onCreateView, so a later call does not change the
     * text already shown.
     */
    public void setContactName(String name) {
        contactName = name;
    }

    public void setContactNameVisible(boolean visible) {
        contactNameVisible = visible;
        updateNameVisibility(visible);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        if (compactLayout) {
            rootView = inflater.inflate(R.layout.bottom_sheet_sc_layout, container, false);
        } else {
            rootView = inflater.inflate(R.layout.bottom_sheet_layout, container, false);
        }
        contactNameView = rootView.findViewById(R.id.contact_name);
        dividerView = rootView.findViewById(R.id.divider_line);
        contactNameView.setText(contactName);
        updateNameVisibility(contactNameVisible);
        if (getArguments() != null) {
            // getBoolean returns false for a missing key, which keeps the 0.6 dim.
            boolean dimParam = getArguments().getBoolean("DimAmountMinValue");
            dimAmount = dimParam ? 0f : 0.6f;
        }
        ListView callTypeList = (ListView) rootView.findViewById(R.id.call_type_list);
        callTypeList.setAdapter(callTypeAdapter);
        callTypeList.setOnItemClickListener((parent, view, position, id) -> {
            // Dismisses before notifying, so the listener runs while the sheet is already closing.
            dismissAllowingStateLoss();
            if (itemClickListener != null) {
                itemClickListener.onIndexChanged(position);
            }
        });
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dismiss listener is called before super.onDismiss.
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window win = getDialog().getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.dimAmount = dimAmount;
        // dimAmount takes effect only with FLAG_DIM_BEHIND set; with 0 the window behind is not
        // darkened.
        winParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        win.setAttributes(winParams);
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (transaction != null) {
                transaction.add(this, tag);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Needed so the system can recreate the fragment.
     */
    public CallTypeBottomSheet() {

    }

    public CallTypeBottomSheet(boolean compactLayout) {
        this.compactLayout = compactLayout;
    }

    public void setAdapter(BaseAdapter callTypeAdapter) {
        this.callTypeAdapter = callTypeAdapter;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setItemClickListener(IntSelectionListener listener) {
        this.itemClickListener = listener;
    }

    public interface DismissListener {
        void onDismissed();
    }

}
