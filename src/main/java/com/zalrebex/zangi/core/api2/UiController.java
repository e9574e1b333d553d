package com.zalrebex.zangi.core.api2;

/**
 * Hooks from the UI layer. The lifecycle methods mirror the host screen's state changes.
 */
public interface UiController extends Startable {
    boolean isEnabled();

    void reset();

    void reset(int resId);

    void setTabIndex(int tabIndex);

    void setPosition(int position);

    void setColor(int color);

    void setIcon(int icon);

    void setCount(int count);

    void setMode(int mode);

    /**
     * The parameter name suggests a load state, but the int code is defined by the implementation.
     */
    void setState(int onLoad);

    void setWidth();

    void resetScreen();

    void showDialog();

    void hideLoading();

    void showLoading();

    void refresh();

    /** Plays the given raw sound once, as opening or closing a panel does. */
    void playSound(int resId);

    /** Lets go of the panel sound's player once it has finished playing. */
    void onPanelClosed();

    void setTitle(int title);

    /** Plays the short key tone of a dial-pad key: 0 to 9 the digits, 10 star and 11 hash. */
    default void playDtmfTone(int keyCode) { setTitle(keyCode); }

    void onDestroy();

    void onPause();

    void onStop();

    void update();

    void onResume();
}
