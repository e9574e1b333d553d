/*
 * Shows a bottom-sheet dialpad during a call. Each key press plays a DTMF tone, inserts the key's
 * symbol into a read-only number field, and sends that symbol as DTMF to the active AV session, if
 * there is one. The hang-up button uses a listener the host supplies, and the close button
 * dismisses the sheet.
 */
package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.utils.ViewClickUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class KeypadBottomSheet extends BottomSheetDialogFragment {
    private EditText numberField;
    private ImageView closeButton;

    private View.OnClickListener hangUpListener;

    /**
     * Inserts at the cursor, not at the end, then moves the cursor just past the new character.
     * Once the field holds 15 characters, further presses are dropped silently.
     */
    private void appendDigit(String digit) {
        int pos = numberField.getSelectionStart();
        StringBuilder sb = new StringBuilder(numberField.getText().toString());
        if (numberField.length() < 15) {
            sb.insert(pos, digit);
            numberField.setText(sb.toString());
            numberField.setSelection(pos + 1);
        }
    }

    /**
     * Parses the pressed view's tag as an integer. Tag 10 maps to "*", 11 to "#", and 0–9 to the
     * digit itself; for example, tag 7 gives "7". The tone is played even when the field is
     * already full or no session is active.
     */
    private final View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int tagId = Integer.parseInt(view.getTag().toString());
            String dtmf;
            NotificationHelper.getInstance().getSoundService().playDtmfTone(tagId);

            if (tagId == 10) {
                dtmf = "*";
            } else if (tagId == 11) {
                dtmf = "#";
            } else {
                dtmf = Integer.toString(tagId);
            }
            appendDigit(dtmf);

            if (AvSession.findActiveSession() != null) {
                AvSession.findActiveSession().sendDtmf(dtmf);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.keypad_bottom_sheet_layout, container, false);

        numberField = (EditText)view.findViewById(R.id.screen_tab_dialer_editText_number);
        // With both kinds of focus turned off, the field cannot be edited directly, so its text
        // only changes through appendDigit.
        numberField.setFocusable(false);
        numberField.setFocusableInTouchMode(false);
        closeButton = (ImageView)view.findViewById(R.id.close_keypad);

        // The numbers passed here line up with what onClick maps back to symbols; the star and
        // pound buttons below use 10 and 11.
        ViewClickUtils.setTagAndClickById(view, R.id.button0,
                "0", "+", 0, keyClickListener);

        ViewClickUtils.setTagAndClickById(view, R.id.button1,
                "1", "", 1, keyClickListener);

        ViewClickUtils.setTagAndClickById(view, R.id.button2,
                "2", "ABC", 2, keyClickListener);

        ViewClickUtils.setTagAndClickById(view, R.id.button3,
                "3", "DEF", 3, keyClickListener);

        ViewClickUtils.setTagAndClickById(view, R.id.button4,
                "4", "GHI", 4, keyClickListener);

        ViewClickUtils.setTagAndClickById(view, R.id.button5,
                "5", "JKL", 5, keyClickListener);

        ViewClickUtils.setTagAndClickById(view, R.id.button6,
                "6", "MNO", 6, keyClickListener);

        ViewClickUtils.setTagAndClickById(view, R.id.button7,
                "7", "PQRS", 7, keyClickListener);

        ViewClickUtils.setTagAndClickById(view, R.id.button8,
                "8", "TUV", 8, keyClickListener);

        ViewClickUtils.setTagAndClickById(view, R.id.button9,
                "9", "WXYZ", 9, keyClickListener);

        ViewClickUtils.setTagAndClickById(view, R.id.button_shape,
                "#", "", 11, keyClickListener);

        ViewClickUtils.setTagAndClickById(view, R.id.button_star,
                "*", "", 10, keyClickListener);

        ImageView btnHangup = (ImageView) view.findViewById(R.id.view_call_trying_imageButton_hang);
        // The listener is read only here, so setHangUpListener must be called before the view is
        // created; calling it later leaves this button unchanged.
        btnHangup.setOnClickListener(hangUpListener);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    public void setHangUpListener(View.OnClickListener hangUpListener) {
        this.hangUpListener = hangUpListener;
    }
}
