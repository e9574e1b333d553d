/*
 * Lets the user join or leave a virtual network: the screen switches between a join form (id
 * field, description, learn-more link) and a joined view (title, leave row), depending on whether
 * the shared current-network LiveData holds a value. A network id comes either from the edit text,
 * confirmed through the menu's done item or the keyboard action, or from an "id" extra on the host
 * activity's intent, which is looked up first and then confirmed in a dialog. Join and leave
 * requests are sent only while the signalling service reports a connection. Results arrive in
 * ResultCallback.handleResult, which hides the progress overlay, updates the LiveData and stored
 * network, and swaps the visible views. Because the LiveData is observed, each setValue also
 * re-runs updateNetworkView.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.interfaces.ResultCallback;
import com.zalrebex.zangi.core.model.http.LeaveVirtualNetwork;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.core.services.impl.ServiceError;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.CallNameHolder;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.utils.DialogUtils;

/**
 * View fields are assigned in onCreateView, and every helper that toggles visibility assumes that
 * has already run.
 */
public class VirtualNetworkFragment extends BaseCallScreenFragment {

    private final String TAG = VirtualNetworkFragment.class.getCanonicalName();

    private TextView titleView, learnMoreView, descriptionView;
    private TextView networkIdDescriptionView;
    private TextView leaveLayout;
    private LinearLayout joinedLayout;
    private EditText networkIdEditText;
    private TextView publicIdView;
    private View progressLayout, underLineView, underLineView1;
    /**
     * Shared holder from CallNameHolder, so a network set or cleared elsewhere reaches this screen
     * through the observer, and this screen's setValue calls reach other observers too; a null
     * value means no network is joined.
     */
    private androidx.lifecycle.MutableLiveData<VirtualNetwork> networkLiveData = CallNameHolder.getCurrentNetwork();
    /**
     * Assigned in onCreateOptionsMenu; the text watcher returns early while it is still null, but
     * the request callbacks use it directly.
     */
    private MenuItem joinMenuItem;
    /**
     * Set from the intent's "id" extra; joinConfirmListener joins this id, not the text in the
     * edit field.
     */
    private String networkId;

    /**
     * Shows the join form and hides the joined layout, the leave row and both underlines; used
     * whenever no network is current.
     */
    private void startTakePhoto() {
        joinedLayout.setVisibility(View.GONE);
        leaveLayout.setVisibility(View.GONE);
        underLineView.setVisibility(View.GONE);
        underLineView1.setVisibility(View.GONE);
        descriptionView.setVisibility(View.VISIBLE);
        learnMoreView.setVisibility(View.VISIBLE);
        publicIdView.setVisibility(View.VISIBLE);
        networkIdDescriptionView.setVisibility(View.VISIBLE);
        networkIdEditText.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the joined layout and leave row, hides the join form, and titles the view with the
     * current network's label, or an empty string when the LiveData holds null.
     */
    private void startRecordVideo() {
        joinedLayout.setVisibility(View.VISIBLE);
        leaveLayout.setVisibility(View.VISIBLE);
        underLineView.setVisibility(View.VISIBLE);
        underLineView1.setVisibility(View.VISIBLE);

        String label = "";
        if (networkLiveData.getValue() != null) {
            label = networkLiveData.getValue().getLabel();
        }
        titleView.setText(label);
        descriptionView.setVisibility(View.GONE);
        learnMoreView.setVisibility(View.GONE);
        publicIdView.setVisibility(View.GONE);
        networkIdDescriptionView.setVisibility(View.GONE);
        networkIdEditText.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.network_fragment_menu, menu);
        joinMenuItem = menu.findItem(R.id.done_button);
        // Stays disabled until the text watcher sees an id of acceptable length.
        joinMenuItem.setEnabled(false);
        // Shown only when no network is joined; a joined user leaves through the leave row
        // instead.
        if (networkLiveData.getValue() == null) {
            joinMenuItem.setVisible(true);
        } else {
            joinMenuItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.virtual_network_fragment, container, false);
        // Without this the fragment's onCreateOptionsMenu is not called and the join item never
        // exists.
        setHasOptionsMenu(true);
        progressLayout = parentView.findViewById(R.id.progress_layout);
        joinedLayout = parentView.findViewById(R.id.virtual_network_joined_layout);
        leaveLayout = parentView.findViewById(R.id.leave_virtual_network_layout);
        underLineView = parentView.findViewById(R.id.under_line);
        underLineView1 = parentView.findViewById(R.id.under_line1);
        titleView = parentView.findViewById(R.id.virtual_network_title);
        descriptionView = parentView.findViewById(R.id.virtual_network_description);
        publicIdView = parentView.findViewById(R.id.public_network_id);
        networkIdDescriptionView = parentView.findViewById(R.id.network_id_description);
        networkIdEditText = parentView.findViewById(R.id.network_edit_text);
        learnMoreView = parentView.findViewById(R.id.virtual_network_link);
        // The movement method is what makes the link inside the HTML string respond to taps.
        learnMoreView.setMovementMethod(LinkMovementMethod.getInstance());
        learnMoreView.setText(Html.fromHtml(getString(R.string.virtual_network_learn_more_link)));
        // The observer is tied to the fragment's lifecycle; the direct call below draws the
        // current state right away instead of waiting for the observer to become active.
        networkLiveData.observe(VirtualNetworkFragment.this, network -> updateNetworkView(network));
        updateNetworkView(networkLiveData.getValue());
        leaveLayout.setOnClickListener(leaveClickListener);
        return parentView;
    }

