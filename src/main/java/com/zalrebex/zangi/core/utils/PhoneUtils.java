package com.zalrebex.zangi.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.utils.contactcache.ContactCache;
import com.zalrebex.zangi.utils.CountryCodes;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Phone numbers and the signed-in identity. The app keys contacts, chats and calls by the full
 * international number as digits without '+' (for example 37477123456); a jid is that number with
 * an "@domain" (and maybe "/resource") after it. A number typed in national form is completed with
 * the user's own calling code.
 */
public class PhoneUtils {
    private static final String TAG = "PhoneUtils";
    private static final String KEY_USERNAME = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    private static final String KEY_PHONE = "IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b";
    private static final String KEY_DISPLAY_NAME = "IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b";
    private static final String KEY_ZIP_CODE = "IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b";
    private static final String MISSED_CALLS_PREFS = "com.zalrebex.sociosnetwork.MISSED_CALLS";
    /** Service and short codes have at most this many digits and are dialled as they are. */
    private static final int SHORT_NUMBER_MAX = 6;
    /** A number without trunk prefix and up to this many digits is taken as national. */
    private static final int NATIONAL_NUMBER_MAX = 10;
    private static final List<String> LANGUAGES = Arrays.asList("en", "ru", "hy", "es", "fr", "de", "ar", "fa", "tr", "pt", "it", "zh");

    /** Whether a number is a registered user of the app, as the server answers. */
    public enum ZangiStatus { ZANGI, NOT_ZANGI, UNKNOWN, INVALID, NOT_CONNECTED }

    public interface ResultCallback {
        void onStatusResult(ZangiStatus type);
    }

    // ---- the signed-in identity ----

