package com.zalrebex.zangi.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zalrebex.sociosnetwork.R;

/**
 * The app's alert dialogs: message, one- and two-button dialogs and the option dialogs of
 * {@link AlertDialogHelper}. The dialog on screen is kept so that a screen can dismiss it.
 */
public class DialogUtils {
    /**
     * Only the last dialog shown through show() or setCurrentDialog; a new one replaces the
     * reference without dismissing the old one.
     */
    private static Dialog currentDialog;

    /** The mode of the notification preview dialog that its listener receives. */
    public interface OptionSelectionListener {
        void onYesSelected(int mode);
    }

    /** Dialogs take 90% of the screen's shorter side. */
    public static int getDialogWidth() {
        int w = Resources.getSystem().getDisplayMetrics().widthPixels;
        int h = Resources.getSystem().getDisplayMetrics().heightPixels;
        // Example: a 1080×2340 screen gives 1080 * 90 / 100 = 972 px. Multiplying before dividing
        // keeps the integer result exact to the pixel.
        return Math.min(w, h) * 90 / 100;
    }

    /**
     * Fixed when the class is first loaded; applyDialogStyle calls getDialogWidth afresh, so the
     * two can differ after a rotation.
     */
    public static final int dialogWidth = getDialogWidth();

    public static AlertDialog.Builder createBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
        return createBuilder(context);
    }

    public static AlertDialog.Builder createDialogBuilder(Context context) {
        return createBuilder(context);
    }

    public static Dialog getCurrentDialog() {
        return currentDialog;
    }

    /** Both buttons in the app's colour. */
    public static void setButtonsStyle(AlertDialog dialog) {
        if (dialog == null) return;
        int color = ContextCompat.getColor(dialog.getContext(), R.color.app_main_color);
        // Only the buttons the dialog has are coloured; getButton gives null for the rest.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            if (dialog.getButton(which) != null) dialog.getButton(which).setTextColor(color);
        }
    }

    public static void showErrorDialog(Context context, int messageRes, boolean cancelable) {
        showMessageDialog(context, messageRes, cancelable);
    }

    public static void setCurrentDialog(Dialog dialog) {
        currentDialog = dialog;
    }

    public static void dismissCurrentDialog() {
        // Only a showing dialog is dismissed, but the reference is always dropped.
        if (currentDialog != null && currentDialog.isShowing()) {
            try {
                currentDialog.dismiss();
            } catch (IllegalArgumentException ignored) {
                // the window was already gone with its activity
            }
        }
        currentDialog = null;
    }

    /** Sets the dialog's width; call after show(). */
    public static void applyDialogStyle(Dialog dialog) {
        Window w = dialog == null ? null : dialog.getWindow();
        // Only the width is set; the height follows the content.
        if (w != null) w.setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static void styleDialog(Dialog dialog) {
        applyDialogStyle(dialog);
    }

    public static void customizeDialog(Dialog dialog) {
        applyDialogStyle(dialog);
    }

    private static boolean canShow(Context context) {
        // Showing a dialog on a finishing activity fails for want of a window; contexts that
        // aren't activities always pass.
        return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
    }

    private static AlertDialog show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        // show() comes before the width is set and before the dialog is recorded as current.
        dialog.show();
        applyDialogStyle(dialog);
        setCurrentDialog(dialog);
        return dialog;
    }

    public static void showMessageDialog(Context context, int messageRes, boolean cancelable) {
        if (!canShow(context)) return;
        // Checked here too, because context.getString needs a context before the inner call can
        // check it.
        showMessageTextDialog(context, context.getString(messageRes), cancelable);
    }

    public static void showMessageTextDialog(Context context, String message, boolean cancelable) {
        if (!canShow(context)) return;
        show(createBuilder(context).setTitle(R.string.app_name).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(R.string.ok, null));
    }

    public static void showMessageResDialog(Context context, int titleRes, int messageRes, boolean cancelable) {
        if (!canShow(context)) return;
        show(createBuilder(context).setTitle(titleRes).setMessage(messageRes).setCancelable(cancelable)
                .setPositiveButton(R.string.ok, null));
    }

    /** One button; a title of 0 shows none. */
    public static void showPositiveDialog(Context context, int titleRes, int messageRes, int buttonRes,
                                          DialogInterface.OnClickListener listener, boolean cancelable) {
        if (!canShow(context)) return;
        showPositiveTextDialog(context, titleRes, context.getString(messageRes), buttonRes, listener, cancelable);
    }

    public static void showPositiveTextDialog(Context context, int titleRes, String message, int buttonRes,
                                              DialogInterface.OnClickListener listener, boolean cancelable) {
        if (!canShow(context)) return;
        AlertDialog.Builder b = createBuilder(context).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(buttonRes, listener);
        // A title resource of 0 means no title.
        if (titleRes != 0) b.setTitle(titleRes);
        show(b);
    }

    public static void showTwoButtonDialog(Context context, int titleRes, int messageRes, int positiveRes, int negativeRes,
                                           DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative,
                                           boolean cancelable) {
        if (!canShow(context)) return;
        showTextTwoButtonDialog(context, titleRes, context.getString(messageRes), positiveRes, negativeRes, positive, negative, cancelable);
    }

    public static void showAlertDialog(Context context, int titleRes, int messageRes, int positiveRes, int negativeRes,
                                       DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative,
                                       boolean cancelable) {
        showTwoButtonDialog(context, titleRes, messageRes, positiveRes, negativeRes, positive, negative, cancelable);
    }

    public static void showTextTwoButtonDialog(Context context, int titleRes, String message, int positiveRes, int negativeRes,
                                               DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative,
                                               boolean cancelable) {
        if (!canShow(context)) return;
        AlertDialog.Builder b = createBuilder(context).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(positiveRes, positive).setNegativeButton(negativeRes, negative);
        if (titleRes != 0) b.setTitle(titleRes);
        show(b);
    }

    /**
     * The option dialog of the given type (storage, media to clear, history, message deletion,
     * same contact, notification preview); its rows report to the listener, and for the media
     * list the positive button reports the media types ticked.
     */
    public static void showCacheDialog(Context context, Object data, AlertDialogHelper.AlertType type, AlertDialogHelper.Listener listener) {
        if (!canShow(context)) return;
        AlertDialogHelper helper = new AlertDialogHelper(context, data, listener, type);
        AlertDialog.Builder b = createBuilder(context).setView(helper.getContainer()).setCancelable(true);
        if (type == AlertDialogHelper.AlertType.CACHE_USAGE_MEDIA_TYPE) {
            // Only the media-type list has buttons; the other types report through their rows.
            b.setPositiveButton(R.string.clear_cache, (d, w) -> {
                // A null selection reports nothing, though the button still closes the dialog.
                if (helper.getSelectedMediaTypes() != null) listener.onItemsSelected(helper.getSelectedMediaTypes());
            });
            b.setNegativeButton(R.string.cancel, null);
        }
        AlertDialog dialog = show(b);
        // Buttons exist only once the dialog is shown, so they are bound after show(); types
        // without buttons bind none.
        if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) helper.bindPositiveButton(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) helper.bindNegativeButton(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
    }

    /** The text of the row picked in an option sheet. */
    public interface ItemSelectionListener {
        void onItemSelected(String item);
    }

    /** The option sheet of the given type; the picked row's text goes to the listener. */
    public static void showAlertSheet(Context context, Object data, AlertDialogHelper.AlertType type, ItemSelectionListener listener) {
        // Only the picked row's text is passed on; list and index reports are dropped.
        showCacheDialog(context, data, type, new AlertDialogHelper.Listener() {
            @Override
            public void onItemsSelected(java.util.List<String> list) { }

            @Override
            public void onItemSelected(String item) {
                listener.onItemSelected(item);
                // A pick closes the current dialog, which is this sheet unless another was shown
                // since.
                dismissCurrentDialog();
            }

            @Override
            public void onItemIndexSelected(int index) { }
        });
    }

    /** The notification preview choice, reported by its index. */
    public static void showCacheDialog(Context context, Object data, AlertDialogHelper.AlertType type, OptionSelectionListener listener) {
        showCacheDialog(context, data, type, new AlertDialogHelper.Listener() {
            @Override
            public void onItemsSelected(java.util.List<String> list) { }

            @Override
            public void onItemSelected(String item) { }

            @Override
            public void onItemIndexSelected(int index) {
                // The row's index is passed on as the mode.
                listener.onYesSelected(index);
                dismissCurrentDialog();
            }
        });
    }
}