    /**
     * Dismiss-only listener used as the cancel button of the join confirmation dialog.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface di, int id) {
            di.dismiss();
        }
    };

    /**
     * Runs when the user confirms the dialog from loadNetworkFromArguments, joining the id read
     * from the intent.
     */
    private DialogInterface.OnClickListener joinConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface di, int id) {
            joinNetwork(networkId);
        }
    };

    private View.OnClickListener leaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // A context is needed to build the dialog, so a detached fragment ignores the click.
            if (getContext() == null) {
                return;
            }
            String label = "";
            if (networkLiveData.getValue() != null) {
                label = networkLiveData.getValue().getLabel();
            }
            // The label is inserted into the confirmation text with String.format; the cancel
            // handler does nothing, and confirm passes the clicked row to leaveNetwork so it can
            // be hidden once the leave is handled.
            DialogUtils.showTextTwoButtonDialog(getContext(), R.string.leave_network,
                    String.format(getContext().getString(R.string.leave_network_description), label),
                    R.string.confirm, R.string.cancel, (dialog, which) -> {
                        leaveNetwork(view);
                    }, (dialog, which) -> {

                    }, false);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.done_button) {
            // Disabled at once so the item cannot be tapped again while the request runs; the
            // not-connected paths of joinNetwork enable it again.
            joinMenuItem.setEnabled(false);
            hideKeyboard(networkIdEditText);
            // No length check here, because the item is only enabled by the text watcher for ids
            // within the allowed range.
            joinNetwork(networkIdEditText.getText().toString());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Extras are read from the host activity's intent rather than from fragment arguments.
        if (getActivity() != null) {
            Intent intent = getActivity().getIntent();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                loadNetworkFromArguments(bundle);
            }
            networkIdEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (joinMenuItem == null) {
                        return;
                    }
                    // Joining is only allowed for ids of 6 to 10 characters
                    if (networkIdEditText.getText().toString().length() > 5 && networkIdEditText.getText().toString().length() < 11) {
                        joinMenuItem.setEnabled(true);
                    } else {
                        joinMenuItem.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            networkIdEditText.setOnEditorActionListener((textView, actionId, event) -> {
                // Accepts either an Enter key event or the IME done action; for example, an
                // 8-character id is joined, while a 4-character id shows the id-format dialog
                // instead.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (networkIdEditText.getText().toString().length() > 5 && networkIdEditText.getText().toString().length() < 11) {
                        hideKeyboard(networkIdEditText);
                        joinNetwork(networkIdEditText.getText().toString());
                    } else {
                        DialogUtils.showMessageResDialog(getContext(), R.string.network_error_alert_title, R.string.description_public_network_id, true);
                    }
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs.
                return false;
            });
        }
    }

    /**
     * Shows the progress overlay, then sends a join request for the given id when signalling is
     * connected; otherwise it hides the overlay, enables the join item again and shows a
     * not-connected dialog. The parameter is the network id, whether typed or loaded from the
     * intent.
     */
    private void joinNetwork(final String news) {
        progressLayout.setVisibility(View.VISIBLE);
        if (NotificationHelper.getInstance().getSignallingService().isConnected()) {
            BaseCallScreenFragment.getSociosService().requestJoinVirtualNetwork(news, new ResultCallback() {
                @Override
                public Object getResult() {
                    return null;
                }

                @Override
                public Object handleResult(ServiceResult<?> serviceResult) {
                    // Runs for every response, so the overlay is hidden before any branch is
                    // chosen.
                    progressLayout.setVisibility(View.GONE);
                    if (serviceResult != null) {
                        if (serviceResult.isOk()) {
                            // Setting the shared LiveData also fires updateNetworkView through the
                            // observer; a null body leads to the message branch below.
                            networkLiveData.setValue((VirtualNetwork) serviceResult.getBody());
                            if (networkLiveData.getValue() != null) {
                                // Stores the joined network and passes its id and call name to the
                                // transport service.
                                ZangiEngine.getInstance().getTransportService().saveVirtualNetwork(networkLiveData.getValue());
                                ZangiEngine.getInstance().getTransportService().updateNetwork(networkLiveData.getValue().getNetworkId(), networkLiveData.getValue().getCallName());
                                // Resources come from the application context, so building the
                                // toast text does not need the fragment to be attached.
                                String text = String.format(MainApplication.Companion.getMainContext().getResources().getString(R.string.settings_referral_success_alert_text), networkLiveData.getValue().getLabel());
                                showToast(text);
                                startRecordVideo();
                                joinMenuItem.setVisible(false);
                            } else if (!TextUtils.isEmpty(serviceResult.getMessage())) {
                                Logger.info("joinVirtualNetwork", " " + serviceResult.getMessage());
                                ServiceError exception;
                                try {
                                    // valueOf throws IllegalArgumentException for a message that
                                    // matches no constant, for example an unexpected server
                                    // string, and that case falls back to UNKNOWN.
                                    exception = ServiceError.valueOf(serviceResult.getMessage());
                                } catch (IllegalArgumentException e) {
                                    exception = ServiceError.valueOf("UNKNOWN");
                                }
                                // Any constant not listed in these cases shows no dialog at all.
                                switch (exception) {
                                    case INVALID_NETWORK:
                                    case NETWORK_BLOCKED:
                                        DialogUtils.showMessageResDialog(getContext(), R.string.network_error_alert_title, R.string.network_error_alert_text, true);
                                        break;

                                    case INVALID_USER:
                                    case BILLING_SERVICE_ERROR:
                                    case VALIDATION_ERROR:
                                    case SERVER_ERROR:
                                    case NOT_JOINED:
                                    case UNKNOWN:
                                        int i = R.string.network_unable_join_alert_text;
                                        DialogUtils.showMessageResDialog(getContext(), R.string.network_unable_join_alert_title, i, true);
                                        break;
                                }
                            }
                            // Clears the typed id after every ok response, whether or not a
                            // network body came back.
                            networkIdEditText.setText("", TextView.BufferType.EDITABLE);
                        }
                    } else {
                        // A null result is handled like a missing connection: the join item is
                        // enabled again and a not-connected dialog is shown.
                        progressLayout.setVisibility(View.GONE);
                        joinMenuItem.setEnabled(true);
                        DialogUtils.showMessageDialog(getContext(), R.string.not_connected, true);
                    }
                    return null;
                }
            });
        } else {
            progressLayout.setVisibility(View.GONE);
            joinMenuItem.setEnabled(true);
            DialogUtils.showMessageDialog(getContext(), R.string.not_connected, true);
        }
    }

    /**
     * Sends a leave request for the current network's id; on a confirmed leave, or on any error
     * message, it clears the stored networks and the shared LiveData and shows the join form
     * again. Returns without a request when no network or no id is current; refView is the leave
     * row that was clicked.
     */
    private void leaveNetwork(final View refView) {
        if (NotificationHelper.getInstance().getSignallingService().isConnected()) {
            if (networkLiveData.getValue() == null || networkLiveData.getValue().getNetworkId() == null) {
                return;
            }
            progressLayout.setVisibility(View.VISIBLE);
            BaseCallScreenFragment.getSociosService().leaveVirtualNetwork(networkLiveData.getValue().getNetworkId(), new ResultCallback() {
                @Override
                public Object getResult() {
                    return null;
                }

                @Override
                public Object handleResult(ServiceResult<?> serviceResult) {
                    progressLayout.setVisibility(View.GONE);
                    // Default description text, kept when an error message matches none of the
                    // known codes.
                    int name = R.string.virtual_network_text;
                    if (serviceResult != null && serviceResult.isOk()) {
                        LeaveVirtualNetwork virtualNetwork = null;
                        // Without a body, a "LEAVED" message also means the network was left
                        if (serviceResult.getBody() == null) {
                            if ("LEAVED".equals(serviceResult.getMessage())) {
                                virtualNetwork = new LeaveVirtualNetwork();
                                virtualNetwork.setLeave(true);
                            }
                        } else {
                            virtualNetwork = (LeaveVirtualNetwork) serviceResult.getBody();
                        }
                        // getLeave is compared with null before use, so a body without a leave
                        // flag counts as not left and changes nothing.
                        if (virtualNetwork != null && virtualNetwork.getLeave() != null && virtualNetwork.getLeave()) {
                            ZangiEngine.getInstance().getTransportService().clearVirtualNetworks();
                            // Setting null on the shared LiveData fires the observer, which also
                            // calls updateNetworkView with null.
                            CallNameHolder.getCurrentNetwork().setValue(null);
                            joinMenuItem.setVisible(true);
                            startTakePhoto();
                            refView.setVisibility(View.GONE);
                            descriptionView.setText(name);
                            showInfoMessage(R.string.settings_referral_success_alert_title);
                        }
                    } else if (serviceResult != null && !serviceResult.isOk() && serviceResult.getMessage() != null) {
                        int text = name;
                        int result;
                        // Maps the message to a small code; for example "NOT_JOINED" gives 1,
                        // which selects the error title text, while an unlisted message gives -1
                        // and keeps the default text.
                        switch (serviceResult.getMessage()) {
                            case "INVALID_NETWORK":
                                result = 0;
                                break;
                            case "NOT_JOINED":
                                result = 1;
                                break;
                            case "VALIDATION_ERROR":
                                result = 2;
                                break;
                            case "BILLING_SERVICE_ERROR":
                                result = 3;
                                break;
                            case "SERVER_ERROR":
                                result = 4;
                                break;
                            case "INVALID_USER":
                                result = 5;
                                break;
                            default:
                                result = -1;
                                break;
                        }
                        switch (result) {
                            case 0:
                            case 1:
                                text = R.string.virtual_network_error_title;
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                text = R.string.network_unable_join_alert_title;
                                break;
                        }
                        ZangiEngine.getInstance().getTransportService().clearVirtualNetworks();
                        CallNameHolder.getCurrentNetwork().setValue(null);
                        joinMenuItem.setVisible(true);
                        startTakePhoto();
                        refView.setVisibility(View.GONE);
                        descriptionView.setText(text);
                    } else {
                        // Reached for a null result or a non-ok result without a message; in this
                        // case the current network is kept.
                        DialogUtils.showMessageResDialog(getContext(), R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                    }
                    return null;
                }
            });
        } else {
            // No request is sent without a signalling connection; the user only gets an info
            // message.
            progressLayout.setVisibility(View.GONE);
            showInfoMessage(R.string.settings_referral_nointernet_alert_text);
        }
    }

    /**
     * Looks up the network for the intent's id and, if it is found, asks the user to confirm
     * joining it by label; confirming calls joinNetwork with networkId. A missing or empty id does
     * nothing.
     */
    private void loadNetworkFromArguments(Bundle bundle) {
        networkId = bundle.getString("id");
        if (!TextUtils.isEmpty(networkId)) {
            progressLayout.setVisibility(View.VISIBLE);
            BaseCallScreenFragment.getSociosService().requestGetVirtualNetwork(networkId, new ResultCallback() {
                @Override
                public Object getResult() {
                    // For ok responses the overlay is hidden only here; handleResult hides it only
                    // when the result is null.
                    progressLayout.setVisibility(View.GONE);
                    return null;
                }

                @Override
                public Object handleResult(ServiceResult<?> serviceResult) {
                    if (serviceResult != null) {
                        if (serviceResult.isOk()) {
                            VirtualNetwork virtualNetwork = (VirtualNetwork) serviceResult.getBody();
                            Context c = getContext();
                            // Stops if the fragment detached before the lookup returned, since
                            // both dialogs below need a context.
                            if (c == null) {
                                return null;
                            }
                            if (virtualNetwork != null) {
                                DialogUtils.showTextTwoButtonDialog(c, R.string.join_networ,
                                        String.format(c.getResources().getString(R.string.settings_virtual_network_confirmation_text), virtualNetwork.getLabel()),
                                        R.string.confirm, R.string.cancel, joinConfirmListener, cancelListener, true);
                            } else {
                                // An ok response without a network body is reported with the same
                                // error dialog as a failed lookup.
                                DialogUtils.showMessageResDialog(c, R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                            }
                        } else {
                            DialogUtils.showMessageResDialog(getContext(), R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                        }
                    } else {
                        progressLayout.setVisibility(View.GONE);
                        // A null result is reported as no connection rather than as a lookup
                        // error.
                        DialogUtils.showMessageDialog(getContext(), R.string.not_connected, true);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Picks the view state from the network: non-null shows the joined view titled with its label,
     * null shows the join form with the default description. Called once from onCreateView and
     * again by the LiveData observer on each change.
     */
    private void updateNetworkView(VirtualNetwork serviceResult) {
        if (serviceResult != null) {
            startRecordVideo();
            titleView.setText(serviceResult.getLabel());
        } else {
            startTakePhoto();
            descriptionView.setText(R.string.virtual_network_text);
        }
    }
}
