/*
 * Stand-in for the CLI framework library that the client extends (its maker's own library, served by
 * no registry): JSON access as the client uses it.
 */
package org.swift.common.cli;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonUtils {

    /**
     * @return the value as text (JSON text for an object or array), or "" when missing
     */
    public static String getString(JSONObject json, String key) {
        Object value = json.get(key);
        return value == null ? "" : value.toString();
    }

    public static String getStringOrNull(JSONObject json, String key) {
        Object value = json.get(key);
        return value == null ? null : value.toString();
    }

    public static Boolean getBooleanOrNull(JSONObject json, String key) {
        Object value = json.get(key);
        return value == null ? null : Boolean.valueOf(value.toString());
    }

    public static JSONObject getJsonOrNull(String text) {
        Object value = parse(text);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * @return the object that the text holds, empty when it holds none
     */
    public static JSONObject getJson(String text) {
        JSONObject json = getJsonOrNull(text);
        return json == null ? new JSONObject() : json;
    }

    /**
     * @return the array that the text holds, empty when it holds none
     */
    public static JSONArray getJsonArray(String text) {
        Object value = parse(text);
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    private static Object parse(String text) {
        try {
            return text == null ? null : new JSONParser().parse(text);
        } catch (ParseException exception) {
            return null;
        }
    }
}