    private static String profileString(String key, String def) {
        try {
            // A null value or any runtime failure of the engine or profile service gives def.
            String v = ZangiEngine.getInstance().getProfileService().getString(key, def);
            return v != null ? v : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** The signed-in user's id (their number without '+'); "" when signed out. */
    public static String getDefaultDisplayName() {
        return profileString(KEY_USERNAME, "");
    }

    public static String getIdentityDisplayName(String defaultValue) {
        return profileString(KEY_DISPLAY_NAME, defaultValue);
    }

    public static String getSelfNumber() {
        String phone = profileString(KEY_PHONE, "");
        // With no phone stored, the username is used; it is the same number without '+'.
        return TextUtils.isEmpty(phone) ? getDefaultDisplayName() : phone;
    }

    /** The signed-in user's id, the one group calls and chats list them under. */
    public static String getCurrentRegisteredUserId() {
        return getDefaultDisplayName();
    }

    public static String getCurrentUserNumber(String defaultValue) {
        String n = getSelfNumber();
        return TextUtils.isEmpty(n) ? defaultValue : n;
    }

    public static String getUserNumber() {
        // Signed out, getSelfNumber is "" and has no digits, so this gives "".
        return toNumberWithoutPlus(getSelfNumber(), getArmenianZipCode(), false);
    }

    /**
     * The user's own country calling code, digits only: the one stored at sign-in, else the one of
     * the device's country, else "".
     */
    public static String getArmenianZipCode() {
        // digits() drops the '+', so a stored "+374" gives "374".
        String zip = digits(profileString(KEY_ZIP_CODE, ""));
        if (!zip.isEmpty()) return zip;
        // An unknown region's "-1" (or null) becomes "", so that value is never put in front of a
        // number.
        String code = CountryCodes.getInstance().getCallingCodeForRegion(Locale.getDefault().getCountry());
        return code == null || "-1".equals(code) ? "" : code;
    }

    public static String getIdentityZipCode(String defaultValue) {
        String zip = getArmenianZipCode();
        return zip.isEmpty() ? defaultValue : zip;
    }

    public static String getZipCode() { return getArmenianZipCode(); }

    public static String getCountryCode() { return getArmenianZipCode(); }

    public static String getDefaultCountryCode() { return getArmenianZipCode(); }

    // ---- jids ----

    /** "37477123456@host/res" gives "37477123456". */
    public static String stripDomainSuffix(String jid) {
        // Null in gives null out.
        if (jid == null) return null;
        int at = jid.indexOf('@');
        String s = at >= 0 ? jid.substring(0, at) : jid;
        int slash = s.indexOf('/');
        // Also cuts a resource from a jid that has no domain: "37477123456/res" gives
        // "37477123456".
        return slash >= 0 ? s.substring(0, slash) : s;
    }

    /** The jid's user part without a leading '+' or other symbols. */
    public static String stripLeadingSymbols(String jid) {
        String s = stripDomainSuffix(jid);
        if (s == null) return null;
        int i = 0;
        while (i < s.length() && !Character.isLetterOrDigit(s.charAt(i))) i++;
        return s.substring(i);
    }

    public static String getNumberFromJid(String jid) {
        return stripLeadingSymbols(jid);
    }

    public static String getPhoneNumber(String jid) {
        // A null jid gives "".
        return digits(stripDomainSuffix(jid));
    }

    // ---- numbers ----

    /** The digits of s, with Arabic-Indic digits read as 0-9; null gives "". */
    static String digits(String s) {
        if (s == null) return "";
        // Converted first, so Arabic-Indic digits survive the 0-9 filter.
        String c = ImageFileUtils.convertArabicDigits(s);
        StringBuilder sb = new StringBuilder(c.length());
        for (int i = 0; i < c.length(); i++) {
            char ch = c.charAt(i);
            if (ch >= '0' && ch <= '9') sb.append(ch);
        }
        return sb.toString();
    }

    public static boolean isNumeric(String s) {
        // Any non-digit makes digits() shorter than s, so "+374" is not numeric.
        return s != null && !s.isEmpty() && digits(s).length() == s.length();
    }

    public static boolean isShortNumber(String number) {
        String n = stripDomainSuffix(number);
        // A '+' number is never short; "+112" is dialled internationally.
        if (n == null || n.startsWith("+")) return false;
        String d = digits(n);
        return !d.isEmpty() && d.length() <= SHORT_NUMBER_MAX;
    }

    /**
     * The full international number without '+': "+374 77 123456" and "0037477123456" give
     * "37477123456"; "077 123456" and "77123456" (national) get the calling code zipCode in front of
     * them; short numbers stay as they are. Input without any digit gives "". With strict, a result
     * that can't be a phone number (more than 15 digits) also gives "".
     */
    public static String toNumberWithoutPlus(String number, String zipCode, boolean strict) {
        String raw = stripDomainSuffix(number);
        if (raw == null) return "";
        // Trimmed so a leading space can't hide the '+'.
        raw = raw.trim();
        String d = digits(raw);
        if (d.isEmpty()) return "";
        String zip = digits(zipCode);
        String result;
        // Order matters: '+' and "00" are tested before a single trunk '0'. Otherwise
        // "0037477123456" would lose its zeros and get zip 374 in front, giving "37437477123456".
        if (raw.startsWith("+")) {
            result = d;
        } else if (d.startsWith("00")) {
            result = d.substring(2);
        } else if (d.startsWith("0")) {
            // All leading zeros go: "077123456" with zip "374" gives "37477123456". With no
            // calling code known, the national digits are returned alone.
            String national = d.replaceFirst("^0+", "");
            result = zip + national;
        } else if (d.length() <= SHORT_NUMBER_MAX) {
            // Up to 6 digits are kept as dialled, without the calling code: "112" stays "112".
            result = d;
        } else if (!zip.isEmpty() && d.startsWith(zip) && d.length() > NATIONAL_NUMBER_MAX - 2 + zip.length()) {
            // Taken as already international when it starts with the calling code and has more
            // than zip length + 8 digits. With zip "1", "12025550123" (11 > 9) is kept. With zip
            // "374", "37477123456" (11, not > 11) falls through to the last branch and is kept
            // there.
            result = d;
        } else if (d.length() <= NATIONAL_NUMBER_MAX - (zip.length() > 1 ? 2 : 0) && !zip.isEmpty()) {
            // National without trunk '0': zip "374" and "77123456" (8 <= 10 - 2) give
            // "37477123456". A one-digit zip allows 10 digits: "1" and "2025550123" give
            // "12025550123".
            result = zip + d;
        } else {
            // Too long to be national, or no calling code known: the digits are taken as already
            // international.
            result = d;
        }
        // 15 digits is the E.164 maximum.
        if (strict && result.length() > 15) return "";
        return result;
    }

    public static String normalizeNumber(String number, String zipCode, boolean strict) {
        return toNumberWithoutPlus(number, zipCode, strict);
    }

    public static String normalizeNumber(String number) {
        return toNumberWithoutPlus(number, getArmenianZipCode(), false);
    }

    /** The full number without '+' (how chats and contacts are keyed), or null when there is none. */
    public static String getE164Number(String number, String zipCode, boolean strict) {
        String full = toNumberWithoutPlus(number, zipCode, strict);
        // null rather than "" when the input has no digits.
        return full.isEmpty() ? null : full;
    }

    public static String getE164WithoutPlus(String number, String zipCode, boolean strict) {
        return toNumberWithoutPlus(number, zipCode, strict);
    }

    /** "+37477123456" gives "37477123456". */
    public static String getNumberFromFullNumber(String fullNumber) {
        return stripLeadingSymbols(fullNumber);
    }

    /** A number that can't be dialled or keyed: no digits, or too long for a phone number. */
    public static boolean isNumberInvalid(String number) {
        // Strict, so more than 15 digits also counts as invalid.
        return toNumberWithoutPlus(number, getArmenianZipCode(), true).isEmpty();
    }

    public static String toFullNumber(String number, String zipCode, boolean strict) {
        return toNumberWithoutPlus(number, zipCode, strict);
    }

    public static String formatNumber(String number, String zipCode, boolean strict) {
        return toNumberWithoutPlus(number, zipCode, strict);
    }

    /** "+" and the full number; short numbers and input without digits are returned unchanged. */
    public static String toPlusPrefixedNumber(String number) {
        if (number == null) return null;
        // Short numbers lose their domain but get no '+'.
        if (isShortNumber(number)) return stripDomainSuffix(number);
        String full = toNumberWithoutPlus(number, getArmenianZipCode(), false);
        // Input without digits comes back as given, domain included.
        return full.isEmpty() ? number : "+" + full;
    }

    /** The E.164 form ("+" and digits) of a number, or "" when it has no country code to be had. */
    public static String toCheckedE164Number(String number, String callingCode) {
        // A null or "-1" calling code falls back to the user's own one.
        String code = callingCode == null || "-1".equals(callingCode) ? getArmenianZipCode() : callingCode;
        String full = toNumberWithoutPlus(number, code, true);
        return full.isEmpty() ? "" : "+" + full;
    }

    public static long toLongNumber(String number, String zipCode) {
        String full = toNumberWithoutPlus(number, zipCode, true);
        try {
            // Strict caps the result at 15 digits, which fits a long; -1 means no number.
            return full.isEmpty() ? -1L : Long.parseLong(full);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /** The number for display, "+374 77 123456", grouped as the number's country writes it. */
    public static String formatPhoneNumber(String number, String zipCode, boolean strict) {
        // Short numbers are neither grouped nor given a '+'.
        if (isShortNumber(number)) return stripDomainSuffix(number);
        String full = toNumberWithoutPlus(number, zipCode, strict);
        if (full.isEmpty()) return number;
        String e164 = "+" + full;
        String iso = CountryCodes.getInstance().getIsoForNumber(e164);
        // No known country, or a null from formatting, leaves the plain "+digits".
        String formatted = iso == null ? null : PhoneNumberUtils.formatNumber(e164, iso);
        return formatted != null ? formatted : e164;
    }

    /** The saved contact number among the given numbers (or, with emailsFirst, emails first). */
    public static ContactNumber findContactNumber(List<String> emails, List<String> numbers, boolean emailsFirst) {
        ContactNumber found = null;
        // With emailsFirst, an email match wins over a number match. Otherwise emails are tried
        // only when no number matched.
        if (emailsFirst) found = findByEmail(emails);
        if (found == null && numbers != null) {
            Map<String, ContactNumber> map = ContactCache.INSTANCE.getContactNumbersMap();
            for (String n : numbers) {
                // Each number is normalised as the keys are, so "077 123456" and "+37477123456"
                // look up the same entry. The first number in list order that matches wins.
                String key = toNumberWithoutPlus(n, getArmenianZipCode(), false);
                if (!key.isEmpty() && map.get(key) != null) return map.get(key);
            }
        }
        if (found == null && !emailsFirst) found = findByEmail(emails);
        return found;
    }

    private static ContactNumber findByEmail(List<String> emails) {
        if (emails == null) return null;
        // The first cache entry, in the map's iteration order, whose email is in the list.
        for (ContactNumber cn : ContactCache.INSTANCE.getContactNumbersMap().values()) {
            if (cn.getEmail() != null && emails.contains(cn.getEmail())) return cn;
        }
        return null;
    }

    /** Asks the server whether number belongs to a user; the answer comes on the main thread. */
    public static void checkZangiStatus(String number, ResultCallback callback, Activity activity) {
        // Normalised on the calling thread, before the work is handed to the executor.
        final String username = toNumberWithoutPlus(number, getArmenianZipCode(), false);
        MainApplication.Companion.getMainExecutor().execute(() -> {
            ZangiStatus status;
            try {
                ServiceResult<String> r;
                // Checked in this order, so no request goes out without a number or without a
                // connection.
                if (TextUtils.isEmpty(username)) status = ZangiStatus.INVALID;
                else if (!com.zalrebex.zangi.core.managers.SystemServiceManager.isNetworkConnected()) status = ZangiStatus.NOT_CONNECTED;
                else if ((r = HttpRequestService.getInstance().checkNumber(username, getArmenianZipCode(), false)) == null || !r.isOk()) status = ZangiStatus.UNKNOWN;
                else status = TextUtils.isEmpty(r.getBody()) || "false".equalsIgnoreCase(r.getBody()) ? ZangiStatus.NOT_ZANGI : ZangiStatus.ZANGI;
            } catch (RuntimeException e) {
                Logger.error(TAG, "checkZangiStatus " + e.getMessage());
                status = ZangiStatus.UNKNOWN;
            }
            final ZangiStatus result = status;
            // The callback is posted to the main handler exactly once per call.
            MainApplication.Companion.getMainHandler().post(() -> callback.onStatusResult(result));
        });
    }

    // ---- other helpers the callers share ----

    public static String formatFileSizeLong(long bytes) {
        return ImageFileUtils.formatFileSize(bytes, false);
    }

    public static String formatFileSize(double bytes) {
        // Fractional bytes are cut toward zero before formatting.
        return ImageFileUtils.formatFileSize((long) bytes, false);
    }

    public static int dpToPx(int dp) {
        // Uses the system display density and rounds: 10 dp at 2.625 gives 26.25, shown as 26.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** A language the sticker store has; others fall back to "en". */
    public static String validateLanguage(String language) {
        // Lowercased with the root locale so "IT" gives "it" even under a Turkish default locale.
        String l = language == null ? "" : language.toLowerCase(Locale.ROOT);
        return LANGUAGES.contains(l) ? l : "en";
    }

    public static String getLanguageCode(String language) {
        return validateLanguage(language);
    }

    public static byte[] emptyBytes() {
        return new byte[0];
    }

    public static byte[] jsonToBytes(String json) {
        // null gives an empty array, never null.
        return json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
    }

    public static void saveMissedCallMap(Map<String, Integer> map, Context context) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Integer> e : map.entrySet()) json.put(e.getKey(), e.getValue());
        } catch (JSONException e) {
            Logger.error(TAG, "saveMissedCallMap " + e.getMessage());
        }
        // Replaces the whole stored map; an empty map is stored as "{}".
        context.getSharedPreferences(MISSED_CALLS_PREFS, Context.MODE_PRIVATE).edit().putString("map", json.toString()).apply();
    }

    public static Map<String, Integer> loadMissedCallMap(Context context) {
        Map<String, Integer> map = new HashMap<>();
        SharedPreferences prefs = context.getSharedPreferences(MISSED_CALLS_PREFS, Context.MODE_PRIVATE);
        try {
            // Nothing stored reads as "{}", an empty map. A non-integer entry stops reading, but
            // keeps the entries read before it.
            JSONObject json = new JSONObject(prefs.getString("map", "{}"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                map.put(k, json.getInt(k));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "loadMissedCallMap " + e.getMessage());
        }
        return map;
    }
}
