/*
 * Lists contacts as one row per phone number and, when a row is tapped, opens an SMS composer to
 * that number with an encrypted invite link. When the view is created, rows are built from the
 * favorite contacts on the app executor; typing in the search field runs a contact search on that
 * executor, and an empty field brings the favorites back. Both background paths store their rows
 * in contactItems, which the click handler indexes by position. The destroyed flag is cleared in
 * onCreateView and set in onDestroyView, so results that arrive after the view is gone are
 * dropped.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.adapter.InviteContactListAdapter;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.items.AddressItem;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.utils.AesCipher;

import java.util.ArrayList;
import java.util.List;

public class InviteContactsFragment extends BaseCallScreenFragment {

    /**
     * Used as the log tag when the SMS activity cannot be started.
     */
    private static final String TAG = InviteContactsFragment.class.getCanonicalName();

    private EditText searchEditText;
    private ListView listView;
    private InviteContactListAdapter adapter;
    private ImageView clearSearchButton;
    private List<AddressItem> contactItems;
    private FrameLayout progressLayout;
    /**
     * Read from the stickerPackIdKey setting in onCreateView and sent as the third field of the
     * encrypted invite payload.
     */
    private int sendType;
    /**
     * False from onCreateView until onDestroyView; background callbacks read it through
     * startTakePhoto before they touch any views.
     */
    private boolean destroyed;

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field itself rather than the callback's arguments, and each non-empty
            // change starts a separate background search.
            final String searchText = searchEditText.getText().toString();
            if (!(searchText.length() == 0)) {
                new AsyncTask<Void, Void, List<AddressItem>>() {

                    @Override
                    protected List<AddressItem> doInBackground(Void... params) {
                        // A null result makes the task return null, so onPostExecute keeps the
                        // list that is already shown.
                        List<ZangiContact> zangiContact = getContactManager().searchContacts(searchText, 0, false);
                        if (zangiContact != null) {
                            List<AddressItem> list = new ArrayList<>();
                            for (int i = 0; i < zangiContact.size(); i++) {

                                // Each match is looked up again by its ext id so that all of its
                                // stored numbers are listed, and each number becomes its own row
                                // under the same name. For example, a contact with two numbers
                                // yields two rows.
                                List<ContactNumber> contactNumbers = NotificationHelper.getInstance().getContactService().getContactByExtId(zangiContact.get(i).getExtId()).getNumbers();
                                for (int j = 0; j < contactNumbers.size(); j++) {
                                    AddressItem contactItem = new AddressItem();
                                    contactItem.setStreet(zangiContact.get(i).getName());
                                    contactItem.setCity(contactNumbers.get(j).getNumber());
                                    // The postal code holds the normalized number without the plus
                                    // sign, and it is this value that a tap passes to
                                    // sendInviteSms.
                                    contactItem.setPostalCode(PhoneUtils.toNumberWithoutPlus(contactNumbers.get(j).getNumber(),PhoneUtils.getArmenianZipCode(), false));
                                    list.add(contactItem);
                                }
                            }
                            // Replaced on the worker thread before the adapter is rebuilt on the
                            // main thread; the item click handler reads rows from here by
                            // position.
                            contactItems = list;
                            return list;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(List<AddressItem> addressItems) {
                        super.onPostExecute(addressItems);
                        if (addressItems == null) {
                            return;
                        }
                        // startTakePhoto returns the destroyed flag, so results that arrive after
                        // onDestroyView never reach the old ListView.
                        if (startTakePhoto()) {
                            return;
                        }
                        // Each result set gets a new adapter instead of updating the existing one.
                        adapter = new InviteContactListAdapter(getActivity(), addressItems);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                }.executeOnExecutor(MainApplication.Companion.getExecutor());
            } else {
                // An empty field, for example after the clear button is pressed, shows the
                // favorites list again.
                loadAllContacts();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Shows the progress overlay and builds rows from the favorite contacts off the main thread.
     * The overlay is hidden when the task finishes, even when the result is null or the view has
     * been destroyed.
     */
    private void loadAllContacts() {
        progressLayout.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, List<AddressItem>>() {

            @Override
            protected List<AddressItem> doInBackground(Void... params) {
                List<ZangiContact> zangiContact = NotificationHelper.getInstance().getContactService().getFavoriteContacts();
                if (zangiContact != null) {
                    List<AddressItem> list = new ArrayList<>();
                    for (int i = 0; i < zangiContact.size(); i++) {
                        // Uses the numbers already held by each favorite contact, unlike the
                        // search path, which looks each contact up again by ext id.
                        for (int j = 0; j < zangiContact.get(i).getNumbers().size(); j++) {
                            AddressItem contactItem = new AddressItem();
                            contactItem.setStreet(zangiContact.get(i).getName());
                            contactItem.setCity(zangiContact.get(i).getNumbers().get(j).getNumber());
                            contactItem.setPostalCode(PhoneUtils.toNumberWithoutPlus(zangiContact.get(i).getNumbers().get(j).getNumber(), PhoneUtils.getArmenianZipCode(), false));
                            list.add(contactItem);
                        }
                    }
                    contactItems = list;
                    return list;
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<AddressItem> addressItems) {
                super.onPostExecute(addressItems);
                progressLayout.setVisibility(View.GONE);
                if (addressItems == null) {
                    return;
                }
                if (startTakePhoto()) {
                    return;
                }
                adapter = new InviteContactListAdapter(getActivity(), addressItems);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    // true once the view has been destroyed
    public boolean startTakePhoto() {
        return destroyed;
    }

    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared so that tasks started for this new view are allowed to deliver their rows.
        setDestroyed(false);
        View view = inflater.inflate(R.layout.send_invite_contact_list, container, false);

        progressLayout = (FrameLayout)view.findViewById(R.id.progress_layout);
        listView = (ListView) view.findViewById(R.id.listview);
        searchEditText = (EditText) view.findViewById(R.id.contacts_search_et);
        clearSearchButton = (ImageView) view.findViewById(R.id.delete_search_key);
        searchEditText.addTextChangedListener(textWatcher);
        // Defaults to 0 when the setting is missing.
        sendType = getSettings().getInt(AppConstants.stickerPackIdKey, 0);
        loadAllContacts();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, final View v, final int position, long id) {
                // A row whose normalized number is null shows an invalid-number toast instead of
                // opening the SMS app.
                if (contactItems.get(position).getPostalCode() != null) {
                    sendInviteSms(contactItems.get(position).getPostalCode(), sendType);
                } else {
                    showToastResAlt(R.string.invalid_number);
                }
            }
        });
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the text to empty fires the watcher, which reloads the favorites.
                searchEditText.setText("");
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Any task that finishes after this point sees the flag and skips its view updates.
        setDestroyed(true);
        super.onDestroyView();
    }

    /**
     * Joins display name, number and send type with commas, encrypts the result, and places the
     * token in the link application_link/i/<token> after the invite text. For example, name Ann,
     * number 15550100 and type 7 give the plaintext "Ann,15550100,7".
     */
    protected void sendInviteSms(String phoneNumber, int sendType) {
        final String receiverPhoneNumber = phoneNumber;
        final String phonedisplayName = PhoneUtils.getDefaultDisplayName();
        String stringForEncrpit = phonedisplayName + "," + phoneNumber + "," + sendType;

        AesCipher.setKey("YOUR_16_BYTE_KEY");
        // The ciphertext is read back with getLastEncrypted, so these calls must stay in this
        // order with no other encrypt call in between.
        AesCipher.encrypt(stringForEncrpit);

        // make the Base64 token safe for use in a URL
        String encryptedToB64 = AesCipher.getLastEncrypted().replace("+", "-").replace("/", "_");

        String messageText = getActivity().getString(R.string.application_link) + "/" + "i" + "/" + encryptedToB64;

        // The final message is the invite text, a space, then the link.
        messageText = String.format(getResources().getString(R.string.sticker_invite_message_text)) + " " + messageText;

        String logString = "ENCRIPT STRING  === " + encryptedToB64;
        Logger.info("SEND GIFT FRAGMENT", logString);

        Intent sendIntent;
        // On API 19 and above, an smsto: URI is sent with the body extra and pinned to the default
        // SMS app when there is one. Older versions use the generic mms-sms view intent with an
        // address extra.
        if (Build.VERSION.SDK_INT >= 19) {
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(getActivity());
            sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(receiverPhoneNumber)));
            sendIntent.putExtra("sms_body", messageText);
            if (defaultSmsPackage != null) {
                sendIntent.setPackage(defaultSmsPackage);
            }
        } else {
            sendIntent = new Intent(android.content.Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address", receiverPhoneNumber);
            sendIntent.putExtra("sms_body", messageText);
        }

        try {
            // If no activity can handle the intent, the exception is logged and nothing else
            // happens.
            startActivity(sendIntent);
        } catch (Exception e) {
            Logger.info(TAG, e.getMessage(), e);
        }
    }

}
