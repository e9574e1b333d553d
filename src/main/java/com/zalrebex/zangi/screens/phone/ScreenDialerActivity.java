/*
 * Hosts the dialer screen as a fragment inside a toolbar activity, with Up and Back both closing
 * it.
 */
package com.zalrebex.zangi.screens.phone;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

import java.lang.ref.WeakReference;

public class ScreenDialerActivity extends AppModeNotifierActivity {

    private String TAG = ScreenDialerActivity.class.getCanonicalName();

    /**
     * A weak reference lets other code reach the current instance without keeping a finished
     * activity alive.
     */
    public static WeakReference<ScreenDialerActivity> sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = new WeakReference<ScreenDialerActivity>(this);
        setContentView(R.layout.base_fragment_activity);
        // On API 21 and above, the toolbar shadow view is hidden when the layout contains one.
        if (Build.VERSION.SDK_INT >= 21) {
            View v = findViewById(R.id.toolbar_shadow);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.calling_label_keypad);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        DialerScreen dialerScreen = new DialerScreen();
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.main_layout_general, dialerScreen);
        t.commitAllowingStateLoss();
        // Running pending transactions right away attaches the dialer fragment before onCreate
        // returns.
        getSupportFragmentManager().executePendingTransactions();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back finishes the activity and reports the key as handled.
        if (keyCode == event.KEYCODE_BACK) {
            finish();
            return true;
        }
        // Back has already returned above, so this is always false. Other keys are reported
        // unhandled without being passed to the superclass.
        return keyCode == event.KEYCODE_BACK ? true : false;
    }
}
