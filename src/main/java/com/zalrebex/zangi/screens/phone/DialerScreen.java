/*
 * Runs the phone dialer tab. A keypad fills a number field, and each text change resizes the
 * digits to fit, looks up a caller name on a background thread and filters a contact list shown
 * under the keypad. Pressing call does one of two things: numbers that PhoneUtils.isShortNumber
 * accepts are dialed directly, and any other number opens a bottom sheet of actions for the number
 * held in pendingNumber2. An asynchronous status check fills numberType, and handleNumberState
 * turns that status into toasts that stop an action. A message tap made before the check answers
 * is remembered in checkPending and finished by the check's callback. The last called number is
 * kept in settings and restored when call is pressed on an empty field, or when the
 * FROM_CALL_ACTIVITY flag is set.
 */
package com.zalrebex.zangi.screens.phone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.BottomSheetAdapter;
import com.zalrebex.zangi.adapter.KeyPadAdapter;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.utils.CallNameHolder;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.UserProfileHelper;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.calls.CallUtils;
import com.zalrebex.zangi.managers.LayoutDirectionManager;
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet;
import com.zalrebex.zangi.screens.utils.ContactDescription;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.utils.ViewClickUtils;
import com.zalrebex.zangi.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Implements KeyPadAdapter.KeyPadClickListener so that taps on rows of the filtered contact list
 * arrive in onItemClick with their position in filteredItems.
 */
public class DialerScreen extends BaseCallScreenFragment implements KeyPadAdapter.KeyPadClickListener {

    private EditText numberField;
    /**
     * Holds the text last read from the field, or the number chosen by startTakePhoto. The
     * background thread in handleNumberState also rewrites it, so its value depends on which of
     * these ran last.
     */
    private String currentNumber;
    private final String tag = DialerScreen.class.getCanonicalName();
    private FrameLayout addButton;
    private View callButton;
    private View checkProgressView;
    private FrameLayout deleteLayout;
    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    /**
     * Set by searchContactName's worker thread when the typed number matches a contact whose
     * isZangi is true. checkNumberType then answers ZANGI at once without a lookup. Reset to false
     * at the start of every search.
     */
    private boolean numberIsZangi = false;

    /**
     * True once the message action was chosen. The status callback in showNumberOptions reads it
     * to start the chat that messageNumber deferred while numberType was still null.
     */
    private boolean checkPending;
    /**
     * Result of the status check for pendingNumber2. Null means the check has not answered yet,
     * which handleNumberState treats as nothing to report.
     */
    private PhoneUtils.ZangiStatus numberType;
    /**
     * Number whose action sheet is open. Every bottom sheet action reads its number from here
     * rather than from the field.
     */
    private String pendingNumber2;
    private CallTypeBottomSheet bottomSheet;
    /**
     * Only created when the user profile has no display name. onBottomSheetAction uses its
     * presence to tell whether position 3 is the out-call row or the callback row.
     */
    private BottomSheetAdapter.SheetItem outCallItem;
    private View contactListDivider;
    private List<ZangiContact> contacts;
    private RecyclerView contactsRecycler;
    private KeyPadAdapter contactsAdapter;
    /**
     * Full set of rows built from contacts, plus a trailing row with a null contact for creating a
     * new contact. filterContacts reads it, but it is never handed to the adapter directly.
     */
    List<ContactDescription> contactItems;
    private TextView contactNameView;
    /**
     * Current name lookup. cancelSearch interrupts it before a new lookup replaces it.
     */
    private Thread searchThread;
    private View mainDialerLayout;

    enum InputMode {
        Numbers,
        Text
    }

    /**
     * Starts as Numbers. In that mode the text watcher makes the field focusable only while it
     * holds text.
     */
    private InputMode inputMode;


