/*
 * Shows the user's roaming numbers fetched from the server and offers, for each one, to toggle its
 * activation, edit it or delete it. The roamingNumbers list is shared with the adapter. It is
 * cleared on pause and before leaving the screen, and onResume reloads it whenever it is empty.
 * Editing passes the entry to EditRoamingFragment through settings keys. Activation changes and
 * deletion of the active entry update the stored active number.
 */
package com.zalrebex.zangi.screens.roaming;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.RoamingNumberAdapter;
import com.zalrebex.zangi.core.cache.country.Country;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.utils.DialogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

public class RoamingListFragment extends BaseCallScreenFragment implements RoamingNumberAdapter.OnItemClickListener {
    private static final String logTag = RoamingListFragment.class.getCanonicalName();
    private RoamingNumberAdapter roamingAdapter;
    /**
     * Backing list for the adapter, created in onCreateView. Loads append to it, so it must be
     * empty before each load or entries would appear twice.
     */
    private ArrayList<ZangiRoamingNumber> roamingNumbers;
    /**
     * The most recent load. onPause cancels it with interruption, which also stops its
     * onPostExecute.
     */
    private android.os.AsyncTask loadTask;
    ProgressBar progressBar;

    public RoamingListFragment() {
        setPendingNumber(logTag);
        setCurrentScreen(ScreenId.ROAMING);
    }

