package app.util;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preprocessor for JSON data
 * Copies dynamicApps to launcherApps
 */
public class JsonPreprocessor {

    /**
     * Preprocess JSON
     * Copies the array of dynamicApps to launcherApps,
     * skipping entries that are already present and marking copies as dynamic
     */
    public static JSONObject preprocess(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);

        JSONArray dynamicApps = json.optJSONArray("dynamicApps");
        JSONArray launcherApps = JsonUtils.getArray(json, "launcher");

        // handle duplicates
        HashMap<String, Boolean> index = new HashMap<String,Boolean>();
        // Build index
        int originalOffset = launcherApps.length();
        // Existing launcher entries take precedence and are never marked dynamic. A non-object
        // entry throws JSONException.
        for (int i=0; i<launcherApps.length(); i++) {
            JSONObject launcherObject = launcherApps.getJSONObject(i);
            // The identity key is packageName|specialIntent, with missing fields empty. An app
            // without specialIntent gives "com.a|".
            String key = launcherObject.optString("packageName", "") + "|" +
                    launcherObject.optString("specialIntent", "");
            index.put(key, true);
        }

        // Copy dynamicApps to launcherApps by avoiding duplicates
        if (dynamicApps != null)
        for (int i=0; i<dynamicApps.length(); i++) {
            JSONObject appObject = dynamicApps.getJSONObject(i);
            String key = appObject.optString("packageName", "") + "|" +
                    appObject.optString("specialIntent", "");
            if (!index.containsKey(key)) {
                // Copied through its string form so that adding "dynamic" leaves the dynamicApps
                // entry unchanged.
                JSONObject clone = new JSONObject(appObject.toString());
                clone.put("dynamic", true);
                launcherApps.put(
                    clone
                );
                // Indexing each copy also skips repeats within dynamicApps itself, so the first
                // occurrence wins.
                index.put(key, true);
            }
        }

        AppLogger.info("7PK-KP", "Preprocessing JSON: " + originalOffset + " apps before, " + launcherApps.length() + " apps now");
        return json;
    }
}
