/*
 * Contract for a key-value preference store combined with screen metrics and resource lookups.
 * Setters return a boolean, and many have a three-argument form whose last boolean is named commit
 * on setInt; each put default forwards unchanged to the set method of the same shape, so
 * putInt(key, 5, true) is exactly setInt(key, 5, true).
 */
package com.zalrebex.zangi.core.api2;

public interface PreferenceStore extends Startable {
    float getFloat(String key, float defaultValue);

    long getLong(String key, long defaultValue);

    /**
     * The trailing boolean here and on setLong is unnamed; putLong passes its commit flag into it.
     */
    boolean setFloat(String key, float value, boolean b);

    boolean setLong(String key, long value, boolean b);

    boolean setString(String key, String value1);
    boolean setString(String key, String value1, boolean value);

    boolean setBoolean(String key, boolean value1);
    boolean setBoolean(String key, boolean value1, boolean value);

    int getInt(String key, int defaultValue);

    boolean setFloat(String key, float value1);

    boolean setInt(String key, int value, boolean commit);

    boolean setLong(String key, long value1);

    boolean clear();

    /** Reads the stored values again, taking in those written to the store by other paths. */
    void refresh();

    boolean setInt(String key, int value);



    int getNavigationBarHeight();

    int getScreenHeight();

    int getScreenWidth();

    /** Measures the screen again and stores its width, e.g. after a rotation. */
    void updateScreenSize();

    int getOrientation();

    int getStatusBarHeight();

    /**
     * The second argument of getBoolean and getString is named value, while the numeric getters
     * name it defaultValue.
     */
    boolean getBoolean(String key, boolean value);

    String getString(String key, String value);

    int getDensityDpi();

    int getDimensionPixelSize(int v);

    int getColor(int v);

    // The setters under the put names most callers use.
    default boolean putString(String key, String value) { return setString(key, value); }

    default boolean putString(String key, String value, boolean commit) { return setString(key, value, commit); }

    default boolean putBoolean(String key, boolean value) { return setBoolean(key, value); }

    default boolean putBoolean(String key, boolean value, boolean commit) { return setBoolean(key, value, commit); }

    default boolean putInt(String key, int value) { return setInt(key, value); }

    default boolean putInt(String key, int value, boolean commit) { return setInt(key, value, commit); }

    /**
     * No put default exists for floats or for the two-argument long form; call setFloat or
     * setLong(key, value) directly.
     */
    default boolean putLong(String key, long value, boolean commit) { return setLong(key, value, commit); }
}