    private final View.OnClickListener keypadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            // Each key's tag is the numeric code set in onCreateView: 0 to 9 for digits, 10 for
            // star, 11 for hash and 15 for delete.
            int keyCode = Integer.parseInt(v.getTag().toString());
            currentNumber = numberField.getText().toString();
            // 12 clears the number, 15 deletes one character, other codes are dialed keys
            if (keyCode == 12) {
                if (ZangiEngine.getInstance().getPresenceService().isReady() && !StringUtils.isEmpty(currentNumber)) {
                    setNumberText(StringUtils.emptyString());
                }
            } else if (keyCode == 15) {
                int index = numberField.getSelectionStart();
                // A selection at position 0 is treated as the end of the text. With "123" and the
                // cursor at the start, index becomes 3, the '3' at position 2 is removed, and the
                // cursor lands at 2.
                if (index == 0) {
                    index = numberField.length();
                }
                // The delete key plays the delete click (onDestroy) instead of a key tone.
                getEngine().getSoundService().onDestroy();
                // Nothing is deleted when the field is empty, since index then stays 0.
                if (index > 0) {
                    StringBuffer b = new StringBuffer(currentNumber);
                    b.delete(index - 1, index);
                    setNumberText(b.toString());
                    numberField.setSelection(index - 1);
                }
            } else {
                getEngine().getSoundService().playDtmfTone(keyCode);

                String temp = null;
                // Codes 10 and 11 map to the star and hash characters. Every other code is a digit
                // written as its decimal string.
                if (keyCode == 10) {
                    temp = "*";
                } else if (keyCode == 11) {
                    temp = "#";
                } else {
                    temp = Integer.toString(keyCode);
                }

                temp = AppUtils.normalizePhoneNumber(temp);

                appendDigit(temp);
            }
        }
    };

    /**
     * Only the given text reaches the field; the normalized form is computed for the debug log
     * alone. Setting the text fires the watcher that resizes, searches and filters.
     */
    private void setNumberText(String text) {

        String temp_number = AppUtils.normalizePhoneNumber(text);

        Logger.debug(tag, "LOCALE_ number = " + text + " temp_number = " + temp_number);
        numberField.setText(text);
    }

    /**
     * Turns contacts into list rows and skips null entries. A contact with more than one number is
     * split into one copy per number, each carrying the same name, first name and last name. A
     * contact with three numbers therefore gives three rows that filterContacts matches
     * independently. Contacts with zero or one number are wrapped as they are, and every row
     * starts with an empty description.
     */
    private List<ContactDescription> buildContactItems(List<ZangiContact> contacts) {
        List<ContactDescription> contactItems = new ArrayList<>();
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i) == null) {
                    continue;
                }
                ZangiContact cont = contacts.get(i);
                if (cont.getNumbers() != null && cont.getNumbers().size() > 1) {
                    for (int y = 0; y < cont.getNumbers().size(); y++) {
                        ZangiContact newCont = new ZangiContact();
                        List<ContactNumber> localList = new ArrayList<>();
                        localList.add(cont.getNumbers().get(y));
                        newCont.setNumbers(localList);
                        newCont.setName(cont.getName());
                        newCont.setFirstName(cont.getFirstName());
                        newCont.setLastName(cont.getLastName());
                        ContactDescription contactDescription = new ContactDescription(newCont, "");
                        contactItems.add(contactDescription);
                    }
                } else {
                    ContactDescription contactDescription = new ContactDescription(contacts.get(i), "");
                    contactItems.add(contactDescription);
                }
            }
        }

        return contactItems;
    }

    /**
     * Rows currently shown by contactsAdapter. The same list object is handed to the adapter and
     * then cleared and refilled in place by filterContacts. Each such change is followed by
     * setContacts so the adapter refreshes.
     */
    ArrayList<ContactDescription> filteredItems = new ArrayList<>();

    /**
     * Registers this screen as the dialer screen and starts in number input mode.
     */
    public DialerScreen() {
        setPendingNumber(tag);
        setCurrentScreen(ScreenId.DIALER_T);
        inputMode = InputMode.Numbers;


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Text size in pixels, captured once the view is built. adjustTextSize never grows the text
     * past it and returns early while the current size exceeds it. That includes the moment before
     * it is captured, when it is still 0.
     */
    private float baseTextSize = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WeakReference<DialerScreen> that = new WeakReference<>(this);
        View rootView = inflater.inflate(R.layout.screen_tab_dialer, container, false);
        contactListDivider = rootView.findViewById(R.id.contact_list_divider);
        numberField = (EditText) rootView.findViewById(R.id.screen_tab_dialer_editText_number);
        contactNameView = (TextView) rootView.findViewById(R.id.find_contact_name);
        if (android.os.Build.VERSION.SDK_INT > 15) {
            numberField.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        }
        // Each key gets its code as its tag, which keypadClickListener parses back. The hash key
        // carries 11 and star carries 10, delete uses 15, and the call button uses 13 with its own
        // listener.
        ViewClickUtils.setTagAndClickById(rootView, R.id.button0, "0", "+", 0, keypadClickListener);
        ViewClickUtils.setTagAndClickById(rootView, R.id.button1, "1", "", 1, keypadClickListener);
        ViewClickUtils.setTagAndClickById(rootView, R.id.button2, "2", "ABC", 2, keypadClickListener);
        ViewClickUtils.setTagAndClickById(rootView, R.id.button3, "3", "DEF", 3, keypadClickListener);
        ViewClickUtils.setTagAndClickById(rootView, R.id.button4, "4", "GHI", 4, keypadClickListener);
        ViewClickUtils.setTagAndClickById(rootView, R.id.button5, "5", "JKL", 5, keypadClickListener);
        ViewClickUtils.setTagAndClickById(rootView, R.id.button6, "6", "MNO", 6, keypadClickListener);
        ViewClickUtils.setTagAndClickById(rootView, R.id.button7, "7", "PQRS", 7, keypadClickListener);
        ViewClickUtils.setTagAndClickById(rootView, R.id.button8, "8", "TUV", 8, keypadClickListener);
        ViewClickUtils.setTagAndClickById(rootView, R.id.button9, "9", "WXYZ", 9, keypadClickListener);
        ViewClickUtils.setTagAndClickById(rootView, R.id.button_shape, "#", "", 11, keypadClickListener);
        ViewClickUtils.setTagAndClickById(rootView, R.id.button_star, "*", "", 10, keypadClickListener);
        ViewClickUtils.setTagAndClickByIdInt(rootView, R.id.screen_tab_dialer_button_del_layout, 15, keypadClickListener);
        ViewClickUtils.setTagAndClickByIdInt(rootView, R.id.dialler_button, 13, callClickListener);
        addButton = (FrameLayout) rootView.findViewById(R.id.screen_tab_dialer_button_add);
        deleteLayout = (FrameLayout) rootView.findViewById(R.id.screen_tab_dialer_button_del_layout);
        mainDialerLayout = rootView.findViewById(R.id.main_dialer_layout);
        callButton = rootView.findViewById(R.id.dialler_button);

        checkProgressView = rootView.findViewById(R.id.progress_bar_check_number);
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);

        contactsRecycler = rootView.findViewById(R.id.recycler_contacts);

        // contactItems holds the full, unfiltered set. The trailing "create new contact" row has a
        // null contact, which filterContacts and onItemClick use to recognise it.
        contacts = ZangiEngine.getInstance().getContactService().getAllContacts();

        contactItems = buildContactItems(contacts);
        contactItems.add(new ContactDescription(null, getString(R.string.create_new_contact)));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        contactsRecycler.setLayoutManager(layoutManager);
        boolean isRtl = LayoutDirectionManager.INSTANCE.isRtl();
        Context context = getContext();
        // getContext returns null while the fragment is detached, so the application context is
        // used for the adapter instead.
        if (context == null) {
            context = MainApplication.Companion.getMainContext();
        }
        contactsAdapter = new KeyPadAdapter(context, isRtl);
        // The adapter starts with the empty filtered list, so no contacts show until a number is
        // typed.
        contactsAdapter.setContacts(filteredItems);
        contactsAdapter.setListener(this);
        contactsRecycler.setAdapter(contactsAdapter);

        // The field takes no focus and, from API 26, shows no soft keyboard, so the keypad
        // supplies the text. The watcher re-enables focus once text exists so the cursor can be
        // moved.
        numberField.setFocusable(false);
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            numberField.setShowSoftInputOnFocus(false);
        }
        numberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setNumberText replaces the whole text, so count is the new length. When "12"
                // becomes "1", before is 2 and count is 1, so the extra buttons stay visible. Only
                // an empty field hides them.
                if (count > 0) {
                    contactListDivider.setVisibility(View.VISIBLE);
                    addButton.setVisibility(View.VISIBLE);
                    deleteLayout.setVisibility(View.VISIBLE);
                } else {
                    contactListDivider.setVisibility(View.INVISIBLE);
                    addButton.setVisibility(View.INVISIBLE);
                    deleteLayout.setVisibility(View.INVISIBLE);
                }

                if (inputMode == InputMode.Numbers) {
                    boolean isEnabled = count > 0;
                    numberField.setFocusableInTouchMode(isEnabled);
                    numberField.setFocusable(isEnabled);
                }

                // The watcher is detached while adjustTextSize changes the size and attached again
                // before the name search and contact filter, so those run once per change.
                numberField.removeTextChangedListener(this);

                // count minus before is positive when the new text is longer, which tells
                // adjustTextSize to shrink rather than grow.
                adjustTextSize(s.toString(), count - before > 0);

                numberField.addTextChangedListener(this);
                searchContactName(s.toString());
                filterContacts(numberField.getText().toString());
            }
        });


        View zeroButton = rootView.findViewById(R.id.button0);

        // A long press on 0 inserts a plus sign at the cursor, while a normal press dials 0.
        zeroButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                appendDigit("+");
                return true;
            }
        });

        // A long press on delete clears the whole number.
        deleteLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setNumberText("");
                return true;
            }
        });

        // Opens the add-contact screen prefilled with the typed number. Does nothing while the
        // field is empty.
        addButton.setOnClickListener(arg0 -> {
            if (numberField.length() > 0) {
                AbstractZangiActivity.startAddContactActivity(getActivity(), numberField.getText().toString(), "", "", 1);
            }
        });

        // When the FROM_CALL_ACTIVITY flag is set, the stored last called number is shown at once.
        // onResume later clears the flag and sets the number again after a short delay.
        boolean stringExtra = getSettings().getBoolean("FROM_CALL_ACTIVITY", false);
        if (stringExtra) {
            setNumberText(getSettings().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
        }
        baseTextSize = numberField.getTextSize();
        // Kept so that showNumberOptions can show the bottom sheet through this activity's
        // fragment manager and skip it once the activity is finishing.
        hostActivity = getActivity();

        // Row order defines the positions that onBottomSheetAction switches on: 0, 1 and 2 are the
        // three fixed rows, followed by the out-call row when present and the callback row when
        // enabled. With both present, out-call is 3 and callback is 4. With only callback,
        // callback is 3.
        List<BottomSheetAdapter.SheetItem> itemList = new ArrayList<>();
        itemList.add(new BottomSheetAdapter.SheetItem(R.drawable.ic_action_call, R.string.call_from_message));
        itemList.add(new BottomSheetAdapter.SheetItem(R.drawable.ic_action_video, R.string.video_call));
        itemList.add(new BottomSheetAdapter.SheetItem(R.drawable.ic_action_chat, R.string.message_from_message));
        // The out-call row appears only when the profile has no display name. Its label is the
        // current call name, or the call_out string when that name is empty.
        if (!UserProfileHelper.INSTANCE.hasDisplayName()) {
            String callInfo = CallNameHolder.INSTANCE.getCallName().getValue();
            if (!TextUtils.isEmpty(callInfo)) {
                outCallItem = new BottomSheetAdapter.SheetItem(R.drawable.ic_action_out_call,callInfo);
            } else {
                outCallItem = new BottomSheetAdapter.SheetItem(R.drawable.ic_action_out_call,R.string.call_out);
            }
            itemList.add(outCallItem);

            // Keeps the out-call label in step with the call name while this fragment is alive. A
            // non-empty name replaces the string resource, whose id is set to 0. An empty name
            // restores call_out and clears the text.
            CallNameHolder.INSTANCE.getCallName().observe(this,s-> {
                if (!TextUtils.isEmpty(s)) {
                    outCallItem.setText(s);
                    outCallItem.setTitleRes(0);
                } else {
                    outCallItem.setTitleRes(R.string.call_out);
                    outCallItem.setText("");
                }
            });
        }
        if (AppConstants.callBackEnabled) {
            itemList.add(new BottomSheetAdapter.SheetItem(R.drawable.ic_action_callback, R.string.call_back_from_message));
        }

        BottomSheetAdapter adapter = new BottomSheetAdapter(getContext(), itemList);
        bottomSheet = new CallTypeBottomSheet();
        // The sheet reports the tapped row's position, which onBottomSheetAction maps to an
        // action.
        bottomSheet.setItemClickListener(item-> {
            onBottomSheetAction(item);
        });

        bottomSheet.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the CONTACT_LIST_CHANGED observer added in onViewCreated.
        NotificationCenter.INSTANCE.removeObserverFromAll(this);
    }

    @Override
    public void onPause() {
        Logger.info(tag, "!!! onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard(numberField);

        boolean stringExtra = getSettings().getBoolean("FROM_CALL_ACTIVITY", false);
        if (stringExtra) {
            getSettings().setBoolean("FROM_CALL_ACTIVITY", false);
            // Text longer than one character is cleared first. The stored number is then set 10 ms
            // later through a handler on this thread.
            if (numberField.getText().length() > 1) {
                numberField.getText().clear();
            }
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    setNumberText(getSettings().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
                }
            }, 10);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the contact list changes, the full rows are rebuilt with a fresh trailing
        // create-new-contact row. The shown list is refiltered only when the field has text; with
        // an empty field, filteredItems stays as it was.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, notification-> {
            contacts = ZangiEngine.getInstance().getContactService().getAllContacts();
            contactItems = buildContactItems(contacts);
            contactItems.add(new ContactDescription(null, getString(R.string.create_new_contact)));
            contactsAdapter.setContacts(filteredItems);

            if (numberField != null && !numberField.getText().toString().isEmpty()) {
                filterContacts(numberField.getText().toString());
            }

            return Unit.INSTANCE;
        });
    }

    /**
     * Runs the callback flow for pendingNumber2, or for the field's text when none is pending. An
     * unblocked number shows the callback progress, and if makeCallBack reports failure, restores
     * the dialer layout. A blocked number shows the block dialog. With no number at all, it
     * restores the stored last called number, or asks for a number when none is stored.
     */
    private void startTakePhoto() {
        currentNumber = TextUtils.isEmpty(pendingNumber2) ? numberField.getText().toString() : pendingNumber2;

        if(currentNumber.length() > 0) {
            if(NotificationHelper.getInstance().getBlockService().getBlockedNumber(currentNumber) == null) {
                showCallBackProgress(progressLayout, mainDialerLayout, progressBar);
                if (!makeCallBack(currentNumber, progressLayout, mainDialerLayout)) {
                    restoreCallBackUi(progressLayout, mainDialerLayout);
                }
            } else {
                Activity activity = (Activity)DialerScreen.this.getActivity();
                CallUtils.showBlockDialog(activity, currentNumber, null);
            }
        } else  if (numberField.length() > 0) {
            String ar = PhoneUtils.toNumberWithoutPlus(numberField.getText().toString(),PhoneUtils.getArmenianZipCode(),false);
            if(ar == null){
                showToastResAlt(R.string.invalid_number);
                return;
            }
            getSettings().setString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b",numberField.getText().toString(),true);
            boolean connected = ZangiEngine.getInstance().getPresenceService().isReady();
            if (!connected) {
                showToastResAlt(R.string.not_connected_system_error);
            }
        } else {
            if(getSettings().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "").length() > 0) {
                setNumberText(getSettings().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
                return;
            }
            showToastResAlt(R.string.please_enter_calling_number);
            return;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Positions past the end of filteredItems are ignored.
        if (position >= filteredItems.size()) {
            return;
        }

        ZangiContact cont = null;

        // A contact row dials its first number, preferring the full number, then the plain number,
        // then the E.164 form. A contact without numbers passes an empty string, which makes
        // callNumber restore the stored number. A row without a contact is acted on only when it
        // is the create-new-contact row.
        cont = filteredItems.get(position).getContact();
        if (cont != null) {
            String mainNum = "";
            if (cont.getNumbers() != null && cont.getNumbers().size() > 0) {
                ContactNumber number = cont.getNumbers().get(0);
                if (number.getFullNumber() != null) {
                    mainNum = number.getFullNumber();
                } else if (number.getNumber() != null) {
                    mainNum = number.getNumber();
                } else if (number.getE164Number() != null) {
                    mainNum = number.getE164Number();
                }
            }
            callNumber(mainNum);
        } else {
            if (filteredItems.get(position).getDescription().equals(getString(R.string.create_new_contact))) {
                AbstractZangiActivity.startAddContactActivity(getActivity(), numberField.getText().toString(), "", "");
            }
        }
    }

    /**
     * Resets the status state for the new number, starts the status check and shows the action
     * sheet. The check answers synchronously when numberIsZangi is set, so numberType can already
     * be filled before the sheet opens. If message was picked before the answer arrived, the
     * callback finishes it, starting the chat unless handleNumberState reported a problem. Every
     * answer restores the call button.
     */
    public void showNumberOptions(String number, Context context) {
        checkPending = false;
        numberType = null;
        pendingNumber2 = number;

        checkNumberType(number, new PhoneUtils.ResultCallback() {
            @Override
            public void onStatusResult(PhoneUtils.ZangiStatus type) {
                numberType = type;

                if (checkPending) {
                    if (!handleNumberState()) {
                        startChat(pendingNumber2, false);

                    }
                }

                showCallButton();
            }
        });

        // A sheet already on screen is not shown twice, though the state above is still reset for
        // the new number.
        if (bottomSheet.isAdded()) {
            return;
        }

        try {
            bottomSheet.setContactName(AppUtils.normalizePhoneNumber(pendingNumber2));
            // The sheet is shown only on a host activity that is not finishing. Exceptions thrown
            // while showing it are printed and swallowed.
            if (hostActivity != null && !hostActivity.isFinishing()) {
                bottomSheet.show(hostActivity.getSupportFragmentManager(), "asd");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showCallButton() {
        callButton.setVisibility(View.VISIBLE);
        checkProgressView.setVisibility(View.GONE);
    }

    /**
     * Used while a message action waits for the status check. showCallButton undoes it when the
     * check answers.
     */
    private void showProgress() {
        callButton.setVisibility(View.GONE);
        checkProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * Skips the lookup when the last name search found a matching contact flagged isZangi,
     * answering ZANGI synchronously. Otherwise PhoneUtils.checkZangiStatus answers through the
     * callback.
     */
    void checkNumberType(String number, PhoneUtils.ResultCallback callback) {
        if (numberIsZangi) {
            callback.onStatusResult(PhoneUtils.ZangiStatus.ZANGI);
        } else {
            PhoneUtils.checkZangiStatus(number, callback, getActivity());
        }

    }

    /**
     * Position 0 goes to startRecordVideo, 1 to startAudioCall and 2 to messageNumber. Position 3
     * is the out-call row when outCallItem exists, and startVideoCall then dials through
     * dialNumber. Otherwise position 3 is the callback row, handled by
     * requestCallPermissionAndCall, as is position 4.
     */
    public void onBottomSheetAction(int position) {
        switch (position) {
            case 0:
                startRecordVideo();
                break;
            case 1:
                startAudioCall();
                break;
            case 2:
                messageNumber();
                break;
            case 3:
                if (outCallItem == null) {
                    requestCallPermissionAndCall();
                } else {
                    startVideoCall();
                }
                break;
            case 4:
                requestCallPermissionAndCall();
                break;
        }
    }

    /**
     * With no status yet, the spinner replaces the call button and the chat waits for the status
     * callback, which sees checkPending. With a status, the chat starts for pendingNumber2 unless
     * handleNumberState showed an error.
     */
    private void messageNumber() {
        checkPending = true;

        if (numberType == null) {
            showProgress();
            return;
        }

        if (!handleNumberState()) {
            if (contactNameView.getText() != null && !contactNameView.getText().equals("")) {
                String numberName = contactNameView.getText().toString();
                startChat(pendingNumber2, false);
            } else {
                startChat(pendingNumber2, false);
            }
        }
    }

    private FragmentActivity hostActivity;

    /**
     * Falls back to the field when str is empty. A number that toNumberWithoutPlus cannot convert
     * is rejected with a toast. Otherwise it is stored as the last called number, its converted
     * form is checked against the block list, and an unblocked call goes through makeCallIfAllowed
     * with the raw and converted numbers. An empty field restores the stored number instead, or
     * asks for one when nothing is stored.
     */
    private void dialNumber(String str) {
        if (TextUtils.isEmpty(str)) {
            str = numberField.getText().toString();
        }

        if (str.length() > 0) {
            String ar = PhoneUtils.toNumberWithoutPlus(str, PhoneUtils.getArmenianZipCode(), true);
            if (ar == null) {
                showToastResAlt(R.string.invalid_number);
                return;
            }
            getSettings().setString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", str, true);
            String number = PhoneUtils.toNumberWithoutPlus(str, PhoneUtils.getArmenianZipCode(), true);
            if (ZangiEngine.getInstance().getBlockService().getBlockedNumber(number) == null) {
                CallUtils.makeCallIfAllowed(getActivity(), str, number, str, true);
            } else {
                Activity activity = (Activity)DialerScreen.this.getActivity();
                CallUtils.showBlockDialog(activity, number, null);
            }
            return;
        } else {
            if (getSettings().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "").length() > 0) {
                setNumberText(getSettings().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
                return;
            }
            showToastResAlt(R.string.please_enter_calling_number);
            return;
        }
    }

    /**
     * Requests permissions with code 1001. The action runs at once when the helper returns true,
     * or from its callback when permission is granted later. It then calls showErrorMessage for
     * pendingNumber2 unless handleNumberState reports a problem.
     */
    private void startRecordVideo() {
        boolean saveToUserLang = PermissionHelper.requestPermissions(getActivity(), 1001, true, (permissions, granted) -> {
            if (granted) {
                if(!handleNumberState()) {
                    showErrorMessage(pendingNumber2);
                }
            }
        });
        if (saveToUserLang) {
            if (!handleNumberState()) {
                showErrorMessage(pendingNumber2);
            }
        }
    }

    /**
     * Passes false to setCallsEnabled and ignores the result, then places the call through
     * CallUtils.makeCall and stores the number as the last called one.
     */
    private void showErrorMessage(String number) {
        CallUtils.setCallsEnabled(false);
        CallUtils.makeCall(getActivity(), number, "");
        getSettings().setString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
    }

    /**
     * An empty number restores the stored last called number with the cursor at the end. Numbers
     * that PhoneUtils.isShortNumber accepts are stored and dialed straight away after a block-list
     * check on their converted form. Any other number is stored and opens the action sheet.
     */
    private void callNumber(String number) {
        if (number.length() > 0) {
            getSettings().setString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
            if (PhoneUtils.isShortNumber(number)) {
                String ar = PhoneUtils.toNumberWithoutPlus(number, PhoneUtils.getArmenianZipCode(), true);
                if (ZangiEngine.getInstance().getBlockService().getBlockedNumber(ar) == null) {
                    CallUtils.makeCallIfAllowed(getActivity(), number, ar, number, true);
                } else {
                    Activity activity = (Activity)DialerScreen.this.getActivity();
                    CallUtils.showBlockDialog(activity, ar, null);
                }
            } else
                showNumberOptions(number, getActivity());
        } else {
            setNumberText(getSettings().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
            numberField.setSelection(numberField.length());
        }
    }

    /**
     * Same permission pattern with code 1001. startTakePhoto runs immediately when the helper
     * returns true, or later from the granted callback.
     */
    private void requestCallPermissionAndCall() {
        boolean cameraGranted = PermissionHelper.requestPermissions(getActivity(), 1001, true, (permissions, granted) -> {
            if (granted)
                startTakePhoto();
        });
        if (cameraGranted) {
            startTakePhoto();
        }

    }

    /**
     * Same permission pattern with code 1001, dialing pendingNumber2 through dialNumber.
     */
    private void startVideoCall() {
        boolean saveToUserLang = PermissionHelper.requestPermissions(getActivity(), 1001, true, (permissions, granted) -> {
                    if (granted) {
                        dialNumber(pendingNumber2);
                    }
                }
        );

        if (saveToUserLang) {
            dialNumber(pendingNumber2);
        }
    }

    /**
     * Requests permissions with code 1009, then calls makeCall for pendingNumber2 unless
     * handleNumberState reports a problem.
     */
    private void startAudioCall() {
        boolean audioIsGranted = PermissionHelper.requestPermissions(getActivity(), 1009, true, (permissions, granted) -> {
            if (granted) {
                if(!handleNumberState()) {
                    makeCall(pendingNumber2);
                }
            }
        });
        if (audioIsGranted) {
            if (!handleNumberState()) {
                makeCall(pendingNumber2);
            }
        }
    }

    /**
     * Stops when setCallsEnabled(true) returns false, so only a call that was started is stored as
     * the last called number.
     */
    private void makeCall(String number) {
        boolean canCall = CallUtils.setCallsEnabled(true);
        if (!canCall)
            return;
        CallUtils.makeCall(getActivity(), number, "");
        getSettings().setString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
    }

    /**
     * Returns true when it has shown a message and the caller must stop, and false when the caller
     * may go on. A null status returns false, so callers proceed before the check has answered.
     * INVALID and NOT_CONNECTED toast at once. NOT_ZANGI returns true immediately and asks on a
     * new thread whether the number is registered, then toasts offline or not-a-user on the UI
     * thread if the fragment is still attached. Any other status returns false.
     */
    private boolean handleNumberState() {
        if (numberType == null) {
            return false;
        }
        switch (numberType) {
            case INVALID:
                showToastResAlt(R.string.invalid_number);
                return true;
            case NOT_ZANGI:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the UI thread and rewrites the shared currentNumber before the
                        // registration query.
                        currentNumber = PhoneUtils.formatPhoneNumber(currentNumber, PhoneUtils.getArmenianZipCode(),false);
                        final boolean registered = isZangiNumber(currentNumber);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                if (registered)
                                    showToastResAlt(R.string.contact_offline);
                                else
                                    showToastResAlt(R.string.not_zangi_user);
                            });
                        }
                    }
                }).start();

                return true;
            case NOT_CONNECTED:
                showToastResAlt(R.string.not_connected_system_error);
                return true;
            default:
                return false;
        }
    }

    /**
     * Makes a blocking HTTP query, so it is called only from a worker thread here. A null result
     * or body counts as not registered.
     */
    private boolean isZangiNumber(String number) {
        ServiceResult<Boolean> isRegistered = HttpRequestService.getInstance().isUserRegistered(number, false);
        if (isRegistered != null && isRegistered.getBody() != null) {
            return isRegistered.getBody();
        } else {
            return false;
        }
    }

    /**
     * Uses the first profile that the transport service returns for the number. No match, or a
     * null list, gives an empty string.
     */
    private String lookupProfileName(String shortNumber) {
        List<Profile> profiles = ZangiEngine.getInstance().getTransportService().searchProfileByNumber(shortNumber);
        if (profiles == null || profiles.isEmpty()) {
            return "";
        } else {
            Profile profile = profiles.get(0);
            return ProfileService.getProfileDisplayName(profile, "");
        }
    }

    /**
     * Interrupts the running lookup so that a newer search takes its place.
     */
    private void cancelSearch() {
        if (searchThread != null && !searchThread.isInterrupted()) {
            searchThread.interrupt();
        }
    }

    /**
     * Inserts at the cursor only while the field has fewer than 23 characters, so a number tops
     * out at 23. The cursor moves by one, matching the single-character keys: "123" with the
     * cursor at 1 plus "9" becomes "1923" with the cursor at 2.
     */
    private void appendDigit(String string) {
        int cursor = numberField.getSelectionStart();
        StringBuilder b = new StringBuilder(numberField.getText().toString());
        if (numberField.length() < 23) {
            b.insert(cursor, string);
            setNumberText(b.toString());
            numberField.setSelection(cursor + 1);
        }
    }

    /**
     * Looks up a display name for the typed text on a background thread and posts it to
     * contactNameView. Short numbers try the profile search first, then local contacts, then the
     * contact service. Longer numbers try contacts first, set numberIsZangi when the match is
     * flagged isZangi, and only then try profiles. Empty text posts an empty name, which clears
     * the label.
     */
    public void searchContactName(final String number) {
        cancelSearch();
        numberIsZangi = false;
        searchThread = new Thread(() -> {
            String name = "";
            if (!TextUtils.isEmpty(number)) {
                if (PhoneUtils.isShortNumber(number)) {
                    String profileNAme = lookupProfileName(number);
                    if (TextUtils.isEmpty(profileNAme)) {
                        ZangiContact contactByNumber = getContactManager().getContactByNumber(number);
                        if (contactByNumber == null) contactByNumber = NotificationHelper.getInstance().getContactService().findContactByNumber(number);
                        if (contactByNumber != null) {
                            name = contactByNumber.getName();
                        }
                    } else
                        name = profileNAme;

                } else {
                    ZangiContact contactByNumber = getContactManager().getContactByNumber(number);
                    if (contactByNumber == null) contactByNumber = NotificationHelper.getInstance().getContactService().findContactByNumber(number);
                    if (contactByNumber != null) {
                        name = contactByNumber.getName();
                        if (contactByNumber.isZangi()) {
                            numberIsZangi = true;
                        }
                    } else {
                        name = lookupProfileName(number);
                    }
                }
            }

            String finalName = name;
            // The view is touched only through post, since this lambda runs on the search thread.
            contactNameView.post(() -> {
                contactNameView.setText(finalName);
            });
        });

        searchThread.setPriority(Thread.NORM_PRIORITY);
        searchThread.setName("SearchContactThread");
        searchThread.start();
        return;
    }

    /**
     * Fits the number to the field by stepping the text size 2 px at a time and calling itself
     * after each step. The target width is seven eighths of the measured width: for an 800 px
     * field it is 700, so a 760 px wide string at 40 px shrinks to 38 px and is measured again.
     * When the text got shorter, the size grows in 2 px steps while it is below baseTextSize and
     * the text is narrower than the target.
     */
    private void adjustTextSize(String text, boolean added) {
        Paint textPaint = new Paint();
        Rect textBounds = new Rect();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(numberField.getTextSize());
        String inputText = text;
        textPaint.getTextBounds(inputText, 0, text.length(), textBounds);
        // Width is taken as the bounds' left plus right, measured with a paint at the field's
        // current size, so each recursive call measures with the size just set.
        int width = Math.abs(textBounds.left + textBounds.right);
        int widthOfTarget = numberField.getMeasuredWidth() - numberField.getMeasuredWidth() / 8;

        if (widthOfTarget < 0) {
            return;
        }
        float currentTextSize = numberField.getTextSize();
        // Sizes below 2 px or above baseTextSize are left alone, which also bounds the recursion
        // in both directions.
        if (currentTextSize < 2 || currentTextSize > baseTextSize) {
            return;
        }

        if (added) {
            if (width > widthOfTarget && currentTextSize > 2) {
                numberField.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize - 2);
                adjustTextSize(text, true);
            }
        } else if (numberField.getTextSize() < baseTextSize && width < widthOfTarget) {
            numberField.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize + 2);
            adjustTextSize(text, false);
        }

        return;
    }

    /**
     * Sends the field's text to callNumber. An empty field restores the last number instead of
     * calling.
     */
    private final View.OnClickListener callClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String number = numberField.getText().toString();
            callNumber(number);
        }
    };

    /**
     * Normalizes the query by removing every plus sign and then, when more than one character
     * remains, a single leading zero, so "+0374" becomes "374". A row matches when its full, plain
     * or E.164 number contains the query. Matches are inserted at the front, so they appear in
     * reverse order of contactItems. Rows without a contact are appended where they are met, which
     * puts the create-new-contact row last.
     */
    private void filterContacts(String number) {
        if (!number.isEmpty()) {
            if (number.contains("+")) {
                number = number.replace("+", "");
            }
            if (number.length() > 1) {
                if (number.startsWith("0")) {
                    number = number.substring(1);
                }
            }
            filteredItems.clear();
            for (ContactDescription cn : contactItems) {
                if (cn.getContact() != null) {
                    ZangiContact z = cn.getContact();
                    List<ContactNumber> nums = z.getNumbers();
                    if (nums != null) {
                        for (ContactNumber n : nums) {
                            // Scanning a contact's numbers stops at the first entry with a
                            // non-empty email, so numbers after that entry are not matched.
                            if (n.getEmail() != null && !n.getEmail().isEmpty())
                                break;
                            if (n.getFullNumber() != null && n.getFullNumber().contains(number)) {
                                filteredItems.add(0, cn);
                                break;
                            }
                            if (n.getNumber() != null && n.getNumber().contains(number)) {
                                filteredItems.add(0, cn);
                                break;
                            }
                            if (n.getE164Number() != null && n.getE164Number().contains(number)) {
                                filteredItems.add(0, cn);
                                break;
                            }
                        }
                    }
                } else {
                    filteredItems.add(cn);
                }


            }
            // The adapter receives the normalized query, not the raw field text.
            contactsAdapter.setSearchText(number);
            contactsAdapter.setContacts(filteredItems);
        } else {
            // An empty query empties the shown list, including the create-new-contact row.
            filteredItems.clear();
            contactsAdapter.setContacts(filteredItems);
        }
    }
}
