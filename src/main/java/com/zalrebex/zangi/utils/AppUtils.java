/*
 * Static helpers for the app's screens and contact features: density and screen-size math,
 * phone-number and text parsing, search-term highlighting in text views, bitmap loading and
 * circular or rounded cropping, address-book photo lookup and recorder amplitude smoothing.
 * Account deletion runs as a chain: confirmAndDeleteAccount checks permissions,
 * performAccountDeletion moves the network work to a pool thread, the server either deletes the
 * account or verifies it, and clearAllAccountDataAndRestart wipes local data in the background,
 * relaunches MainActivity and kills the process. State lives in static fields: the lazily cached
 * screen size, the running smoothed amplitude, a message queue and two highlight spans. The spans
 * are built from the application context when the class loads, so that context must exist before
 * any member here is first used.
 */
package com.zalrebex.zangi.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.db.DatabaseHelper;
import com.zalrebex.zangi.core.managers.AvatarManager;
import com.zalrebex.zangi.core.managers.AvatarSizeType;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.PreferenceKeys;
import com.zalrebex.zangi.managers.LogoutCleaner;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.EmptyActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.callbacks.CompletionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static and the class keeps no per-instance data, so it is used without creating
 * an object.
 */
public class AppUtils {

    /**
     * Log tag passed to Logger.error by the flag loader and by the background account wipe.
     */
    private static String className = "com.zalrebex.zangi.utils.y0";
    /**
     * Matches the first run of digits and hyphens, so a leading minus sign is kept: in "abc-42x"
     * the match is "-42". A run such as "3-4" also matches, fails to parse, and the parse helpers
     * then log and return 0.
     */
    public static Pattern numberPattern = Pattern.compile("[\\-0-9]+");
    /**
     * Created once when the class loads; volatile so that a replacement reference is seen by every
     * thread that reads it.
     */
    public static volatile MessageThread globalQueue = new MessageThread("globalQueue");

