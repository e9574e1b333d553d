/*
 * Keeps string, boolean, float, int and long settings in one SharedPreferences file and answers
 * every get from an in-memory map filled at construction. Each setter updates the map and the
 * shared editor but writes to disk only when commit is true. Because all setters share one editor,
 * that commit also saves every earlier uncommitted change. The screen-size getters form a separate
 * path: each caches a measurement in a field, backed by an int setting in the profile service, and
 * measures through DisplayUtils only when both are zero.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api2.PreferenceStore;
import com.zalrebex.zangi.core.cache.country.Country;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PreferenceKeys;
import com.zalrebex.zangi.core.utils.contactcache.DisplayUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton preference store that mirrors its SharedPreferences file in an in-memory map. Reads
 * come only from that map, so a value written to the file by any other path is not seen until
 * refresh() reads the file again.
 */
public class SettingsManager extends EngineServiceBase implements PreferenceStore {

    /**
     * Static map used by the single instance; it holds the file's committed values plus any
     * uncommitted ones set since, and refresh discards the latter.
     */
    private static Map<String, Object> settingsCache;
    private final static String TAG = "com.zalrebex.zangi.core.services.impl.b3";
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Each of these five fields caches one measurement, with 0 meaning not yet loaded; density
     * holds the value getScreenHeight returns.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int realScreenWidth = 0;
    private int realScreenHeight = 0;
    private int density = 0; 

    private static class InstanceHolder {
        private static final SettingsManager instance = new SettingsManager();
    }

