/*
 * Reads fields from a JSONObject, giving fallback values instead of nulls or exceptions.
 */
package app.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * Returns a new empty array that is not attached to json when an argument is null or the field
     * is missing or not an array. Anything added to that array never reaches json.
     */
    public static JSONArray getArray(JSONObject json, String name) {

        if ( json == null || name == null )
        {
            return new JSONArray();
        }

        JSONArray array = json.optJSONArray(name);
        if ( array != null )
        {
            return array;
        }
        else
        {
            return new JSONArray();
        }
    }

    /**
     * A Boolean value gives "" rather than its text. For a missing key, get throws, the exception
     * is ignored, and optString then returns "". A number such as 5 gives "5".
     */
    public static String getString(JSONObject json, String name) {
        if ( json == null || name == null )
        {
            return "";
        }

        try {
            Object obj = json.get(name);
            if (obj != null && obj instanceof Boolean) {
                return "";
            }
        }
        catch(JSONException e)
        {
        }
        return json.optString(name, "");
    }
}