    /**
     * Reads the default display through the application context on every call, so it needs no
     * activity and caches nothing, unlike getCachedScreenSize.
     */
    public static Point getScreenSize() {
        Display display = ((WindowManager) MainApplication.Companion.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Package-private entry that the background wipe in clearAllAccountDataAndRestart calls.
     */
    static void clearCurrentUserCache(){
        clearUserCaches();
    }

    /**
     * All work is keyed by the default display name. When the stored profile has no image, the
     * language is reset and the avatar is dropped from the cache manager. After that the
     * profile-image directory is deleted from disk, and the image cache, loaded bitmap and contact
     * avatar for that name are removed in both cases.
     */
    private static void clearUserCaches() {
        String username = PhoneUtils.getDefaultDisplayName();
        if (TextUtils.isEmpty(ProfileService.getInstance().getProfile(username).getImg())) {
            ProfileService.getInstance().setLanguage(username);
            AvatarManager.INSTANCE.removeAvatarFromCachManager(username);
        }
        ImageFileUtils.deleteRecursively(new File(StoragePaths.INSTANCE.getProfileImageDir()));
        ProfileService.getInstance().setFlag(username, true);
        ProfileService.getInstance().setFlag(username, false);
        AvatarManager.INSTANCE.removeProfileImageCache(username);
        AvatarImageLoader.INSTANCE.removeBitmap(username);
        AvatarManager.INSTANCE.removeContactAvatarForRecalculate(username);
        ProfileService.getInstance().setPhone(username);
    }


    /**
     * Returns true only when the whole string parses as a signed long. A leading '+' or '-' is
     * allowed, but spaces, decimals and values outside the long range give false, e.g.
     * "12345678901234567890". A null argument also ends in the caught exception and gives false.
     */
    public static boolean isNumeric(String str) {
        try {
            Long l = Long.parseLong(str);
        } catch (NumberFormatException exception) {
            return false;
        }

        return true;
    }


    /**
     * Measures HomeActivity's window when that instance exists, otherwise EmptyActivity's through
     * its weak reference. When neither is available the array stays {0, 0}, so callers must read
     * zeros as "unknown".
     */
    public static int[] getActivityDisplaySize() {
        int[] wh = new int[2];

        Display display = null;
        if (HomeActivity.getInstance() != null) {
            display = HomeActivity.getInstance().getWindowManager().getDefaultDisplay();
        } else if (EmptyActivity.Companion.getInstance() != null && EmptyActivity.Companion.getInstance().get() != null) {
            display = EmptyActivity.Companion.getInstance().get().getWindowManager().getDefaultDisplay();
        }

        if (display != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            wh[0] = displayMetrics.widthPixels;
            wh[1] = displayMetrics.heightPixels;
        }

        return wh;
    }

    public static int getStatusBarHeight() {
        Resources resources = MainApplication.Companion.getContext().getResources();
        // Looks up the platform's own status_bar_height dimension by name. getIdentifier returns 0
        // when no such resource exists, which makes this method return 0.
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Returns the first signed integer found anywhere in the text: "Room 12 of 30" gives 12. Null
     * text, no digits, or a match that fails to parse (out of int range, or "3-4") all give 0, and
     * parse failures are logged.
     */
    public static Integer parseFirstInt(String text) {
        int num = 0;
        if (text == null) {
            return num;
        }
        try {
            Matcher matcher = numberPattern.matcher(text);
            if (matcher.find()) {
                num = Integer.parseInt(matcher.group(0));
            }
        } catch (Exception e) {
            Logger.error("parseInt", e.getMessage());
        }
        return num;
    }

    /**
     * Same rules as parseFirstInt but with long range: "id: -7" gives -7, and "99999999999" parses
     * here although it would give 0 as an int.
     */
    public static Long parseFirstLong(String text) {
        long num = 0;
        if (text == null) {
            return num;
        }
        try {
            Matcher matcher = numberPattern.matcher(text);
            if (matcher.find()) {
                num = Long.parseLong(matcher.group(0));
            }
        } catch (Exception e) {
            Logger.error("parseLong", e.getMessage());
        }
        return num;
    }

    /**
     * checkPermission with request code 1007 either returns true at once, and deletion runs here,
     * or later invokes the callback. The callback starts deletion whether or not allGranted is
     * set, so both paths reach performAccountDeletion.
     */
    public static void confirmAndDeleteAccount(final Activity activity, final boolean isUserDelete, final CompletionCallback onComplete) {
        if (PermissionHelper.checkPermission(activity, 1007, true, (permissions, allGranted) -> {
                performAccountDeletion(activity, isUserDelete, onComplete);
        })) {
            performAccountDeletion(activity, isUserDelete, onComplete);
        }
    }

    /**
     * Does nothing but show a not-connected toast when the network service is inactive. Otherwise
     * it shows a progress dialog, with an empty title when the user did not ask for deletion, and
     * runs the blocking HTTP calls on AsyncTask's pool so the UI thread stays free.
     */
    private static void performAccountDeletion(final Activity activity, final boolean isUserDelete, final CompletionCallback onComplete) {
        if (NotificationHelper.getInstance().getNetworkService().isActive()) {
            String message = isUserDelete ? activity.getResources().getString(R.string.deleting_account) : "";
            ProgressDialogHelper.showProgress(activity, message, activity.getResources().getString(R.string.please_wait), true);

            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // For a user request the server deletes the account of the current username;
                    // only an OK result leads to the local wipe and restart, while a null or
                    // failed result only closes the dialog.
                    if (isUserDelete) {
                        ServiceResult<String> serviceResult = HttpRequestService.getInstance().deleteAccount(MessageTextHelper.getUsername());
                        if (serviceResult != null && serviceResult.isOk()) {
                            clearAllAccountDataAndRestart(activity, onComplete);
                        } else {
                            ProgressDialogHelper.dismissProgressDialog();
                        }
                    } else {
                        verifyAndPerformDeletion(activity, onComplete);
                    }
                }
            });
        } else {
            BaseCallScreenFragment.showCustomToastRes(MainApplication.Companion.getContext(), R.string.not_connected);
        }
    }

    /**
     * Re-renders the digits with the default locale's numerals while keeping the leading '+' and
     * any leading zeros. Example: "+0049" loses its plus to give "0049", parses to 49, formats as
     * "49", and gets two zero digits prepended to give "+0049". Input that does not parse as a
     * long, such as "12-34", comes back unchanged, and null stays null.
     */
    public static String normalizePhoneNumber(String inputNumber) {
        if (inputNumber != null) {
            boolean plus = inputNumber.startsWith("+");
            String source = inputNumber;
            if (plus) {
                // startsWith has already confirmed the '+' is at index 0, so this keeps everything
                // after it.
                inputNumber = inputNumber.substring(inputNumber.indexOf("+") + 1, inputNumber.length());
            }
            try {
                Long input = Long.parseLong(inputNumber);
                String convertedString = String.valueOf(input);
                // Counts the leading zeros that parsing dropped, e.g. 2 for "0049" against "49".
                int len = inputNumber.length() - convertedString.length();
                NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
                // Turns grouping off so that no thousands separators appear inside the number.
                format.setGroupingUsed(false);
                String dst = format.format(input);
                if (len > 0) {
                    // Pads with the locale's own zero digit so the padding matches the formatted
                    // digits.
                    String toPrepend = format.format(0L);
                    for (int i = 0; i < len; i++) {
                        dst = toPrepend + dst;
                    }
                }

                return plus ? "+" + dst : dst;
            } catch (NumberFormatException nfe) {
                return source;
            }
        }

        return inputNumber;
    }