    public static SettingsManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * With no main context, preferences and editor stay null, so every setter returns false and
     * every getter returns its default.
     */
    private SettingsManager() {
        Context context = MainApplication.Companion.getMainContext();
        settingsCache = new HashMap<>();
        if (context != null) {
            preferences = context.getSharedPreferences("com.zalrebex.zangi.core.c.b", Context.MODE_PRIVATE);
            editor = preferences.edit();
            Map<String, ?> map = preferences.getAll();
            settingsCache = new HashMap<>();
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                settingsCache.put(entry.getKey(), entry.getValue());
            }
            // Copies the country setting into CURRENT_COUNTRY_ISO by looking up the stored value
            // through getItem and saving the ISO of that record; if no record matches, the next
            // block picks a default.
            if (!settingsCache.containsKey("CURRENT_COUNTRY_ISO") && settingsCache.containsKey(AppConstants.currentCountryKey)) {
                String iso = (String)settingsCache.get(AppConstants.currentCountryKey);
                Country country = MainApplication.Companion.getItemRepository().getItem(iso);
                if (country != null) {
                    setString("CURRENT_COUNTRY_ISO", country.getIso());
                }
            }
            // Falls back to the first entry of getAllItems, so the item repository must be
            // reachable and non-empty when the singleton is first built, or get(0) throws. Neither
            // write here is committed.
            if (!settingsCache.containsKey("CURRENT_COUNTRY_ISO")) {
                setString("CURRENT_COUNTRY_ISO", MainApplication.Companion.getItemRepository().getAllItems().get(0).getIso());
            }
        }
    }

    @Override
    public boolean setString(String key, String value, boolean commit) {
        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return false;
        }
        cacheValue(key, value);
        editor.putString(key, value);
        // Without commit the change sits in the editor and the cache only; it reaches the file
        // when a later setter call commits.
        if (commit) {
            return editor.commit();
        }
        // Returns true without any disk write, so true here does not mean the value is saved.
        return true;
    }

    @Override
    public boolean setString(String key, String value) {
        return setString(key, value, false);
    }

    @Override
    public boolean setBoolean(String key, boolean value, boolean commit) {
        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return false;
        }
        cacheValue(key, value);
        editor.putBoolean(key, value);
        if (commit) {
            return editor.commit();
        }
        return true;
    }

    @Override
    public boolean setBoolean(String key, boolean value) {
        return setBoolean(key, value, false);
    }

    @Override
    public boolean setFloat(String key, float value, boolean commit) {
        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return false;
        }
        cacheValue(key, value);
        editor.putFloat(key, value);
        if (commit) {
            return editor.commit();
        }
        return true;
    }

    @Override
    public boolean setFloat(String key, float value) {
        return setFloat(key, value, false);
    }

    @Override
    public boolean setInt(String key, int value, boolean commit) {
        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return false;
        }
        cacheValue(key, value);
        editor.putInt(key, value);
        if (commit) {
            return editor.commit();
        }
        return true;
    }

    @Override
    public boolean setInt(String key, int value) {
        return setInt(key, value, false);
    }

    @Override
    public boolean setLong(String key, long value, boolean commit) {
        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return false;
        }
        cacheValue(key, value);
        editor.putLong(key, value);
        if (commit) {
            return editor.commit();
        }
        return true;
    }

    @Override
    public boolean setLong(String key, long value) {
        return setLong(key, value, false);
    }

    /**
     * The net effect is a plain put: a missing key is inserted, and then the loop overwrites the
     * matching entry, which for a new key rewrites the same value.
     */
    public synchronized void cacheValue(String key, Object value) {
        if (!settingsCache.containsKey(key)) {
            settingsCache.put(key, value);
        }

        for (Map.Entry<String, Object> entry : settingsCache.entrySet()) {
            if (entry.getKey().equals(key)) {
                entry.setValue(value);
            }
        }
    }

    @Override
    public String getString(String key, String defaultValue) {
        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return defaultValue;
        }
        // Reads only the cache, and a stored null counts as missing. A value stored under this key
        // with another type makes the cast throw ClassCastException; an int read through getLong
        // is one such case.
        Object value = settingsCache.get(key);
        return (String) (value == null ? defaultValue : value);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return defaultValue;
        }
        Object value = settingsCache.get(key);
        return (boolean) (value == null ? defaultValue : value);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return defaultValue;
        }
        Object value = settingsCache.get(key);
        return (float) (value == null ? defaultValue : value);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return defaultValue;
        }
        Object value = settingsCache.get(key);
        return (int) (value == null ? defaultValue : value);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return defaultValue;
        }
        Object value = settingsCache.get(key);
        return (long) (value == null ? defaultValue : value);
    }

    @Override
    public boolean clear() {
        // The cache is emptied before the editor check, so even without a file every later get
        // returns its default.
        settingsCache.clear();
        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return false;
        }
        // Commits at once, unlike the setters' default.
        return editor.clear().commit();
    }

    @Override
    public synchronized void refresh() {
        if (preferences == null) {
            Logger.error(TAG, "Settings are null");
            return;
        }
        // Reloads only what the file holds, so values set without commit vanish from the cache
        // here, though they stay pending in the editor.
        settingsCache.clear();
        settingsCache.putAll(preferences.getAll());
    }

    @Override
    public int getOrientation() {
        // Returns the available width, index 0 of getAvailableSize, and reads the profile service
        // setting before measuring.
        if (realScreenWidth == 0) {
            realScreenWidth = ZangiEngine.getInstance().getProfileService().getInt("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b", 0);
            if (realScreenWidth == 0) {
                int[] sizes = DisplayUtils.getAvailableSize(getContext());
                ZangiEngine.getInstance().getProfileService().setInt("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b", sizes[0]);
                realScreenWidth = sizes[0];

                // A zero measurement returns 480 without caching it, so the next call reads the
                // stored 0 and measures again.
                if (realScreenWidth == 0) {
                    return 480;
                }
            }
        }
        return realScreenWidth;
    }

    /**
     * Reads index 1 of getAvailableSize, the available height, under a height key.
     * The result shares its cache with getColor.
     */
    @Override
    public int getStatusBarHeight() {
        if (realScreenHeight == 0) {
            realScreenHeight = ZangiEngine.getInstance().getProfileService().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 0);
            if (realScreenHeight == 0) {
                int[] sizes = DisplayUtils.getAvailableSize(getContext());
                ZangiEngine.getInstance().getProfileService().setInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", sizes[1]);
                realScreenHeight = sizes[1];

                // Same 480 fallback as getOrientation, and again it is not cached.
                if (realScreenHeight == 0) {
                    return 480;
                }
            }
        }
        return realScreenHeight;
    }

    @Override
    public int getScreenHeight() {
        if (density == 0) {
            // Unlike the other screen getters, this one goes through getConfigurationService,
            // measures with DisplayUtils.getScreenHeight and commits the result at once.
            density = getConfigurationService().getInt(PreferenceKeys.DISPLAY_SIZE_KEY, 0);
            if (density == 0) {
                density = DisplayUtils.getScreenHeight(MainApplication.Companion.getMainContext());
                getConfigurationService().setInt(PreferenceKeys.DISPLAY_SIZE_KEY, density, true);
            }
        }
        return density;
    }

    @Override
    public int getNavigationBarHeight() {
        // Shares screenHeight and its setting with getDimensionPixelSize; whichever runs first
        // fills the field for both, and only the zero fallback differs, 640 here.
        if (screenHeight == 0) {
            screenHeight = ZangiEngine.getInstance().getProfileService().getInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", 0);
            if (screenHeight == 0) {
                int[] sizes = DisplayUtils.getScreenSize(getContext());
                ZangiEngine.getInstance().getProfileService().setInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", sizes[1]);
                screenHeight = sizes[1];

                if (screenHeight == 0) {
                    return 640;
                }
            }
        }
        return screenHeight;
    }

    @Override
    public int getScreenWidth() {
        if (screenWidth == 0) {
            screenWidth = ZangiEngine.getInstance().getProfileService().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0);
            if (screenWidth == 0) {
                int[] sizes = DisplayUtils.getScreenSize(getContext());
                ZangiEngine.getInstance().getProfileService().setInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", sizes[0]);
                screenWidth = sizes[0];

                if (screenWidth == 0) {
                    return 480;
                }
            }
        }
        return screenWidth;
    }

    @Override
    public void updateScreenSize() {
        // Remeasures and stores the width only; the height and available-size caches keep their
        // old values.
        int[] sizes = DisplayUtils.getScreenSize(getContext());
        ZangiEngine.getInstance().getProfileService().setInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", sizes[0]);
        screenWidth = sizes[0];
    }

    @Override
    public int getDimensionPixelSize(int defaultValue) {
        // On a zero measurement this returns the caller's default instead of a fixed number.
        if (screenHeight == 0) {
            screenHeight = ZangiEngine.getInstance().getProfileService().getInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", 0);
            if (screenHeight == 0) {
                int[] sizes = DisplayUtils.getScreenSize(getContext());
                ZangiEngine.getInstance().getProfileService().setInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", sizes[1]);
                screenHeight = sizes[1];

                if (screenHeight == 0) {
                    return defaultValue;
                }
            }
        }
        return screenHeight;
    }

    @Override
    public int getColor(int defaultValue) {
        // Shares realScreenHeight and its setting with getStatusBarHeight, but returns the
        // caller's default where that method returns 480.
        if (realScreenHeight == 0) {
            realScreenHeight = ZangiEngine.getInstance().getProfileService().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 0);

            if (realScreenHeight == 0) {
                int[] sizes = DisplayUtils.getAvailableSize(getContext());
                ZangiEngine.getInstance().getProfileService().setInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", sizes[1]);
                realScreenHeight = sizes[1];

                if (realScreenHeight == 0) {
                    return defaultValue;
                }
            }
        }
        return realScreenHeight;
    }

    @Override
    public int getDensityDpi() {
        // Integer division of the configuration service's screen width: 1080 gives 270, and 1083
        // also gives 270.
        return getConfigurationService().getScreenWidth() / 4; 
    }

    @Override
    public boolean start() {
        // start and stop only log; the preferences file is opened in the constructor and nothing
        // here closes it.
        Logger.debug(TAG, "starting...");
        return true;
    }

    @Override
    public boolean stop() {
        Logger.debug(TAG, "stopping...");
        return true;
    }
}