    /**
     * Shows the progress bar, fetches the set of numbers in the background, appends them and
     * refreshes the adapter. A null result, meaning the request threw, opens the home screen and
     * shows an error toast.
     */
    private void loadRoamingNumbers() {
        loadTask = new AsyncTask<Void, Void, ServiceResult<Set<ZangiRoamingNumber>>>() {
            @Override
            protected ServiceResult<Set<ZangiRoamingNumber>> doInBackground(Void... params) {
                ServiceResult<Set<ZangiRoamingNumber>> result = null;
                try {
                    result = HttpRequestService.getInstance().getRoamingListIso(false);
                } catch (IOException e) {
                    Logger.error(logTag, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(ServiceResult<Set<ZangiRoamingNumber>> result) {
                super.onPostExecute(result);
                if (result != null) {
                    Set<ZangiRoamingNumber> body = result.getBody();
                    if (body != null) {
                        // The item order follows the set's iteration order.
                        roamingNumbers.addAll(body);
                        refreshAdapter();
                        progressBar.setVisibility(View.GONE);
                    }
                } else {
                    getNavigationManager().openScreen(HomeActivity.class);
                    showToastResAlt(R.string.error_roaming);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getBackgroundExecutor());
    }

    private void refreshAdapter() {
        roamingAdapter.setItems(roamingNumbers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_my_roamings, container, false);
        RecyclerView roamingListView = (RecyclerView) view.findViewById(R.id.roaming_recycler_list);
        RelativeLayout newNumberView = (RelativeLayout) view.findViewById(R.id.new_number_layout);
        roamingNumbers = new ArrayList<>();
        FragmentActivity context = getActivity();
        if (context == null) {
            return view;
        }
        roamingAdapter = new RoamingNumberAdapter(context);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        roamingAdapter.setClickListener(this);
        roamingListView.setLayoutManager(manager);
        roamingListView.setAdapter(roamingAdapter);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Clearing here leaves the list empty, so onResume loads it again when the user returns
        // from the add screen.
        newNumberView.setOnClickListener(view1 -> {
            getNavigationManager().openScreen(AddRoamingFragment.class);
            roamingNumbers.clear();
            refreshAdapter();
        });
        return view;
    }

    @Override
    public void onPause() {
        // The list is emptied on pause, so onResume always reloads fresh data.
        roamingNumbers.clear();
        loadTask.cancel(true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when the list is empty. Since onPause clears it, a load runs on each resume
        // after a pause.
        if (roamingNumbers.size() == 0) {
            loadRoamingNumbers();
        }
    }

    // An empty country name deactivates roaming; otherwise the given number becomes the active one
    private void updateRoamingActivation(final String countryName, final String number) {
        // The caller has already cleared the list. On success the stored active number is updated
        // and the list is reloaded; on failure a toast is shown and the list screen is opened
        // again.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean res = null;
                try {
                    ServiceResult<String> result = HttpRequestService.getInstance().setRoamingActiveIso(countryName,false);
                    if (result != null) {
                        res = result.isOk();
                    }
                } catch (IOException e) {
                    Logger.error(logTag, e.getMessage(), e);
                }
                return res;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result != null) {
                    if (result) {
                        // A non-empty ISO counts as an activation. The empty
                        // string used for deactivation stores an empty active number.
                        String activeNumber = countryName.length() > 0 ? number : "";
                        BaseCallScreenFragment.getSettings().putString("ACTIV_ROAMING_NUMBER", activeNumber);
                        loadRoamingNumbers();
                    } else {
                        showToastResAlt(R.string.unable_to_make_changes_roaming);
                        getNavigationManager().openScreen(RoamingListFragment.class);
                    }
                } else {
                    showToastResAlt(R.string.unable_to_make_changes_roaming);
                    getNavigationManager().openScreen(RoamingListFragment.class);
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getBackgroundExecutor());
    }

    @Override
    public void onItemClick(int position) {
        // The menu positions are fixed: 0 toggles activation, 1 edits and 2 deletes. The handler
        // below depends on these indices.
        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setTitle(R.string.title_roaming);
        final ZangiRoamingNumber r = (ZangiRoamingNumber) roamingAdapter.getItem(position);
        // Only the label of item 0 depends on whether the entry is active.
        CharSequence[] setItem = (r.getActive()) ? new CharSequence[]{getText(R.string.deactivate_roaming), getText(R.string.edit), getText(R.string.delete)} : new CharSequence[]{getText(R.string.activate_roaming), getText(R.string.edit), getText(R.string.delete)};
        builder.setItems(setItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // The list is cleared before the request, so the adapter shows an empty list
                    // until the reload after success fills it again.
                    roamingNumbers.clear();
                    if (r.getActive()) {
                        // An empty ISO asks the server to deactivate roaming.
                        updateRoamingActivation("", r.getRoamingNumber());
                        refreshAdapter();
                    } else {
                        updateRoamingActivation(r.getCountryName(), r.getRoamingNumber());
                        refreshAdapter();
                    }
                }
                // Edit: the entry is split and saved to settings for the edit screen. For example,
                // ISO country code 374 and stored number "37412345678" give the user part
                // "12345678".
                if (which == 1) {
                    final String countryName = r.getCountryName();
                    final Country country = MainApplication.Companion.getItemRepository().getItem(countryName);
                    String roamingNumber = r.getRoamingNumber();
                    final Boolean active = r.getActive();
                    // The stored number starts with the country code; keep only the part after it
                    String userId = roamingNumber.substring(("" + country.getCode()).length(), roamingNumber.length());
                    getSettings().putString("putCountry", countryName, true);
                    getSettings().putString("putNumber", userId, true);
                    getSettings().putString("putZipCode", "" + country.getCode(), true);
                    BaseCallScreenFragment.getSettings().putBoolean("isActive", active);
                    getNavigationManager().openScreen(EditRoamingFragment.class);
                    roamingNumbers.clear();
                    refreshAdapter();
                }
                if (which == 2) {
                    // Delete is keyed by the country ISO, and the request runs in the background.
                    // If the deleted entry was active, the stored active number is cleared. On
                    // success the item is removed locally, without a reload.
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            String countryName = r.getCountryName();
                            ServiceResult<String> result = HttpRequestService.getInstance().deleteRoamingNumberIso(countryName,false);
                            if (result != null && result.isOk()) {
                                if (r.getActive()) {
                                    BaseCallScreenFragment.getSettings().putString("ACTIV_ROAMING_NUMBER", "");
                                }
                                return true;
                            }
                            return false;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            if (result) {
                                roamingNumbers.remove(r);
                                refreshAdapter();
                            } else {
                                showToastResAlt(R.string.unable_to_make_changes_roaming);
                            }
                        }
                    }.executeOnExecutor(MainApplication.Companion.getBackgroundExecutor());
                }
            }
        });
        AlertDialog alert = builder.create();
        // Tapping outside the dialog closes it without doing anything.
        alert.setCanceledOnTouchOutside(true);
        alert.show();
        alert.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
