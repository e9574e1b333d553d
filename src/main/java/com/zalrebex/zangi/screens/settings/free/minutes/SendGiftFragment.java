/*
 * Lets the user pick a contact and send them a gift invite by SMS. onCreateView wires a search
 * field to a live contact search and embeds a ContactsListFragment as a child. onResume loads the
 * contacts and attaches the item click listener to the child's list. Tapping a contact sends at
 * once, or first asks which number through a dialog when there are several. sendGiftSms encrypts
 * the display name and the chosen E.164 number, makes the cipher text URL-friendly, builds an
 * invite link and opens the SMS app addressed to the plain number.
 */
package com.zalrebex.zangi.screens.settings.free.minutes;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.adapter.AledtDialogAdapter;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.extended.EditTextBack;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.BaseCallScreenFragment.ScreenId;
import com.zalrebex.zangi.screens.contacts.ContactsListFragment;
import com.zalrebex.zangi.utils.AesCipher;
import com.zalrebex.zangi.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class SendGiftFragment extends BaseCallScreenFragment {

    private static final String TAG = SendGiftFragment.class.getCanonicalName();
    private ContactsListFragment contactsFragment;
    private RelativeLayout contactListHolder;
    /**
     * Static, so it is shared by every instance; the watcher and the clear listener both read this
     * field, so the most recently created view's field is the one used.
     */
    private static EditTextBack searchField;
    private RelativeLayout deleteSearchKeyLayout;
    /**
     * Latest search results; reset to an empty list in onCreateView and replaced on each text
     * change.
     */
    private List<ZangiContact> contacts;


    public SendGiftFragment (){
        setPendingNumber(TAG);
        setCurrentScreen(ScreenId.USER_PROMOTIONS);

    }

    /**
     * Looks up the tapped contact through the child fragment's adapter, so position must index
     * that adapter's current list.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            final ZangiContact item = (ZangiContact) contactsFragment.adapter.getItem(position);
            final List<ContactNumber> numbers = item.getNumbers();
            // More than one number opens a chooser; otherwise the first number is used, so the
            // contact is expected to have at least one.
            if (numbers.size() > 1) {
                AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
                builder.setTitle(R.string.send_message);
                builder.setAdapter(new AledtDialogAdapter(getActivity(), item, AledtDialogAdapter.ContactSelectionMode.ALL), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int index) {
                        // The dialog index is applied to getNumbers(), relying on the adapter
                        // listing the numbers in that same order.
                        sendGiftSms(numbers.get(index).getNumber(), numbers.get(index).getE164Number());
                    }

                });
                final AlertDialog dialog = builder.create();
                dialog.show();
                // The width is set after show(), once the dialog window exists.
                dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                DialogUtils.setCurrentDialog(dialog);
            } else {
                sendGiftSms(numbers.get(0).getNumber(), numbers.get(0).getE164Number() );
            }

        }
    };

    /**
     * Callers pass the plain number as to, which becomes the SMS address, and the E.164 number as
     * from, which goes into the payload as displayName,number.
     */
    protected void sendGiftSms(String to, String from) {
        String displayName = PhoneUtils.getDefaultDisplayName();
        String phone = from;
        String sms = (displayName + "," + phone);
        AesCipher.setKey("YOUR_AES_KEY_16B");
        String result = sms;
        // The return value is ignored and the output is read back through getLastEncrypted, so
        // setKey, encrypt and that read must stay in this order.
        AesCipher.encrypt(result);
        // Swaps + for - and / for _ so the token can sit in a URL path; for example, a/b+c becomes
        // a_b-c.
        String lastResult = AesCipher.getLastEncrypted().replace("+", "-").replace("/", "_");
        // Invite link: the application_link string, then /i/, then the token.
        String str = getActivity().getString(R.string.application_link) + "/i/" + lastResult;
        String str2 = "SEND GIFT FRAGMENT";
        Logger.info(str2, "ENCRIPT STRING  === " + lastResult);

        Intent smsIntent;
        // On API 19 and up, an ACTION_SENDTO smsto: URI with the encoded address is used, pinned
        // to the default SMS package when one is reported.
        if (Build.VERSION.SDK_INT >= 19) {
            String defaultApplication = Telephony.Sms.getDefaultSmsPackage(getActivity());
            smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(to)));
            if (defaultApplication != null) {
                smsIntent.setPackage(defaultApplication);
            }
        }
        else {
            // Older devices get an ACTION_VIEW intent with the mms-sms type and the number in the
            // address extra.
            smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("address", to);
        }
        // Any failure to start the SMS activity, including having no handler, is only logged.
        try {
            startActivity(smsIntent);
        } catch(Exception ex) {
            Logger.info(TAG, ex.getMessage(), ex);
        }

    }

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Reads the whole field instead of the callback's sequence and reruns the search on
            // every change; the list is updated only when results are non-null.
            String text = searchField.getText().toString();
            contacts = getContactManager().searchContacts(text, 2, false);
            if (contacts != null && text != null) {
                contactsFragment.updateContacts(contacts, text);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private View.OnClickListener clearSearchListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Setting the text fires onTextChanged, so the list is refreshed through the watcher
            // before the keyboard is hidden.
            searchField.setText("");
            hideKeyboard(searchField);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.send_gift_fragment, container, false);
        contactListHolder = (RelativeLayout) rootView.findViewById(R.id.contact_list_holder);
        searchField = (EditTextBack) rootView.findViewById(R.id.contacts_search_et);
        searchField.addTextChangedListener(searchWatcher);
        deleteSearchKeyLayout = (RelativeLayout) rootView.findViewById(R.id.delete_search_key_layout);
        deleteSearchKeyLayout.setOnClickListener(clearSearchListener);
        contacts = new ArrayList<>();
        // The child fragment manager ties the list's lifecycle to this fragment.
        // commitAllowingStateLoss lets the transaction run even after state is saved, at the cost
        // of losing it on restore.
        contactsFragment = new ContactsListFragment();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(contactListHolder.getId(), contactsFragment);
        transaction.commitAllowingStateLoss();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume: it reloads the contacts and reattaches the click listener to the
        // child's list.
        contactsFragment.loadContacts();
        // getListView() is used before the null check that follows, so a null view fails
        // here first.
        contactsFragment.getListView().invalidate();
        if(contactsFragment.getListView() != null) {
            contactsFragment.getListView().setOnItemClickListener(itemClickListener);
        }
    }
}