    /**
     * The class allows digits, commas and '+', in any position and in any count. The empty string
     * matches, "+1,2" matches and "+1 2" does not; the pattern is compiled anew on each call.
     */
    public static boolean isDigitsAndPlus(String str) {
        String reqex = "[0-9,+]*";
        Pattern pattern = Pattern.compile(reqex);
        Matcher matcher = pattern.matcher(str);
        if (matcher.matches()) {
            return true;
        }
        return false;
    }

    /**
     * Uses the system density without rounding: 10 dp at density 2.75 gives 27.5 px.
     */
    public static float dpToPx(final float value) {
        return value * Resources.getSystem().getDisplayMetrics().density;
    }

    public static int pxToDp(final int value) {
        // Divides by the system density and rounds to the nearest dp: 100 px at 2.75 gives 36.36,
        // which rounds to 36.
        return Math.round(value / Resources.getSystem().getDisplayMetrics().density);
    }

    public static float spToPx(Resources res, float sp) {
        // Uses scaledDensity from the given resources, so the user's font-size setting is included
        // in the result.
        return sp * res.getDisplayMetrics().scaledDensity;
    }

    /**
     * True when the whole string is made of characters from the class shown, and true for an empty
     * string; the pattern is compiled on each call.
     */
    public static boolean isUnreservedChars(final String str) {
        String reqex = "[a-zA-Z0-9=+,-_.~*]*";

        Pattern pattern = Pattern.compile(reqex);
        Matcher matcher = pattern.matcher(str);
        if (matcher.matches()) {
            return true;
        }
        return false;
    }

    /**
     * This path runs when deletion was not asked for by the user. It wipes only when the server
     * call succeeds and its body reads "true" in any case. A failed or null result closes the
     * dialog; a successful result with any other body changes nothing.
     */
    private static void verifyAndPerformDeletion(final Activity activity, final CompletionCallback onComplete) {
        ServiceResult<String> verifyResult = HttpRequestService.getInstance().checkIsPasswordExist("", "", "");
        if (verifyResult != null && verifyResult.isOk()) {
            if (verifyResult.getBody().toString().equalsIgnoreCase("true")) {
                clearAllAccountDataAndRestart(activity, onComplete);
            }
        } else {
            ProgressDialogHelper.dismissProgressDialog();
        }
    }

    /**
     * Opens flags/<lang in lower case>.png from the APK assets. If the asset is missing, the open
     * fails and is logged, the stream stays null, and decodeStream yields null, so the caller gets
     * null. A null lang throws before the try block.
     */
    public static Bitmap loadFlagFromAssets(String lang) {
        AssetManager am = MainApplication.Companion.getContext().getAssets();

        InputStream stream = null;
        try {
            stream = am.open("flags/" + lang.toLowerCase() + ".png");
        } catch (IOException e) {
            Logger.error(className, "getFlagFromAssets EX = " + e.toString());
        }

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            Logger.error(className, e.toString());
        } finally {
            // The stream is closed in finally even when decoding throws, and errors from close are
            // ignored.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

        return bitmap;
    }


    /**
     * Prepends '+' and drops everything from the first '@' on: "37411222333@host" gives
     * "+37411222333", "123" gives "+123", and null gives an empty string.
     */
    public static String toPlusNumber(String numberString) {
        if (numberString == null) return "";
        if (!numberString.contains("@")) {
            return "+" + numberString;
        } else {
            int index = numberString.indexOf("@");
            String st = numberString.substring(0, index);
            return "+" + st;
        }
    }

