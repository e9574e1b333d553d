/*
 * Groups static helpers for screen measurement, URL extraction from text, numeric-string checks
 * and whole-file byte I/O. The screen helpers read the default display through the given context's
 * WindowManager and return zeros when that service is missing. getAvailableSize subtracts the
 * status bar height taken from the platform dimen resource, and getNinetyPercentWidth builds on
 * it. The file helpers print stack traces on I/O failure rather than throwing, so callers get an
 * empty or zero-filled array, or an unwritten file, instead of an exception.
 */
package com.zalrebex.zangi.core.utils.contactcache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class DisplayUtils {
    /**
     * Takes 90% of the smaller available dimension so the result is the same in either
     * orientation; for example, 1080x2220 available gives 1080, and 1080*90/100 is 972 with
     * integer division.
     */
    public static int getNinetyPercentWidth(Context context) {
        int[] availableSize = getAvailableSize(context);
        int min = Math.min(availableSize[0], availableSize[1]);
        return (min * 90) / 100;
    }

    /**
     * Runs Linkify for web URLs on a throwaway TextView built on the application context and
     * returns the resulting URLSpans. Null or empty input yields null, while text without links
     * yields an empty array.
     */
    public static URLSpan[] extractUrlSpans(String message) {
        if (message != null && !message.isEmpty()) {
            TextView textView = new TextView(MainApplication.Companion.getMainContext());
            textView.setText(message);
            Linkify.addLinks(textView, Linkify.WEB_URLS);
            // A non-null movement method makes TextView store its text as a Spannable, so the cast
            // below holds even when Linkify added no links.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            Spannable span = (Spannable) textView.getText();

            return span.getSpans(0, span.length(), URLSpan.class);
        }
        return null;
    }

    /**
     * Accepts an optional leading minus, then either a lowercase-x hex form or a decimal with an
     * optional point, an exponent with an optional sign, and an optional type suffix. For example,
     * "-1.5e+3" and "10L" pass, while "1e", ".", "-" and "0x" fail.
     */
    public static boolean isNumber(String s) {
        if (s == null || s.equals("")) return false;
        char[] c = s.toCharArray();
        int len = c.length;
        // Only a minus is skipped here; a leading plus fails in the loop because signs are allowed
        // only right after an exponent.
        int i = c[0] == '-' ? 1 : 0;
        // Hexadecimal form such as 0x1F
        if (len > i + 1 && c[i] == '0' && c[i + 1] == 'x') {
            i += 2;
            if (i == len) return false;
            for (; i < c.length; i++) {
                if ((c[i] < '0' || c[i] > '9') && (c[i] < 'a' || c[i] > 'f') && (c[i] < 'A' || c[i] > 'F')) {
                    return false;
                }
            }
            return true;
        }
        // The last character is kept out of the loop and judged afterwards, because only it may be
        // a type suffix.
        len--;
        int iSawDecimalPoint = 0;
        boolean iSawExponent = false;
        boolean iSawDigit = false;
        boolean allowSigns = false;
        while (i < len || i < len + 1 && allowSigns && !iSawDigit) {
            if (c[i] >= '0' && c[i] <= '9') {
                iSawDigit = true;
                allowSigns = false;
            } else if (c[i] == '.') {
                if (iSawDecimalPoint != 0 || iSawExponent) return false;
                iSawDecimalPoint = 1;
            } else if (c[i] == 'e' || c[i] == 'E') {
                if (iSawExponent || !iSawDigit) return false;
                iSawExponent = true;
                allowSigns = true;
            } else if (c[i] == '+' || c[i] == '-') {
                if (!allowSigns) return false;
                allowSigns = false;
                // A sign after the exponent clears the digit flag, so at least one digit must
                // follow it; "1e+" fails.
                iSawDigit = false;
            } else {
                return false;
            }
            i++;
        }
        // A final digit completes the number, and a final e fails. d, D, f and F need an earlier
        // digit and no pending sign, and l or L also needs no exponent; "1.5f" passes, while
        // "1e5L" fails.
        if (i < c.length) {
            if (c[i] >= '0' && c[i] <= '9') return true;
            if (c[i] == 'e' || c[i] == 'E') return false;
            if (!allowSigns && (c[i] == 'd' || c[i] == 'D'
                    || c[i] == 'f' || c[i] == 'F'))
                return iSawDigit;
            if (c[i] == 'l' || c[i] == 'L')
                return iSawDigit && !iSawExponent;
            return false;
        } else return !allowSigns && iSawDigit;
    }

    /**
     * Returns {width, height} of the real display on API 17 and above. Older versions look up
     * getRawWidth and getRawHeight by reflection and fall back to getWidth and getHeight when that
     * fails. Without a WindowManager the result is {0, 0}.
     */
    public static int[] getScreenSize(Context context) {
        Logger.debug("SCREEN_LOG", " getSize() " + context.getClass().getName());
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            Logger.error("SCREEN_LOG", " getSize() windowManager = null" + context.getClass().getName());
            return new int[2];
        }
        Display display = windowManager.getDefaultDisplay();
        int[] result = new int[2];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);
            result[0] = displayMetrics.widthPixels;
            result[1] = displayMetrics.heightPixels;
        } else {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                result[0] = (Integer) mGetRawW.invoke(display);
                result[1] = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                result[0] = display.getWidth();
                result[1] = display.getHeight();
                Logger.error("Display Info", "Couldn't use reflection to get the real display metrics.");
            }
        }
        return result;
    }

    /**
     * Returns the platform status_bar_height dimension in pixels, or 0 when getIdentifier finds no
     * such resource and returns 0.
     */
    public static int getStatusBarHeight() {
        int result = 0;
        Resources resources = MainApplication.Companion.getMainContext().getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Uses the system display density and truncates; for example, 10 dp at density 2.75 gives
     * 27.5, cast to 27.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Reads the whole file into one array only when its length is below both the heap headroom and
     * Integer.MAX_VALUE; otherwise, or when the file can't be opened, the result is an empty
     * array.
     */
    public static byte[] readFileBytes(String filename) {
        byte[] result = new byte[0];
        try {
            File file = new File(filename);
            Runtime rt = Runtime.getRuntime();
            // Headroom is the growth still allowed to the heap; for example, maxMemory 256 MB and
            // totalMemory 200 MB leave 56 MB, so a 60 MB file gets the empty array.
            long freeMem = rt.maxMemory() - rt.totalMemory();
            if (freeMem <= file.length()) return result;
            if (file.length() >= Integer.MAX_VALUE) return result;
            result = new byte[(int) file.length()];
            InputStream inputStream = new FileInputStream(file);
            inputStream.read(result);
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the height from Display.getSize, the application display area rather than the real
     * metrics used by getScreenSize, or 0 without a WindowManager.
     */
    public static int getScreenHeight(Context context) {
        Logger.debug("SCREEN_LOG", " getHeight() " + context.getClass().getName());
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            Logger.error("SCREEN_LOG", " getHeight() windowManager = null" + context.getClass().getName());
            return 0;
        }
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Returns {width, height} of the app display area with the status bar taken off the height;
     * for example, 1080x2280 with a 63 px status bar gives {1080, 2217}.
     */
    public static int[] getAvailableSize(Context context) {
        Logger.debug("SCREEN_LOG", " getRealSize() " + context.getClass().getName());
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            Logger.error("SCREEN_LOG", " getRealSize() windowManager = null" + context.getClass().getName());
            return new int[2];
        }
        Display display = windowManager.getDefaultDisplay();
        int[] result = new int[2];
        Point size = new Point();
        display.getSize(size);
        result[0] = size.x;
        int statusBarHeight = getStatusBarHeight();
        result[1] = size.y - statusBarHeight;
        return result;
    }

    /**
     * Creates or truncates the file and writes every byte in one call, and does nothing when
     * either argument is null. Failures are only printed, and the finally block closes the stream
     * whether or not the write succeeded.
     */
    public static void writeFileBytes(String filename, byte[] data) {
        if (filename == null || data == null) return;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filename);
            fos.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
