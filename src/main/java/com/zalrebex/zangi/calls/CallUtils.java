/*
 * Starts outgoing calls from the UI and handles a few related contact actions. Each call path
 * checks the network, presence readiness, blocked numbers and permissions, then creates an
 * AvSession under AvSession.lock, fills in its numbers, opens the call screen and starts the call.
 * makeCall goes through startCall, and callNumber goes through callWithCallback and
 * makeCallIfAllowed; both paths end in checkPermissionAndCall and makeCallAndGetSession. Shared
 * state is the AvSession session count, AvSession.activeSessionId and a boolean flag stored under
 * AppConstants.callVideoKey, which setCallsEnabled writes and which decides how short numbers and
 * non-VoIP sessions are handled.
 */
package com.zalrebex.zangi.calls;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.CallMediaUtils;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.services.impl.CallSettings;
import com.zalrebex.zangi.core.services.impl.NetworkChangeListener;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.utils.AppUtils;
import com.zalrebex.zangi.utils.ConnectingToastManager;
import com.zalrebex.zangi.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class CallUtils {

    private static String logTag = "com.zalrebex.zangi.s.a";

    /**
     * Returns null if another session already exists or session creation fails; otherwise the call
     * is already started when it returns. remoteNumber comes from callNumber, displayName from
     * lastName and phoneNumber from name.
     */
    private static AvSession makeCallAndGetSession(final Activity activity, String name, String callNumber, String lastName, boolean feature) {
        Logger.info(logTag, "_makeCallAndGetSession Start " + callNumber);
        ZangiEngine.getInstance().getProfileService().getBoolean("CALL_OUT_ACTION", feature);
        boolean isShortNumber = PhoneUtils.isShortNumber(callNumber);
        AvSession session;

        // The count check and the session creation happen under one lock, so other code holding
        // AvSession.lock cannot slip a second session in between them.
        synchronized (AvSession.lock) {
            int size = AvSession.getSessionCount();
            if (size > 0) {
                BaseCallScreenFragment.showCustomToastRes(activity, R.string.is_on_anoter_call);
                return null;
            }
            long currentTime = ZangiEngine.getInstance().getPresenceService().getConnectionTime();
            // With feature set, a VoIP session is created and short numbers get a "#" prefix: a
            // short "123" becomes "#123". Otherwise an AudioVideo outgoing session is created,
            // passing the stored calls-enabled flag, which defaults to false.
            if (feature) {
                if (isShortNumber) {
                    session = AvSession.createVoipSession("#" + callNumber, currentTime);
                } else {
                    AppUtils.passThrough(callNumber);
                    session = AvSession.createVoipSession(callNumber, currentTime);
                }
            } else {
                boolean callStatus = activity.getSharedPreferences(AppConstants.callVideoActionKey, 0).getBoolean(AppConstants.callVideoKey, false);
                session = AvSession.createOutgoingSession(CallMediaUtils.AudioVideo, callNumber, currentTime, lastName, callStatus);
            }
        }

        if (session == null) {
            Logger.info(logTag, "_makeCallAndGetSession avSession is null " + callNumber);
            return null;
        }

        // Full numbers get a leading "+" (15551234 becomes +15551234), while short numbers are
        // kept as they are.
        String call = isShortNumber ? callNumber : "+" + callNumber;
        session.setRemoteNumber(call);
        session.setDisplayName(lastName);
        session.setPhoneNumber(name);
        // The session id is recorded and the call screen is opened before startCall(0, null) runs.
        saveActiveSession(session);
        session.startCall(0, null);

        return session;
    }

    /**
     * Returns null without calling in three cases: a blocked number shows the unblock dialog with
     * no callback, no network shows an error toast, and presence not ready while no registration
     * is in progress shows the connecting toast.
     */
    public static AvSession makeCallIfAllowed(final Activity activity, String name, String callNumber, String lastName, boolean feature) {
        if (activity == null) {
            return null;
        }

        Object contact = NotificationHelper.getInstance().getBlockService().getBlockedNumber(callNumber);
        boolean isBlock = contact != null;
        if (!isBlock) {
            if (!SystemServiceManager.isNetworkConnected()) {
                // Toasts are posted with runOnUiThread so they appear on the UI thread whatever
                // thread the caller is on.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseCallScreenFragment.showCustomToastRes(activity, R.string.not_connected_system_error);
                    }
                });
                return null;

            } else if (!ZangiEngine.getInstance().getPresenceService().isReady() && !CallSettings.INSTANCE.getRegistering().get()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectingToastManager.showConnectingToast(true);
                    }
                });
                return null;
            }
        } else {
            showBlockDialog(activity, callNumber, null);
            return null;
        }

        return  checkPermissionAndCall(activity, name, callNumber, lastName, feature);
    }

    /**
     * Uses request code 1001. A missing permission returns null, which callers cannot tell apart
     * from a busy line or a failed session creation.
     */
    private static AvSession checkPermissionAndCall(Activity activity, String name, String callNumber, String lastName, boolean feature) {
        boolean allowCall = PermissionHelper.checkPermissions(activity, 1001, true, null);
        if (allowCall) {
            return makeCallAndGetSession(activity, name, callNumber, lastName, feature);
        } else {
            Logger.info(logTag, "makeCallAndGetSession don't have permission " + callNumber);
        }
        return null;
    }

    /**
     * Runs the same network and presence checks as makeCallIfAllowed, but on the caller's thread.
     * The blocked-number check is left to startCall.
     */
    public static boolean makeCall(Activity activity, String name, String callNumber) {
        Logger.info(logTag, "_makeCall Start " + name);
        if (activity == null) {
            Logger.info(logTag, "_makeCall activity is null " + name);
            return false;
        }

        if (!SystemServiceManager.isNetworkConnected()) {
            Logger.info(logTag, "_makeCall don't have internet " + name);
            BaseCallScreenFragment.showCustomToastRes(activity, R.string.not_connected_system_error);
            return false;

        } else if (!ZangiEngine.getInstance().getPresenceService().isReady() && !CallSettings.INSTANCE.getRegistering().get()) {
            Logger.info(logTag, "_makeCall don't registered " + name);
            ConnectingToastManager.showConnectingToast(true);
            return false;
        }
        return startCall(activity, name, callNumber);
    }

    /**
     * Treats name as the dialed number and returns true only when a session was actually created.
     * Every failure shows a toast or the unblock dialog and returns false.
     */
    public static boolean startCall(final Activity activity, String name, String callNumber) {
        Logger.info(logTag, "MakeCall start " + name);
        if (StringUtils.isEmpty(name)) {
            Logger.info(logTag, "MakeCall number is null ");
            return false;
        }
        // A null result means the number could not be normalized and is reported as an invalid
        // number further down.
        String jid = PhoneUtils.toNumberWithoutPlus(name, PhoneUtils.getArmenianZipCode(), true);
        Object zangiContact = NotificationHelper.getInstance().getBlockService().getBlockedNumber(jid);
        boolean isBlock = (zangiContact != null);
        if (!isBlock) {
            if (SystemServiceManager.isNetworkConnected()) {
                if (jid != null) {
                    // Rejects calls to the user's own registered number.
                    if (jid.equals(PhoneUtils.getDefaultDisplayName())) {
                        Logger.info(logTag, "MakeCall invalid call your self " + name);
                        BaseCallScreenFragment.showCustomToastRes(activity, R.string.same_number_as_registred);
                        return false;
                    }
                    // Short numbers are allowed only while the calls-enabled flag is false, and
                    // they then take the VoIP path (feature true). With the flag true they are
                    // rejected. Other numbers keep feature false and get an AudioVideo outgoing
                    // session.
                    boolean feature = false;
                    boolean isShortNumber = PhoneUtils.isShortNumber(jid);
                    if (isShortNumber) {
                        boolean callStatus = activity.getSharedPreferences(AppConstants.callVideoActionKey, 0).getBoolean(AppConstants.callVideoKey, false);
                        if (!callStatus) {
                            feature = true;
                        } else {
                            Logger.info(logTag, "MakeCall invalid short number " + name);
                            BaseCallScreenFragment.showCustomToastRes(activity, R.string.invalid_number);
                            return false;
                        }
                    }
                    // This early check shows the busy toast before any permission prompt;
                    // makeCallAndGetSession checks the count again under the lock.
                    int size = AvSession.getSessionCount();
                    if (size > 0) {
                        BaseCallScreenFragment.showCustomToastRes(activity, R.string.is_on_anoter_call);
                        return false;
                    }
                    // The arguments shift here: the raw name becomes phoneNumber, jid becomes
                    // remoteNumber and callNumber becomes displayName.
                    AvSession avSession = checkPermissionAndCall(activity, name, jid, callNumber, feature);
                    // Any null result, whether from missing permission, another call or failed
                    // creation, ends up showing the "calling" toast.
                    if (avSession == null) {
                        Logger.info(logTag, "AVSession has another call " + name);
                        BaseCallScreenFragment.showCustomToastRes(activity, R.string.calling);
                        return false;
                    }
                } else {
                    Logger.info(logTag, "MakeCall invalid number " + name);
                    BaseCallScreenFragment.showCustomToastRes(activity, R.string.invalid_number);
                    return false;
                }
            } else {
                Logger.info(logTag, "MakeCall don't have internet " + name);
                BaseCallScreenFragment.showCustomToastRes(activity, R.string.not_connected_system_error);
                return false;
            }
        } else {
            Logger.info(logTag, "MakeCall block number " + name);
            showBlockDialog(activity, jid, null);
            return false;
        }
        return true;
    }

    public static void callNumber(Activity activity, String name, String callNumber) {
        callWithCallback(activity, name, callNumber, null);
    }

    /**
     * The activity must be a FragmentActivity, otherwise the cast throws ClassCastException.
     */
    public static void openChatScreen(Activity activity, String name, String callNumber) {
        ChatScreenManager.INSTANCE.openConversation(name, callNumber, (FragmentActivity) activity, false, null, null, null, false);
    }

    /**
     * key is used as the clip label and value as the copied text. The toast is shown before the
     * clip is set.
     */
    public static void copyToClipboard(Activity activity, String key, String value) {
        BaseCallScreenFragment.showCustomToastRes(activity, R.string.copied_text);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(key, value);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * activeSessionId is set outside the lock, while the launch bundle flag and the call screen
     * opening happen inside it. The method always returns true.
     */
    private static boolean saveActiveSession(AvSession session) {
        AvSession.activeSessionId = session.getSessionId();
        synchronized (AvSession.lock) {
            getCore().getAudioHelper().getLaunchBundle().putInt(AppConstants.callScreenAction, 1);
            getCore().getAudioHelper().openCallScreen();
            return true;
        }
    }

    /**
     * The callback is used only by the unblock dialog, so it never reports the outcome of the call
     * itself.
     */
    public static void callWithCallback(final Activity activity, String name, String callNumber, final ConversationFragment.VisibilityListener2 callback) {
        if (activity == null) {
            return;
        }
        String jid = PhoneUtils.toNumberWithoutPlus(name, PhoneUtils.getArmenianZipCode(), true);
        if (jid == null) {
            BaseCallScreenFragment.showCustomToastRes(activity, R.string.invalid_number);
            return;
        }

        // This check is stricter than makeCallIfAllowed: a registration in progress is not enough
        // here.
        boolean regState = ZangiEngine.getInstance().getPresenceService().isReady();
        if (!regState) {
            BaseCallScreenFragment.showCustomToastRes(activity, R.string.not_connected_system_error);
            return;
        }

        Object person = ZangiEngine.getInstance().getCallService().getBlockedNumber(jid);
        if (person == null) {
            // feature true always selects a VoIP session. makeCallIfAllowed checks the block list
            // again, this time through the block service.
            AvSession  session = makeCallIfAllowed(activity, name, jid, callNumber, true);
            if (session != null) {
                // The raw name is saved only when a session was created.
                ZangiEngine.getInstance().getProfileService().setString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", name, true);
            }
        } else {
            showBlockDialog(activity, jid, callback);
        }
    }

    public static boolean setCallsEnabled(boolean value) {
        return setCallsEnabled(value, true);
    }

    /**
     * Turning the flag on requires permission request 1009 on the current activity and returns
     * false if it is refused. Turning it off always succeeds. apply() updates the in-memory
     * preferences right away and writes to disk in the background.
     */
    public static boolean setCallsEnabled(boolean value, boolean showPermissionDialog) {
        if (value && !PermissionHelper.checkPermissions(getCore().getCurrentActivity(), 1009, showPermissionDialog, null)) {
            return false;
        }

        SharedPreferences pref = MainApplication.Companion.getContext().getSharedPreferences(AppConstants.callVideoActionKey, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(AppConstants.callVideoKey, value);
        editor.apply();
        return true;
    }

    private static NotificationHelper getCore() {
        return NotificationHelper.getInstance();
    }

    /**
     * Only the unblock button acts; cancel does nothing. callback may be null.
     */
    public static void showBlockDialog(final Activity activity, final String jid,  final ConversationFragment.VisibilityListener2 callback) {
        DialogUtils.showTwoButtonDialog(activity, R.string.titel_zangi, R.string.block_contact_call_or_send_message_text, R.string.unbloc_button, R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String displayName = jid;
                // Unblocks every full number of the contact matching jid, for example both numbers
                // of a two-number contact. If no contact matches or it has no numbers, jid alone
                // is unblocked.
                ZangiContact person = NotificationHelper.getInstance().getContactService().getContactByNumber(jid);
                List<ContactNumber> contactNumbers = person == null ? null : person.getNumbers();
                List<String> numbers = new ArrayList<String>();
                if (contactNumbers != null && contactNumbers.size() != 0) {
                    for (int i = 0; i < contactNumbers.size(); i++) {
                        numbers.add(contactNumbers.get(i).getFullNumber());
                    }
                } else {
                    numbers.add(displayName);
                }

                // onNetworkChanged serves as the unblock completion hook and reports true to the
                // callback.
                NotificationHelper.getInstance().getBlockService().unblock(numbers, PhoneUtils.getArmenianZipCode(), new NetworkChangeListener() {
                    @Override
                    public void onNetworkChanged() {
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }, false);
    }

    public static void handleCallAction(final Activity activity, final String name, final String callNumber, final String callAction, final String eventAction, final boolean feature) {
        handleCallAction(activity, name, callNumber, callAction, eventAction, feature, true);
    }

    /**
     * Does nothing but show a toast while CallingFragmentActivity.chatScreenButtonsState is set.
     * The VIDEO_CALL event saves feature as the calls-enabled flag and stops if permission is
     * refused, then calls makeCall. The call-back/call-out event calls callNumber when feature is
     * false, and otherwise broadcasts callAction with the number and the event action set to true.
     * Any other eventAction is ignored.
     */
    public static void handleCallAction(Activity activity, String name, String callNumber, String callAction, String eventAction, boolean feature, boolean showPermissionDialog) {
        if (CallingFragmentActivity.chatScreenButtonsState) {
            BaseCallScreenFragment.showCustomToastRes(activity, R.string.in_another_cll);
        } else if ("com.zalrebex.sociosnetwork.VIDEO_CALL".equals(eventAction)) {
            boolean result = setCallsEnabled(feature, showPermissionDialog);
            if (!result) {
                return;
            }
            CallUtils.makeCall(activity, name, callNumber);

        } else if (AppConstants.callBackCallOutEventAction.equals(eventAction)) {
            if (!feature) {
                callNumber(activity, name, callNumber);
            } else {
                // callAction must be non-null on this branch. ChatScreenManager is notified only
                // for the call-back/call-out receiver action, and the broadcast is sent in either
                // case.
                if (callAction.equals(AppConstants.callBackCallOutReceiverAction)) {
                    ChatScreenManager.INSTANCE.onCallBack(name);
                }
                Intent intent = new Intent(callAction);
                intent.putExtra("com.zalrebex.sociosnetwork.CALL_PHONE_NUMBER", name);
                intent.putExtra(eventAction, true);
                activity.sendBroadcast(intent);
            }
        }
    }

    /**
     * With feature false this always ends up in callNumber, the VoIP path.
     */
    public static void handleCallAction(Activity activity, String name, String callNumber) {
        handleCallAction(activity, name, callNumber, AppConstants.callBackCallOutReceiverAction, AppConstants.callBackCallOutEventAction, false);
    }

}
