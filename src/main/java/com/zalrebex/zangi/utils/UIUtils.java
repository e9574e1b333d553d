package com.zalrebex.zangi.utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import com.zalrebex.zangi.actions.SignalType;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.screens.utils.FileIconGenerator;

import java.util.Locale;

/** View helpers shared by the screens: bar heights, right-to-left text, tints and animators. */
public class UIUtils {

    /**
     * Follows the default locale, not any view's own layout direction.
     */
    private static boolean isRtl() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    public static int getActionBarHeight(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        // 56 dp is the fallback when the theme sets no actionBarSize: 147 px at density 2.625.
        int h = a.getDimensionPixelSize(0, Math.round(56 * context.getResources().getDisplayMetrics().density));
        // Recycled as soon as the value is read; the array must not be used after this.
        a.recycle();
        return h;
    }

    private static int systemDimen(Context context, String name) {
        Resources res = context.getResources();
        // Looks the platform's own resource up by name. getIdentifier returns 0 when the device
        // defines none, giving a height of 0.
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(Context context) {
        return systemDimen(context, "status_bar_height");
    }

    /** A device with on-screen navigation keys has no hardware menu key. */
    public static boolean hasNavigationBar() {
        // System resources need no context, but they hold only platform values, not the app's.
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) return res.getBoolean(id);
        // When the platform flag is missing, a navigation bar is assumed.
        return true;
    }

    public static int getNavigationBarHeight(Context context) {
        // Gives 0 when the flag says there is no bar, whatever the dimension holds.
        return hasNavigationBar() ? systemDimen(context, "navigation_bar_height") : 0;
    }

