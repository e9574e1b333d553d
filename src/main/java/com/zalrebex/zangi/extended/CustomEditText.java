/*
 * An EditText whose key input can be switched off and back on. Each constructor saves the key
 * listener the widget starts with, and enableInput swaps between that saved listener and none.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.text.method.KeyListener;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText {
    private KeyListener keyListener = null;

    public CustomEditText(Context context) {
        super(context);
        keyListener = getKeyListener();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        keyListener = getKeyListener();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        keyListener = getKeyListener();
    }

    /**
     * False removes the listener so typed keys no longer edit the text; true restores the one
     * saved at construction, not one set later.
     */
    public void enableInput(boolean enable) {
        if (enable)
            setKeyListener(keyListener);
        else
            setKeyListener(null);
    }
}
