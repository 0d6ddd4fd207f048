package config;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmerex.electricity.Barbados;

/**
 * App settings, kept in the application's "zips_config" preferences.
 */
public final class ConfigStore {

    private static SharedPreferences preferences() {
        // Reads Barbados.appContext on each call, so it must be set before any setting is used.
        return Barbados.appContext.getSharedPreferences("zips_config", Context.MODE_PRIVATE);
    }

    /**
     * The stored value of any type, or the default when nothing is stored under key.
     */
    public static Object getValue(String key, Object defaultValue) {
        // getAll returns any stored type, such as an Integer or a string set, without a cast to a
        // fixed type.
        Object value = preferences().getAll().get(key);
        return value == null ? defaultValue : value;
    }

    public static Boolean getBoolean(String key, Boolean defaultValue) {
        // The default is unboxed, so a null default throws NullPointerException; a non-boolean
        // stored value throws ClassCastException.
        return preferences().getBoolean(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        // apply writes to disk in the background, but reads see the new value at once.
        preferences().edit().putString(key, value).apply();
    }
}