    /** Text follows the locale's direction: right to left under an RTL locale. */
    public static void setRtlTextDirection(TextView view) {
        if (view == null) return;
        // An explicit direction is set both ways, replacing the view's inherited or text-based
        // direction.
        view.setTextDirection(isRtl() ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
    }

    public static void setRtlTextAlignment(TextView view) {
        if (view == null) return;
        // VIEW_START means left under LTR and right under RTL, following the view's layout
        // direction.
        view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        setRtlTextDirection(view);
    }

    /** Shows or hides a password field's characters, keeping the cursor at the end. */
    public static void setPasswordVisibility(EditText editText, boolean visible) {
        if (editText == null) return;
        // The variation needs TYPE_CLASS_TEXT alongside it; a variation alone names no input
        // class.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | (visible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        // setInputType can move the cursor, so it is put back after the last character.
        editText.setSelection(editText.getText() == null ? 0 : editText.getText().length());
    }

    /** The view's background tint: enabledColor when enabled, disabledColor when not. */
    public static void setViewEnabledTint(View view, Context context, int enabledColor, int disabledColor) {
        if (view == null || context == null) return;
        // The first matching state wins and the empty set matches every state, so it has to stay
        // last.
        ColorStateList tint = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{}},
                new int[]{ContextCompat.getColor(context, enabledColor), ContextCompat.getColor(context, disabledColor)});
        ViewCompat.setBackgroundTintList(view, tint);
    }

    public static void setButtonEnabledTint(View button, Context context, int enabledColor, int disabledColor) {
        setViewEnabledTint(button, context, enabledColor, disabledColor);
    }

    /**
     * Returned unstarted, so the caller can start it or combine it with others.
     */
    public static ObjectAnimator createScaleAnimator(View view, float from, float to, long duration) {
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, from, to), PropertyValuesHolder.ofFloat(View.SCALE_Y, from, to));
        a.setDuration(duration);
        return a;
    }

    public static ObjectAnimator createTranslationXAnimator(View view, float from, float to, long duration) {
        ObjectAnimator a = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, from, to);
        a.setDuration(duration);
        return a;
    }

    public static ObjectAnimator createAlphaAnimator(View view, float from, float to, long duration) {
        ObjectAnimator a = ObjectAnimator.ofFloat(view, View.ALPHA, from, to);
        a.setDuration(duration);
        return a;
    }

    /** Drops the emoji image spans whose picture could not be loaded, so their text shows instead. */
    public static void replaceImageSpans(CharSequence source, Spanned spanned) {
        // Only a Spannable can lose spans. A plain Spanned is left as it is.
        if (!(spanned instanceof Spannable)) return;
        Spannable s = (Spannable) spanned;
        for (ImageSpan span : s.getSpans(0, s.length(), ImageSpan.class)) {
            Drawable d = span.getDrawable();
            // Removing the span leaves the text under it visible.
            if (d == null) s.removeSpan(span);
        }
    }

    public static void setFileTypeIcon(Context context, ImageView imageView, FileExtensionType type) {
        if (context == null || imageView == null || type == null) return;
        // A new generator is made for each call, and the icon is drawn afresh every time.
        imageView.setImageBitmap(new FileIconGenerator(context).generateIcon(type, context));
    }

    /** A voice message's text is its length in seconds; shown as "m:ss". */
    public static void setVoiceDuration(String seconds, TextView view) {
        if (view == null) return;
        long s;
        try {
            // Fractions round to whole seconds: "59.6" gives 60, shown as "1:00". Text that won't
            // parse shows "0:00".
            s = TextUtils.isEmpty(seconds) ? 0 : Math.round(Double.parseDouble(seconds.trim()));
        } catch (NumberFormatException e) {
            s = 0;
        }
        // Locale.US keeps the digits ASCII in every locale. Minutes aren't capped: 3725 seconds
        // shows as "62:05".
        view.setText(String.format(Locale.US, "%d:%02d", s / 60, s % 60));
    }

    public static void applyTextStyle(TextView view) {
        if (view == null) return;
        // One line, cut with an ellipsis at its end.
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        setRtlTextDirection(view);
    }

    /** Sizes a list inside a scrolling parent to show all its rows. */
    public static void adjustListViewHeight(ListView listView) {
        ListAdapter adapter = listView == null ? null : listView.getAdapter();
        if (adapter == null) return;
        int total = 0;
        // Call after the list is laid out: getWidth() is 0 before that, and rows are measured at
        // this width.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        for (int i = 0; i < adapter.getCount(); i++) {
            // No recycled view is passed, so every row is built anew on each call.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            total += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n-1 dividers: 3 rows of 100 with dividers of 2 give 304. An empty adapter
        // gives 0.
        params.height = total + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    public static String removeTrailingChar(String text, char c) {
        if (text == null) return null;
        // Strips every trailing c: ("abc//", '/') gives "abc", and text made only of c gives "".
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == c) end--;
        return text.substring(0, end);
    }

    /** "room-37477123456" gives "37477123456"; a text without '-' gives the fallback. */
    public static String getPartAfterDash(String text, String fallback) {
        if (text == null) return fallback;
        int i = text.lastIndexOf('-');
        // Only the last dash counts: "a-b-c" gives "c". A trailing dash gives the fallback.
        return i >= 0 && i < text.length() - 1 ? text.substring(i + 1) : fallback;
    }

    /** The swipe colour of the incoming call screen: green toward accept, red toward decline, stronger as value grows (0-255). */
    public static int getAccentColor(int value, SignalType target) {
        // value is clamped: 300 gives 255 and -5 gives 0.
        int alpha = Math.max(0, Math.min(255, value));
        if (target == SignalType.DECLINE) return Color.argb(alpha, 0xE5, 0x39, 0x35);
        if (target == SignalType.ACCEPT) return Color.argb(alpha, 0x43, 0xA0, 0x47);
        // Any other target, null included, gets this third colour.
        return Color.argb(alpha, 0x1E, 0x88, 0xE5);
    }

    public static int getDarkThemeColor(int value, SignalType target) {
        int c = getAccentColor(value, target);
        // Each channel is cut to 70% by integer division, so 0xE5 (229) gives 160. Color.rgb makes
        // the result opaque, so value has no effect here.
        return Color.rgb(Color.red(c) * 7 / 10, Color.green(c) * 7 / 10, Color.blue(c) * 7 / 10);
    }
}
