/*
 * Supplies localized text, a theme, intercept HTML and SVG images for a threat page, returned as
 * JSON to listeners registered on ZDeviceEvents. Translations load lazily into two static
 * dictionaries, one from the app's asset tree and one from a plugin package tree, chosen by the
 * static language code. The language-update listener empties both when the code changes, so the
 * next translate reloads them. The resource listener exists only after registerEventHandlers runs,
 * and it keeps the context it was given.
 */
package app.threat.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;

import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zlog.ZLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreatPageResources {


    /**
     * Language code used to build translation paths; it starts as the device default and is
     * replaced only by the language-update listener.
     */
    private static String language = Locale.getDefault().getLanguage();
    /**
     * Primary dictionary from the app's own asset tree; when it and fallbackTranslations are both
     * empty, translate treats them as not loaded yet.
     */
    private static JSONObject translations = new JSONObject();
    /**
     * Secondary dictionary from the plugin package tree, consulted when the primary lookup returns
     * the key unchanged.
     */
    private static JSONObject fallbackTranslations = new JSONObject();


    // looks up the identifier of a drawable resource by its name
    // for example: instead of R.drawable.ic_launcher use ThreatPageResources.getDrawableId(context, "ic_launcher");
    @SuppressLint("DiscouragedApi")
    public static int getDrawableId(Context context, String name) {
        // getIdentifier returns 0 when no drawable with that name exists in this package.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }


    /**
     * Walks a dotted key through nested objects: "threat_details.details" splits into
     * "threat_details" and "details", descends into the first object and returns the string under
     * the second. A missing part, a path that ends on an object, or a JSONException all return the
     * key itself, which translate uses as its not-found signal.
     */
    private static String lookupValue(JSONObject jsonObject, String key) {
        String[] parts = key.split("\\.");

        try {
            JSONObject currentObject = jsonObject;

            for (String part : parts) {
                if (!currentObject.has(part)) {
                    return key; // Key part not found, return the original key
                }

                Object value = currentObject.get(part);

                if (value instanceof JSONObject) {
                    currentObject = (JSONObject) value;
                } else if (value instanceof String) {
                    // A string value ends the walk at once, even if key parts remain.
                    return (String) value; // Found final value in JSON, return it
                }
            }

        } catch (JSONException ignore) {
            // Ignore exceptions, return the key instead
        }

        return key;
    }


    /**
     * Tries the app image folder, then the plugin package folder, and returns the first readable
     * file as text, or null if neither exists; filename may include a subfolder such as dark/.
     */
    private static String loadImage(Context context, String filename) {
        String[] paths = {
                "flutter_assets/assets/images/" + filename,
                "flutter_assets/packages/zips/assets/images/" + filename
        };

        for (String path : paths) {
            String asset = readAsset(context, path);
            if (asset != null) {
                return asset;
            }
        }

        return null;
    }


    /**
     * Same app-then-plugin search as loadImage, applied to the fixed intercept page HTML.
     */
    private static String loadContentInterceptHtml(Context context) {
        String[] paths = {
                "flutter_assets/assets/html/content_intercept.html",
                "flutter_assets/packages/zips/assets/html/content_intercept.html"
        };

        for (String path : paths) {
            String html = readAsset(context, path);
            if (html != null) {
                return html;
            }
        }

        return null;
    }


    /**
     * Returns an empty object both when the asset is missing and when it fails to parse, so
     * callers only test length().
     */
    private static JSONObject loadJson(Context context, String assetPath) {
        try {
            String jsonString = readAsset(context, assetPath);
            if (jsonString != null) {
                return new JSONObject(jsonString);
            }
        } catch (JSONException e) {
            ZLog.logDebug("ZDetectionInternal failed loading JSON " + assetPath);
        }
        return new JSONObject();
    }


    /**
     * Looks the key up in the primary dictionary and then the secondary one, then substitutes
     * placeholders; a key found in neither comes back as the key itself. Loading runs only while
     * both dictionaries are empty, so if no file loads, English included, every call tries loading
     * again.
     */
    @SuppressLint("DiscouragedApi")
    public static String translate(Context context, String key) {

        //load translations if they haven't been already
        if (translations.length() == 0 && fallbackTranslations.length() == 0) {
            loadTranslations(context);
        }

        // lookup the value
        String value = lookupValue(translations, key);

        // if the value is the same as the key (ie. the value wasn't found) then lookup in the fallback translations
        if (value.equals(key)) {
            value = lookupValue(fallbackTranslations, key);
        }

        // substitute the text
        return substitutePlaceholders(context, value);
    }


    /**
     * Reads the asset into a buffer sized by available() and decodes it with the platform default
     * charset; a null context or an IOException returns null, which the loaders treat as not
     * found.
     */
    public static String readAsset(final Context context, String assetPath) {
        try {
            if (context != null) {
                InputStream is = context.getAssets().open(assetPath);
                byte[] buffer = new byte[is.available()];
                int readLength = is.read(buffer);
                is.close();
                return new String(buffer, 0, readLength);
            } else {
                ZLog.logDebug("Context is null, unable to load asset " + assetPath);
            }
        } catch (IOException e) {
            ZLog.logDebug("ZDetectionInternal failed loading asset " + assetPath);
        }
        return null;
    }


    public static void registerEventHandlers(final Context context) {
        // update the language setting when it is changed on the device side
        ZDeviceEvents.getInstance().registerListener("com.prinevia.lang.update", (key, value, callback) -> {
            JSONObject jsonInfo = new JSONObject(value);

            // When langCode is absent the device locale is used, and the dictionaries are cleared
            // only when the code actually changes, so the next translate reloads from the new
            // language files.
            String newLanguage = Locale.getDefault().getLanguage();
            if (jsonInfo.has("langCode")) {
                newLanguage = jsonInfo.getString("langCode");
            }

            if (!newLanguage.equals(language)) {
                language = newLanguage;
                //reset translation dictionaries so we'll reload translation in the new language;
                translations = new JSONObject();
                fallbackTranslations = new JSONObject();
            }
        });

        // provide resources used by the threat page
        ZDeviceEvents.getInstance().registerListener("com.prinevia.zlang.get_resources", (key, value, callback) -> {
            // Answers on the callback with JSON: the full payload when type is threat, and
            // otherwise an object holding only colorMode.
            JSONObject jsonResourcePackage = new JSONObject();

            JSONObject jsonInfo = new JSONObject(value);

            String zModulePath = "";

            if (jsonInfo.has("zmodule_path")) {
                zModulePath = jsonInfo.getString("zmodule_path") + "/";
            }

            // only the "threat" type gets the full resource package
            if (jsonInfo.has("type") && jsonInfo.getString("type").equals("threat")) {
                jsonResourcePackage = ThreatPageResources.buildResourcePayload(context, zModulePath);
            }

            // adds 'colorMode' to resource package
            int colorMode = 1;  // 0=system, 1=light, 2=dark
            // A colorMode of 0 is resolved from the current night setting, so 0 with night mode on
            // sends 2; an absent value stays 1, and any other value is sent as given.
            if (jsonInfo.has("colorMode")) {
                colorMode = jsonInfo.getInt("colorMode");
                if (colorMode == 0) {
                    colorMode = isDarkMode(context) ? 2 : 1;
                }
            }
            jsonResourcePackage.put("colorMode", colorMode);

            callback.onResult(jsonResourcePackage.toString());
        });
    }


    /**
     * Masks uiMode to its night bits, so both night-no and undefined count as light.
     */
    static boolean isDarkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }


    /**
     * For language de this reads translations/de.json from the app tree into translations and from
     * the plugin tree into fallbackTranslations. English replaces both only when both came back
     * empty; if one of them loaded, the other simply stays empty.
     */
    private static void loadTranslations(Context context) {
        // load translations for the current locale language
        final String path = "flutter_assets/assets/translations/" + language + ".json";
        final String pluginPath = "flutter_assets/packages/zips/assets/translations/" + language + ".json";

        translations = loadJson(context, path);
        fallbackTranslations = loadJson(context, pluginPath);

        if (translations.length() == 0 && fallbackTranslations.length() == 0) {
            // load "English" translations as fallback
            translations = loadJson(context, "flutter_assets/assets/translations/en.json");
            fallbackTranslations = loadJson(context, "flutter_assets/packages/zips/assets/translations/en.json");
        }
    }


    /**
     * The first non-empty theme.json wins, with the app tree tried before the plugin tree; if both
     * are empty, the last empty object is returned.
     */
    private static JSONObject loadTheme(final Context context) {
        JSONObject result = new JSONObject();

        String[] paths = {
                "flutter_assets/assets/theme/theme.json",
                "flutter_assets/packages/zips/assets/theme/theme.json"
        };


        for (String path : paths) {
            result = loadJson(context, path);
            if (result.length() > 0)
                break;
        }

        return result;
    }


    /**
     * Replaces only [app_name], with the application's label: "[app_name] blocked this page"
     * becomes "Foo blocked this page" when the label is Foo. If reading the label throws, the map
     * stays empty and the text comes back unchanged.
     */
    private static String substitutePlaceholders(Context context, String value) {
        Map<String, String> substitutions = new HashMap<>();
        try {
            substitutions.put("app_name", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        } catch (Exception e) {
            ZLog.logDebug("Failed to retrieve substitution");
        }

        for (Map.Entry<String, String> entry : substitutions.entrySet()) {
            value = value.replace("[" + entry.getKey() + "]", entry.getValue());
        }
        return value;
    }


    /**
     * Collects the theme, the intercept HTML, the shield and logo SVGs and seven translated titles
     * into one object. putOpt skips null values, so an asset that was not found leaves its key out
     * instead of storing null.
     */
    private static JSONObject buildResourcePayload(Context context, String zModulePath) {
        JSONObject jsonResourcePackage = new JSONObject();

        JSONObject theme = loadTheme(context);

        try {
            jsonResourcePackage.putOpt("theme", theme);
            jsonResourcePackage.putOpt("html", loadContentInterceptHtml(context));

            jsonResourcePackage.putOpt("malicious_shield", loadImage(context, "malicious_shield.svg"));
            jsonResourcePackage.putOpt("warning_shield", loadImage(context, "warning_shield.svg"));
            jsonResourcePackage.putOpt("critical_shield", loadImage(context, "critical_shield.svg"));
            jsonResourcePackage.putOpt("ok_shield", loadImage(context, "ok_shield.svg"));
            jsonResourcePackage.putOpt("logo", loadImage(context, "menu_logo.svg"));
            jsonResourcePackage.putOpt("dark_logo", loadImage(context, "dark/menu_logo.svg"));
            jsonResourcePackage.putOpt("light_logo", loadImage(context, "light/menu_logo.svg"));

            JSONObject translatedText = new JSONObject();

            // Each title falls back to its dotted key when neither dictionary has it.
            translatedText.putOpt("goBackButtonTitle", ThreatPageResources.translate(context, "secure_web.alert.go_back"));
            translatedText.putOpt("continueAnywayButtonTitle", ThreatPageResources.translate(context, "secure_web.alert.action_continue_anyway"));
            translatedText.putOpt("trustedSiteTitle", ThreatPageResources.translate(context, "secure_web.details.mark_as_trusted"));
            translatedText.putOpt("detailsTitle", ThreatPageResources.translate(context, "threat_details.details"));
            translatedText.putOpt("targetedBrandTitle", ThreatPageResources.translate(context, "secure_web.alert.targeted_brand"));
            translatedText.putOpt("resolutionTitle", ThreatPageResources.translate(context, "threat_details.resolution"));
            translatedText.putOpt("categoryTitle", ThreatPageResources.translate(context, "secure_web.alert.category.title"));

            jsonResourcePackage.put("text", translatedText);

        } catch (JSONException je) {
            // On a JSONException, the partly filled package is still returned.
            je.printStackTrace();
        }

        return jsonResourcePackage;
    }
}