    /**
     * Decodes quoted-printable bytes: each "=XY" becomes one byte with value 16*X + Y, and every
     * other byte is copied as is. Example: "A=3DB" gives 'A', 0x3D, 'B'. If an '=' has fewer than
     * two bytes after it, the index error is caught and the whole result is null; null input also
     * gives null.
     */
    public static byte[] decodeQuotedPrintable(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i];
            if (b == '=') {
                try {
                    // The pre-increments consume the two hex digits, so the loop carries on after
                    // them.
                    int u = Character.digit((char) bytes[++i], 16);
                    int l = Character.digit((char) bytes[++i], 16);
                    // write(int) keeps only the low 8 bits of the combined value.
                    buffer.write((char) ((u << 4) + l));
                } catch (Exception e) {
                    return null;
                }
            } else {
                buffer.write(b);
            }
        }
        byte[] arr = buffer.toByteArray();
        // The bytes were already copied by toByteArray; closing a ByteArrayOutputStream does
        // nothing, so its error is ignored.
        try {
            buffer.close();
        } catch (Exception e) {
        }
        return arr;
    }

    /**
     * The one-element array lets the permission callback store its result. The method returns
     * whatever res[0] holds when checkPermission returns: the looked-up id when permission (code
     * 1010) is already held, otherwise -1 unless the callback has already run.
     */
    public static long getContactIdByNumber(final String number, final Context context) {
        final long[] res = {-1};
        if (PermissionHelper.checkPermission(context, 1010, true, (permissions, allGranted) -> {
                        if (allGranted)
                            res[0] = lookupContactIdByNumber(number, context);
                })) {
            res[0] = lookupContactIdByNumber(number, context);
        }
        return res[0];
    }

    /**
     * Exponential smoothing with weight 0.4 on the old value: new = 0.4 * old + 0.6 * amplitude.
     * With an old value of 1000 and an amplitude of 2000 the result is 1600. The value sits in a
     * static field shared by every caller and recorder and is never reset here.
     */
    public static double updateSmoothedAmplitude(android.media.MediaRecorder recorder) {
        double alpha = 0.4;
        double amp = getRecorderAmplitude(recorder);
        smoothedAmplitude = alpha * smoothedAmplitude + (1 - alpha) * amp;
        return smoothedAmplitude;
    }

    /**
     * One shared span, built at class load, used by setHighlightedText, createHighlightedSpannable
     * and insertHighlightedText.
     */
    private static TextAppearanceSpan searchHighlightSpan = new TextAppearanceSpan(MainApplication.Companion.getContext(), R.style
            .searchTextHiglight);
    /**
     * A separate instance with the same style, exposed publicly for callers outside this class.
     */
    public static TextAppearanceSpan highlightTextSpankeyPad = new TextAppearanceSpan(MainApplication.Companion.getContext(), R.style
            .searchTextHiglight);

    /**
     * Filled on first use by getCachedScreenSize and never cleared here, so the first measurement
     * is reused for the life of the process.
     */
    private static int[] cachedScreenSize = null;
    /**
     * Running value that updateSmoothedAmplitude reads and overwrites on each call.
     */
    private static double smoothedAmplitude = 0.0;

    /**
     * Maps type keys to localized labels. Null and unknown keys fall back to the mobile label, and
     * a null context returns null before any lookup.
     */
    public static String getPhoneTypeLabel(String stringType, Context context) {
        if (context == null) return null;

        if (stringType == null) {
            return context.getString(R.string.title_mobile);
        }

        switch (stringType) {
            case "mobile":
                return context.getString(R.string.title_mobile);

            case "home":
                return context.getString(R.string.title_home);

            case "work":
                return context.getString(R.string.title_work);

            case "other":
                return context.getString(R.string.title_other);

            case "pager":
                return context.getString(R.string.title_pager);

            case "fax_home":
                return context.getString(R.string.title_home_fax);

            case "fax_work":
                return context.getString(R.string.title_work_fax);

            case "main":
                return context.getString(R.string.title_main);

            default:
                return context.getString(R.string.title_mobile);
        }
    }

    /**
     * Joins with bare commas and no spaces: ["1","2","3"] gives "1,2,3". An empty list and null
     * both give an empty string.
     */
    public static String joinWithCommas(ArrayList<String> numbers) {
        if (numbers == null) return "";

        StringBuilder phones = new StringBuilder();
        for (int i = 0; i < numbers.size(); ++i) {
            phones.append(numbers.get(i));
            if (i != numbers.size() - 1) {
                phones.append(",");
            }
        }
        return phones.toString();
    }

    /**
     * Scans from the end so that deleteCharAt never shifts characters that have not been checked
     * yet. "+1 (555) 010" gives "1555010", or "+1555010" with savePlus; a '+' is kept wherever it
     * appears, not only in front.
     */
    public static String stripNonDigits(String number, boolean savePlus) {
        if (number == null) return null;
        StringBuilder numberBuilder = new StringBuilder(number);
        String allowedChars = "0123456789";
        if (savePlus) {
            allowedChars += "+";
        }
        for (int i = numberBuilder.length() - 1; i >= 0; --i) {
            String s = numberBuilder.substring(i, i + 1);
            if (!allowedChars.contains(s)) {
                numberBuilder.deleteCharAt(i);
            }
        }

        return numberBuilder.toString();
    }

    /**
     * The registration id and database name are read before the background wipe, because the wipe
     * later clears the configuration service these values come from. onComplete runs at once on
     * the calling thread, which on the performAccountDeletion path is a pool thread, before any
     * data is removed.
     */
    private static void clearAllAccountDataAndRestart(final Context context, final CompletionCallback onComplete) {
        final String registrationId = ZangiEngine.getInstance().getConfigurationService().
                getString(PreferenceKeys.REGISTRATION_ID_KEY, "");
        // The database file is named after the identity display name for a fixed key, plus ".db",
        // and is deleted as the last wipe step.
        final String dbName = PhoneUtils.getIdentityDisplayName("zangi") + ".db";
        if (onComplete != null) {
            onComplete.onComplete();
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The steps run in order inside one try block, so an exception skips all
                    // remaining steps and is only logged. onPostExecute still runs after that, and
                    // the restart happens anyway.
                    LogoutCleaner.clean(context);
                    HttpRequestService.getInstance().unregisterPushNotification(registrationId, false);
                    NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().clear();
                    // The preferences file name contains the own profile's key, so this step must
                    // run while the profile can still be read, before the configuration is cleared
                    // and the database deleted.
                    context.getSharedPreferences(AppConstants.hashMapFromPreferenceKey +
                            ZangiEngine.getInstance().getZangiProfileService().getMyProfile().getKey(), Context.MODE_PRIVATE)
                            .edit().clear().apply();

                    clearCurrentUserCache();
                    ZangiEngine.getInstance().getConfigurationService().clear();
                    NotificationHelper.getInstance().clearActiveNotificationIds();
                    HttpRequestService.getInstance().stop();
                    NotificationHelper.getInstance().stopEngine();
                    DatabaseHelper.DatabaseManager.deleteDatabase(context, dbName);
                }
                catch (Exception ex) {
                    Logger.error(className, "Error" + ex.getMessage());
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Only a BaseFragmentActivity context gets its dialog dismissed. onPostExecute
                // already runs on the main thread, so runOnUiThread runs the dismissal right away.
                if (context instanceof BaseFragmentActivity) {
                    ((BaseFragmentActivity) context).runOnUiThread(ProgressDialogHelper::dismissProgressDialog);
                }

                // Marks the session as logged out and detaches the foreground activity before the
                // restart.
                SessionManager.INSTANCE.setLoggedOut(true);
                NotificationHelper.getInstance().getAudioHelper().setRegistrationComplete(false);
                NotificationHelper.getInstance().setForegroundActivity((Activity) null);
                Intent i = new Intent(MainApplication.Companion.getContext(), MainActivity.class);
                // CLEAR_TASK together with NEW_TASK makes MainActivity the root of a fresh task;
                // NEW_TASK is needed because the start comes from the application context, not an
                // activity.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainApplication.Companion.getContext().startActivity(i);
                // Killing this process right after the start request drops every bit of in-memory
                // state that the wipe steps did not reach.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor(), new Void[0]);
    }
    /**
     * Draws the source through a clamped BitmapShader into a rounded rectangle with corner radius
     * pixels. The output is a new ARGB_8888 bitmap of the same size with transparent corners, and
     * the source is not changed.
     */
    public static Bitmap roundCorners(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Shader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        return output;
    }

    /**
     * Uses the shared search span; the return value follows setHighlightedTextWithSpan.
     */
    public static boolean setHighlightedText(TextView view, CharSequence str, String highlight,
                                             TextView.BufferType bufferType) {
        return setHighlightedTextWithSpan(view, str, highlight, searchHighlightSpan, bufferType);
    }

    /**
     * Same matching as setHighlightedText with the shared search span, but returns the Spannable
     * instead of setting it on a view.
     */
    public static Spannable createHighlightedSpannable(CharSequence str, String highlight) {
        return createSpannableWithSpan(str, highlight, searchHighlightSpan);
    }
    /**
     * Returns null for null text and a plain copy when nothing matches, including for an empty
     * highlight. When the match follows a space, the span includes that space: for "John Smith"
     * and "smi", " smi" is found at 4 with length 4, so the span covers 4..8, " Smi".
     */
    public static Spannable createSpannableWithSpan(CharSequence str, String highlight,Object span) {
        if (str == null) {
            return null;
        }

        int[] range = findHighlightRange(str.toString(), highlight);
        if (range[0] == -1) {
            return new SpannableString(str);
        }

        SpannableString result = new SpannableString(str);
        result.setSpan(span, range[0], range[0] + range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * Returns true when the highlight was found or is empty, and false when a non-empty highlight
     * is missing; the text is set in both cases. For null text the view is left untouched and the
     * result is false.
     */
    public static boolean setHighlightedTextWithSpan(TextView view, CharSequence str, String highlight, Object span,
                                                     TextView.BufferType bufferType) {
        if (str == null) {
            return false;
        }

        int[] range = findHighlightRange(str.toString(), highlight);

        boolean accepted = false;
        if (range[0] == -1) {
            view.setText(str, bufferType);
            accepted = TextUtils.isEmpty(highlight);
        } else {
            SpannableString result = new SpannableString(str);
            result.setSpan(span, range[0], range[0] + range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(result, bufferType);
            accepted = true;
        }

        return accepted;
    }

    /**
     * With no match, the text replaces the current selection, or is appended when
     * getSelectionStart reports -1, and focus is cleared. With a match, the highlighted copy is
     * appended at the end whatever the selection is. Any exception is swallowed and the method
     * returns false.
     */
    public static boolean insertHighlightedText(EditText editText, CharSequence str, String highlight) {
        if (str == null) {
            return false;
        }
        boolean accepted = false;
        try {
            int[] range = findHighlightRange(str.toString(), highlight);

            if (range[0] == -1) {
                final int selectionStart = editText.getSelectionStart();
                final int selectionEnd = editText.getSelectionEnd();

                if (selectionStart < 0) {
                    editText.append(str);
                } else {
                    // min and max are needed because a selection dragged backwards has its start
                    // after its end.
                    editText.getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), str, 0, str.length());
                    editText.clearFocus();
                }
                accepted = TextUtils.isEmpty(highlight);
            } else {
                SpannableString result = new SpannableString(str);
                result.setSpan(searchHighlightSpan, range[0], range[0] + range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                editText.append(result);
                accepted = true;
            }
        } catch (Exception e) {
        }
        return accepted;

    }

    /**
     * Returns {start, length} for a case-insensitive match that is either at the start of the text
     * or at a word start after a space; start is -1 when nothing matches. An empty highlight gives
     * {-1, 0}. A match after a space counts that space: "Ann Lee" with "lee" gives {3, 4}, while
     * "Alee" with "lee" gives -1.
     */
    public static int[] findHighlightRange(String text, String highlight) {
        int[] range = new int[2];
        int start = -1;
        if (!TextUtils.isEmpty(highlight)) {
            // Both sides are lowercased in the default locale, so the match ignores case.
            text = text.toLowerCase(Locale.getDefault());
            highlight = highlight.toLowerCase(Locale.getDefault());
            if (text.startsWith(highlight)) start = 0;
            else {
                highlight = " " + highlight;
                start = text.indexOf(highlight);
            }
            range[1] = highlight.length();
        }
        range[0] = start;
        return range;
    }

    public static String passThrough(final String param) {
        // Returns its argument unchanged; null stays null.
        return param;
    }

    /**
     * Rounds up after scaling: 1.5 dp at density 2.625 gives 3.9375, which becomes 4. Zero returns
     * 0 without reading the display metrics.
     */
    public static int dpToPxCeil(float dp) {
        if(dp == 0) {
            return 0;
        }
        return (int) Math.ceil(Resources.getSystem().getDisplayMetrics().density * dp);
    }

    public static int getDefaultLimit() {
        return 30;
    }

    /**
     * Converts dp to pixels using the current density.
     */
    public static int scaleDpToPx(int dpValue) {
        // The cast truncates toward zero: 3 dp at density 2.625 gives 7.875, which becomes 7.
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * density);
    }

    public static int dpToPxWithResources(float dpValue,Resources resources) {
        // applyDimension multiplies by the density of the given resources, and the int cast
        // truncates the result.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dpValue,
                resources.getDisplayMetrics()
        );
    }

    public static int getScreenHeight(FragmentActivity activity) {
        // The height in pixels of the activity's default display, read on each call.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Converts with the physical dpi along the chosen axis, at 2.54 cm per inch: 1 cm at xdpi 420
     * gives about 165.35 px. If the window manager or display is missing, the fresh metrics keep a
     * dpi of 0 and the result is 0.
     */
    public static float cmToPixels(float cm, boolean horizontal) {
        DisplayMetrics dm = new DisplayMetrics();

        WindowManager wm = (WindowManager) MainApplication.Companion.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm!=null){
            Display display = wm.getDefaultDisplay();
            if (display!=null){
                display.getMetrics(dm);
            }
        }

        float  ppi = horizontal ? dm.xdpi : dm.ydpi;
        return cm / 2.54f * ppi;
    }

    /**
     * Size of a location message's static map image as "widthxheight": the screen width, kept
     * inside the map service's 640 px limit, and half of it.
     */
    public static String getMapImageSize(Context context) {
        // A width of 1080 is capped to 640 and gives "640x320"; a width of 480 gives "480x240".
        // The half is integer division, so 601 gives 300.
        int width = Math.min(getCachedScreenSize(context)[0], 640);
        return width + "x" + width / 2;
    }

    /**
     * The size is computed once, from the first context passed in; later calls return the same
     * array and ignore their context.
     */
    public static int[] getCachedScreenSize(Context context) {
        if (AppUtils.cachedScreenSize == null) {
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = manager.getDefaultDisplay();
            int[] size = new int[2];
            Point point = new Point();
            display.getSize(point);
            size[0] = point.x;
            // Subtracts the status bar so the height covers only the area below it.
            size[1] = point.y - AppUtils.getStatusBarHeight();
            AppUtils.cachedScreenSize = size;
        }

        return AppUtils.cachedScreenSize;
    }

    /**
     * Decodes a bitmap in ARGB_8888 from the file at the given path.
     *
     * @param filePath The full path of the file to decode
     * @return The decoded bitmap, or null if decoding fails
     */
    public static Bitmap decodeBitmapFromFile(String filePath) {

        Bitmap bm = null;
        try {
            // A missing or unreadable file makes the FileInputStream constructor throw, which is
            // caught and turns into a null result.
            File f = new File(filePath);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // set options
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bm = BitmapFactory.decodeStream(new FileInputStream(f), null, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bm;
    }

    public static float dpToPxHalfRounded(final Resources res, float dp) {
        // Adds 0.5 so that a later int cast rounds to the nearest pixel; 10 dp at density 1.5
        // returns 15.5.
        return (dp * res.getDisplayMetrics().density + 0.5f);
    }

    /**
     * Asks the contacts provider for the contact's photo, preferring the high-resolution version,
     * and decodes it. The result is null when the contact has no photo.
     */
    public static Bitmap loadContactPhoto(Long id, Context context) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                contactUri, true);
        if (is != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTargetDensity = 160;
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }
        return null;
    }

    /**
     * For a single number, the image file stored under the number without '+' is tried first; for
     * call-log use it then falls back to the address-book photo, looking the id up by number when
     * id is negative. For several numbers, the first number with a stored image wins. For call-log
     * use the fallback then needs a contact whose ppUriSuffix is set, taken from the given id or
     * from each number's looked-up id in turn. Null or empty lists give null.
     */
    public static Bitmap loadContactAvatar(ArrayList<ContactNumber> contactNumbers, Long id, Context context, boolean callLog) {
        Bitmap bitmap = null;
        if (contactNumbers != null && !contactNumbers.isEmpty()) {
            int count = contactNumbers.size();
            if (count == 1) {
                bitmap = BitmapFactory.decodeFile(ProfileService.getInstance().getValue(contactNumbers.get(0).getNumber().replace("+", "")), new BitmapFactory.Options());
                if (bitmap == null) {
                    if (callLog) {
                        if (id < 0) {
                            id = getContactIdByNumber(contactNumbers.get(0).getNumber(), context);
                        }
                        // The id must be non-negative and known to the contact manager before the
                        // photo is read.
                        if (id >=0 && NotificationHelper.getInstance().getContactManager().getContactById(id) != null) {
                            bitmap = loadContactPhoto(id, context);
                        }
                    }
                }
            } else if (contactNumbers.size() > 1) {
                for (int i = 0; i < contactNumbers.size(); i++) {
                    bitmap = BitmapFactory.decodeFile(ProfileService.getInstance().getValue(contactNumbers.get(i).getNumber().replace("+", "")), new BitmapFactory.Options());
                    if (bitmap != null) {
                        return bitmap;
                    }
                }
                // Reached only when no stored image was found, since the loop returns on the first
                // hit.
                if (bitmap == null) {
                    if (callLog) {
                        if (id >= 0) {
                            ZangiContact zangiContact = NotificationHelper.getInstance().getContactManager().getContactById(id);
                            if (zangiContact != null && zangiContact.getPpUriSuffix() != null) {
                                bitmap = loadContactPhoto(id, context);
                            }
                        } else {
                            for (int i = 0; i < contactNumbers.size(); i++) {
                                id = getContactIdByNumber(contactNumbers.get(i).getNumber(), context);
                                if (id >= 0) {
                                    ZangiContact contact = NotificationHelper.getInstance().getContactManager().getContactById(id);
                                    if (contact != null && contact.getPpUriSuffix() != null) {
                                        bitmap = loadContactPhoto(id, context);
                                        if (bitmap != null) {
                                            return bitmap;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Queries the PhoneLookup filter URI with the URL-encoded number and takes the _ID of the
     * first row, limited to contacts that have a phone number. Null, empty or unmatched numbers
     * give -1, and the cursor is closed once the id has been read.
     */
    static long lookupContactIdByNumber(String number, Context context) {
        long id = -1;

        if (number != null && !number.isEmpty()) {
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

            String[] projection = new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID, PhoneLookup.PHOTO_THUMBNAIL_URI};
            String selection = PhoneLookup.HAS_PHONE_NUMBER + "<>0";
            String[] selectionArgs = null;
            String sortOrder = null;
            Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));
                }
            }

            if (!(cursor == null || cursor.isClosed())) {
                cursor.close();
            }
        }

        return id;
    }


    /**
     * Returns the localized label for each listed call type and an empty string for any other
     * type.
     */
    public static String getCallStatusLabel(CallType type, Context context) {
        switch (type) {
            case INCOMING:
                return context.getString(R.string.status_incoming);
            case CALL_OUT:
                return context.getString(R.string.call_out);
            case OUTGOING:
                return context.getString(R.string.status_outgoing);
            case CALLBACK:
                return context.getString(R.string.status_callback);
            case CANCELED:
                return context.getString(R.string.status_canceled);
            case MISSED:
                return context.getString(R.string.status_missed);
            case FAILED:
                return context.getString(R.string.status_failed);
        }
        return "";
    }

    /**
     * Paints an opaque circle, then draws the bitmap with SRC_IN so its pixels survive only inside
     * the circle. The radius is half the width, centred on integer halves of the width and height;
     * the output has the source's size.
     */
    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Only the alpha of this color matters, because SRC_IN keeps source pixels where the
        // circle is opaque.
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Scales to the square avatar size for the type first, then applies the same circular crop as
     * toCircleBitmap; null input gives null.
     */
    public static Bitmap toAvatarBitmap(Bitmap bitmap, AvatarSizeType type) {
        if (bitmap == null) return null;
        bitmap = Bitmap.createScaledBitmap(bitmap,AvatarManager.INSTANCE.getAvatarSize(type),AvatarManager.INSTANCE.getAvatarSize(type),true);
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Maps an amplitude on the 0..32767 scale to 0..255 by truncating: 16384 gives 127.5, which
     * becomes 127. The absolute value keeps negative input positive.
     */
    public static int amplitudeToLevel(double amplitude) {

        double ratio = amplitude / 32767;
        double second = ratio * 255;
        int level = (int) (second);
        return Math.abs(level);
    }

    /**
     * MediaRecorder's getMaxAmplitude reports the peak since its previous call, so each call also
     * starts a new window; a null recorder gives 0.
     */
    public static double getRecorderAmplitude(MediaRecorder recorder) {
        if (recorder != null) {
            return recorder.getMaxAmplitude();
        } else return 0;
    }

    /**
     * Each non-empty entry is treated as an ISO code and replaced with its language name from
     * CountryCodes, or kept as is when no name is found. Names are joined with ", ", and empty
     * entries are skipped.
     */
    public static String joinContactNames(ArrayList<String> phones) {
        if (phones == null) return "";

        StringBuilder phoneNames = new StringBuilder();
        for (int i = 0; i < phones.size(); ++i) {
            if (!TextUtils.isEmpty(phones.get(i))) {
                String country = CountryCodes.getInstance().getLanguageNameByIso(phones.get(i));
                if (TextUtils.isEmpty(country)) {
                    country = phones.get(i);
                }
                phoneNames.append(country);
                if (i != phones.size() - 1) {
                    phoneNames.append(", ");
                }
            }
        }
        return phoneNames.toString();
    }

    /**
     * Durations under 700 ms count as 0; longer ones round to the nearest second: 700 gives 1,
     * 1499 gives 1 and 1500 gives 2.
     */
    public static int durationSecondsRounded(long durationMs) {
        if (durationMs < 700) return 0;
        return Math.round(durationMs / 1000f);
    }

    public static void setPortraitOrientation(Activity activity) {
        // Portrait is requested on every API level except 26, where the orientation is left as it
        // is.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    // Names some callers use for the helpers above.
    public static String getLabelName(String stringType, Context context) {
        return getPhoneTypeLabel(stringType, context);
    }

    public static String getCallTypeText(CallType type, Context context) {
        return getCallStatusLabel(type, context);
    }

    public static String formatForDisplay(String number) {
        return normalizePhoneNumber(number);
    }

    public static int millisToSeconds(long durationMs) {
        return durationSecondsRounded(durationMs);
    }
}
