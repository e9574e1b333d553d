/*
 * Maps request codes to sets of Android runtime permissions and checks whether they are granted.
 * When they are not, it shows an explanatory dialog, starts the system permission prompt, or opens
 * the app's settings screen. Callers pass a PermissionCallback that is parked in pendingListeners
 * under the request code. It is answered later from onRequestPermissionsResult, which the hosting
 * Activity has to forward, or from a dialog's Not now button, and is then removed. A
 * per-permission flag in the profile service records denials that come with no rationale, and once
 * any permission in a set carries that flag, the helper sends the user to settings instead of
 * prompting again.
 */
package com.zalrebex.zangi.core.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalrebex.zangi.AppEngine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.utils.contactcache.DisplayUtils;
import com.zalrebex.sociosnetwork.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PermissionHelper {

    public static final String TAG = "com.zalrebex.zangi.core.utils.m0";
    /**
     * Callbacks keyed by request code; a new request with the same code replaces the previous
     * callback, and each entry is removed once it is answered or once no prompt will be shown.
     */
    private static final HashMap<Integer, PermissionCallback> pendingListeners = new HashMap<>();


    /**
     * Prompts directly: request is true and show is false, so a missing permission goes straight
     * to the system prompt or to settings, with no explanatory dialog.
     */
    public static boolean requestPermission(Context context, int permissionType, PermissionCallback listener) {
        return checkAndRequest(context, permissionType, false, true,  listener);
    }

    /**
     * Takes its context from MainApplication and, like the overloads below, explains through a
     * dialog only when show is true; request stays false.
     */
    public static boolean requestPermission(int permissionType, boolean showDialog, PermissionCallback listener) {
        Context context = MainApplication.Companion.getContext();
        return checkAndRequest(context, permissionType, showDialog, false, listener);
    }

    /**
     * With show false, a missing permission is reported only by the false return, and the callback
     * is discarded without being called.
     */
    public static boolean requestPermission(Context context, int permissionType, boolean show, PermissionCallback listener) {
        return checkAndRequest(context, permissionType, show, false, listener);
    }

    /**
     * The methods from here on are further names that forward unchanged; only the three-argument
     * checkPermissions leads to the direct prompt.
     */
    public static boolean checkPermission(Context context, int permissionType, boolean show, PermissionCallback listener) {
        return requestPermission(context, permissionType, show, listener);
    }

    public static boolean checkPermissions(Context context, int permissionType, boolean show, PermissionCallback listener) {
        return requestPermission(context, permissionType, show, listener);
    }

    public static boolean checkPermissions(Context context, int permissionType, PermissionCallback listener) {
        return requestPermission(context, permissionType, listener);
    }

    public static boolean requestPermissions(Context context, int permissionType, boolean show, PermissionCallback listener) {
        return requestPermission(context, permissionType, show, listener);
    }

    public static boolean processPermissionRequest(Context context, int permissionType, boolean show, PermissionCallback listener) {
        return requestPermission(context, permissionType, show, listener);
    }

    public static boolean checkAndRequestPermission(Context context, int permissionType, boolean show, PermissionCallback listener) {
        return requestPermission(context, permissionType, show, listener);
    }

    public static boolean hasPermission(Context context, int permissionType, boolean show, PermissionCallback listener) {
        return requestPermission(context, permissionType, show, listener);
    }

    public static boolean hasPermission(int permissionType, boolean show, PermissionCallback listener) {
        return requestPermission(permissionType, show, listener);
    }

    /**
     * Returns true when every permission mapped to permissionType is already granted, and false
     * when one is missing or a check throws, after starting whichever follow-up show and request
     * select.
     */
    private static boolean checkAndRequest(Context context, int permissionType, boolean show, boolean request, PermissionCallback listener) {
        if (context == null) {
            context = MainApplication.Companion.getContext();
        }
        // maps the request code to the permissions it needs
        String[] permission = new String[0];
        switch (permissionType) {
            // 1000 and unknown codes map to no permissions, so the grant loop finds nothing
            // missing and the call returns true.
            case 1000: {
                break;
            }
            case 1001: {
                permission = new String[] {Manifest.permission.RECORD_AUDIO};
                break;
            }
            case 1002: {
                permission = new String[] {Manifest.permission.CAMERA};
                break;
            }
            case 1003: {
                permission = new String[] {Manifest.permission.READ_PHONE_STATE};
                break;
            }
            case 1005: {
                permission = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
                break;
            }
            case 1006: {
                permission = new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
                break;
            }
            // 1007 and 1015 share the storage permission but get different dialog texts.
            case 1007:
            case 1015: {
                permission = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
                break;
            }
            case 1009: {
                permission = new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
                break;
            }
            case 1010: {
                permission = new String[] {Manifest.permission.WRITE_CONTACTS};
                break;
            }
            case 1011: {
                permission = new String[] {Manifest.permission.CAMERA};
                break;
            }
            case 1012: {
                permission = new String[] {Manifest.permission.RECORD_AUDIO};
                break;
            }
            case 1013: {
                permission = new String[] {
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                        Manifest.permission.CHANGE_WIFI_STATE,
                        Manifest.permission.CHANGE_NETWORK_STATE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE
                };
                break;
            }
            case 1016: {
                permission = new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
                break;
            }
            default: {
                permission = new String[0];
                break;
            }
        }
        // Below API 23 permissions are granted at install time, so this returns true without
        // storing or calling the callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            // The callback is kept only when something may later answer it; with both show and
            // request false it is not stored.
            if (listener != null && (show || request)) {
                pendingListeners.put(permissionType, listener);
            }
            return processPermissionRequest(context, permission, permissionType, show, request);
        }
    }

    /**
     * Opens the system app-details screen for this package, where the user can grant permissions
     * the system no longer prompts for.
     */
    private static void openAppSettings(Context context) {
        if (context == null) {
            context = MainApplication.Companion.getContext();
        }

        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK is needed when the context is not an Activity, and NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and the recents
        // list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * Checks each permission and stops at the first one not granted; an empty array counts as
     * granted.
     */
    private static boolean processPermissionRequest(Context context, String[] permissions, int permissionType, boolean showDialog, boolean request) {
        if (context == null) {
            context = MainApplication.Companion.getContext();
        }
        boolean hasPermissions = true;

        for (String permission : permissions) {
            try {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    hasPermissions = false;
                    break;
                }
            } catch (SecurityException securityException) {
                // A SecurityException returns false with no dialog, no prompt and no change to the
                // stored callback.
                return false;
            }
        }
        if (hasPermissions) {
            // Everything is granted, so the asked flags are cleared, letting a later revocation
            // prompt again instead of opening settings; the callback is dropped without being
            // called.
            setPermissionAsked(permissions, false);
            pendingListeners.remove(permissionType);
            return true;
        } else {
            if (showDialog) {
                showPermissionDialog(context, null, null, null, permissionType, permissions);
            } else if (request) {
                // When any permission in the set carries the asked flag, the code treats the
                // system prompt as unavailable and opens settings, leaving the callback stored
                // until a later result for this code.
                if (wasPermissionAsked(permissions)) {
                    openAppSettings(context);
                } else if (context instanceof Activity) {
                    // The answer arrives in the Activity's onRequestPermissionsResult with
                    // permissionType as the request code, and it has to be forwarded to this
                    // class's onRequestPermissionsResult.
                    ActivityCompat.requestPermissions((Activity) context, permissions, permissionType);
                } else {
                    // Without an Activity no prompt can be shown, so nothing will answer the callback.
                    pendingListeners.remove(permissionType);
                }
            } else {
                // With neither show nor request, only the false return reports the missing
                // permission.
                pendingListeners.remove(permissionType);
            }
            return false;
        }
    }

    /**
     * Called after a system prompt; it passes no override, so each result comes from grantResults.
     */
    private static void notifyPermissionResults(String[] permissions, int[] grantResults, int permissionType) {
        deliverPermissionResults(permissions, grantResults, permissionType, null);
    }

    private static boolean allGranted(ArrayList<Pair<String, Boolean>> pairs) {
        for (Pair<String, Boolean> pair : pairs) {
            // An empty list yields false.
            if (!pair.second) {
                return  false;
            }
        }
        return !pairs.isEmpty();
    }

    /**
     * Pairs each permission with its grant state, hands the list and whether all were granted to
     * the stored callback, then removes it.
     */
    private static void deliverPermissionResults(String[] permissions, int[] grantResults, int permissionType, Boolean permitOverride) {
        ArrayList<Pair<String, Boolean>> list = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            // A non-null override forces every entry to that value, and an empty grantResults
            // marks every entry denied; otherwise CAMERA and RECORD_AUDIO with [0, -1] give
            // (CAMERA, true) and (RECORD_AUDIO, false).
            boolean granted = permitOverride != null ? permitOverride : grantResults != null && grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            list.add(new Pair<>(permission, granted));
        }
        if (pendingListeners.containsKey(permissionType)) {
            try {
                // Exceptions thrown by the callback are printed and swallowed, and the entry is
                // removed either way.
                pendingListeners.get(permissionType).onResult(list, allGranted(list));
            } catch (Exception e) {
                e.printStackTrace();
            }
            pendingListeners.remove(permissionType);
        } else {
            // Results for a code with no stored callback are only logged.
            Logger.error(TAG, "didnt registered listener");
        }
    }

    /**
     * Builds a non-cancelable dialog explaining why permissionType's permissions are needed and
     * shows it on the UI thread; nothing happens unless the context is an Activity that is not
     * finishing.
     */
    private static void showPermissionDialog(final Context context, final DialogInterface.OnDismissListener dismissListener, final DialogInterface.OnCancelListener cancelListener, final DialogInterface.OnKeyListener keyListener, final int permissionType, final String[] permission) {
        if (context == null || !(context instanceof Activity)) {
            return;
        }

        final Activity activity = (Activity) context;
        if (!activity.isFinishing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            // Codes without a case here, such as 1013, get a dialog with buttons but no title or
            // message.
            switch (permissionType) {
                case 1001: {
                    builder.setTitle(R.string.permission_microphone_title);
                    builder.setMessage(R.string.permission_microphone);
                    break;
                }
                case 1002: {
                    builder.setTitle(R.string.permission_camera_title);
                    builder.setMessage(R.string.permission_camera);
                    break;
                }
                case 1003: {
                    builder.setMessage("ExampleApp needs the call permission");
                    break;
                }
                case 1005: {
                    builder.setTitle(R.string.permission_location_title);
                    builder.setMessage(R.string.permission_location);
                    break;
                }
                case 1006: {
                    builder.setMessage(R.string.permission_contacts_message);
                    break;
                }
                case 1007: {
                    builder.setTitle(R.string.permission_storage_title);
                    builder.setMessage(R.string.permission_storage);
                    break;
                }
                case 1008: {
                    builder.setTitle(R.string.permission_call_sms_ask_title);
                    builder.setMessage(R.string.permission_call_sms_ask);
                    break;
                }
                case 1009: {
                    builder.setTitle(R.string.permission_camera_microphone_title);
                    builder.setMessage(R.string.permission_camera_microphone);
                    break;
                }
                case 1010: {
                    builder.setTitle(R.string.permission_storage_contacts_title);
                    builder.setMessage(R.string.permission_storage_contacts);
                    break;
                }
                case 1011: {
                    builder.setTitle(R.string.permission_storage_camera_title);
                    builder.setMessage(R.string.permission_storage_camera);
                    break;
                }
                case 1012: {
                    builder.setTitle(R.string.permission_storage_microphone_title);
                    builder.setMessage(R.string.permission_storage_microphone);
                    break;
                }
                case 1015: {
                    builder.setTitle(R.string.permission_storage_title);
                    builder.setMessage(R.string.permission_storage_delete_account);
                    break;
                }
                case 1016: {
                    builder.setMessage(R.string.permission_contacts_message);
                    break;
                }
                default:
                    break;
            }
            // Once a permission in the set carries the flag, the positive button opens settings,
            // because the system prompt is treated as unavailable.
            if (wasPermissionAsked(permission)) {
                builder.setPositiveButton(R.string.permission_settings_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openAppSettings(context);
                    }
                });

                builder.setNegativeButton(R.string.permission_not_now_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Not now answers the callback with an empty list and false, then removes
                        // it.
                        if (pendingListeners.containsKey(permissionType)) {
                            try {
                                pendingListeners.get(permissionType).onResult(new ArrayList<>(), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            pendingListeners.remove(permissionType);
                        } else {
                            Logger.error(TAG, "didnt registered listener");
                        }
                        dialogInterface.cancel();
                    }
                });
            } else {
                builder.setPositiveButton(R.string.permission_continue_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (permission != null) {
                            // Starts the system prompt; its result comes back through
                            // onRequestPermissionsResult with the same code.
                            ActivityCompat.requestPermissions((Activity) context, permission, permissionType);
                        }
                    }
                });

                builder.setNegativeButton(R.string.permission_not_now_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (pendingListeners.containsKey(permissionType)) {
                            try {
                                pendingListeners.get(permissionType).onResult(new ArrayList<>(), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            pendingListeners.remove(permissionType);
                        } else {
                            Logger.error(TAG, "didnt registered listener");
                        }
                        dialogInterface.cancel();
                    }
                });
            }
            long id = Thread.currentThread().getId();
            // On the main thread the dialog is created and shown directly; from any other thread
            // the same steps are posted to the Activity's UI thread, where dialogs have to be
            // shown.
            if (id == context.getMainLooper().getThread().getId()) {
                AlertDialog dialog = builder.create();
                if (cancelListener != null) {
                    dialog.setOnCancelListener(cancelListener);
                }
                if (keyListener != null) {
                    dialog.setOnKeyListener(keyListener);
                }
                if (dismissListener != null) {
                    dialog.setOnDismissListener(dismissListener);
                }
                // Not cancelable, so back presses and outside touches do not dismiss it, and one
                // of the two buttons has to be chosen.
                dialog.setCancelable(false);
                if (!activity.isFinishing() && !dialog.isShowing()) {
                    dialog.show();
                    Window window = dialog.getWindow();
                    if (window != null) {
                        // Sets the width to DisplayUtils.getNinetyPercentWidth for the activity
                        // and the height to fit the content; only the main-thread path does this.
                        window.setLayout(DisplayUtils.getNinetyPercentWidth(activity), WindowManager.LayoutParams.WRAP_CONTENT);
                    }
                }
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog dialog = builder.create();
                        if (cancelListener != null) {
                            dialog.setOnCancelListener(cancelListener);
                        }
                        if (keyListener != null) {
                            dialog.setOnKeyListener(keyListener);
                        }
                        if (dismissListener != null) {
                            dialog.setOnDismissListener(dismissListener);
                        }
                        dialog.setCancelable(false);
                        if (!((Activity) context).isFinishing() && !dialog.isShowing()) {
                            try {
                                // Unlike the main-thread path, show is wrapped in a catch and the
                                // window is not resized.
                                dialog.show();
                            } catch (Exception e) {
                                // prevent crashes...
                            }

                        }
                    }
                });
            }
        }
    }

    /**
     * Stores status for each permission in the profile service, under the prefix followed by the
     * permission name.
     */
    private static void setPermissionAsked(String[] permissions, boolean status) {
        for (String permission : permissions) {
            AppEngine.getInstance().getProfileService().putBoolean("permissions_api23_" + permission, status, true);
        }
    }

    /**
     * True if any permission in the set carries the flag; an empty set gives false.
     */
    private static boolean wasPermissionAsked(String[] permissions) {
        boolean asked = false;
        for (String permission: permissions) {
            asked |= AppEngine.getInstance().getProfileService().getBoolean("permissions_api23_" + permission, false);
        }
        return asked;
    }


    /**
     * Has to be called from the Activity's own onRequestPermissionsResult; a null or non-Activity
     * context drops the result and leaves the callback stored.
     */
    public static void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults) {
        if (context == null || !(context instanceof Activity)) {
            return;
        }

        for (int i = 0; i < permissions.length; i++) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permissions[i]);
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            // A denial with no rationale to show is recorded so that later requests open settings;
            // a denial where showRationale is true leaves the flag unset, so the next request
            // prompts again.
            if (!showRationale && !granted) {
                setPermissionAsked(new String[] {permissions[i]}, true);
            }
        }
        PermissionHelper.notifyPermissionResults(permissions, grantResults, requestCode);
    }

    @FunctionalInterface
    public interface PermissionCallback {
         void onResult(ArrayList<Pair<String, Boolean>> listStat, boolean isAllGranted);
    }

}
