// Stand-in for Minecraft's GsonHelper: typed reads from JSON objects, with defaults or errors.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;

public final class GsonHelper {
    private GsonHelper() {
    }

    /**
     * This stub also treats a member holding JSON null as absent, where Minecraft counts it as
     * present; so the fallback getters return the fallback and the required ones report "Missing",
     * where Minecraft fails converting the null.
     */
    public static boolean isValidNode(JsonObject json, String key) {
        return json != null && json.has(key) && !json.get(key).isJsonNull();
    }

    private static JsonElement member(JsonObject json, String key, String type) {
        if (!isValidNode(json, key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a " + type);
        return json.get(key);
    }

    public static String getAsString(JsonObject json, String key) {
        JsonElement e = member(json, key, "string");
        if (!e.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + key + " to be a string, was " + e);
        return e.getAsString();
    }

    public static String getAsString(JsonObject json, String key, String fallback) {
        return isValidNode(json, key) ? getAsString(json, key) : fallback;
    }

    public static boolean getAsBoolean(JsonObject json, String key, boolean fallback) {
        if (!isValidNode(json, key)) return fallback;
        JsonElement e = json.get(key);
        if (!e.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + key + " to be a Boolean, was " + e);
        return e.getAsBoolean();
    }

    public static int getAsInt(JsonObject json, String key, int fallback) {
        if (!isValidNode(json, key)) return fallback;
        JsonElement e = json.get(key);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new JsonSyntaxException("Expected " + key + " to be a Int, was " + e);
        return e.getAsInt();
    }

    public static float getAsFloat(JsonObject json, String key, float fallback) {
        if (!isValidNode(json, key)) return fallback;
        JsonElement e = json.get(key);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new JsonSyntaxException("Expected " + key + " to be a Float, was " + e);
        return e.getAsFloat();
    }

    public static JsonObject getAsJsonObject(JsonObject json, String key) {
        JsonElement e = member(json, key, "JsonObject");
        if (!e.isJsonObject()) throw new JsonSyntaxException("Expected " + key + " to be a JsonObject, was " + e);
        return e.getAsJsonObject();
    }

    public static JsonObject getAsJsonObject(JsonObject json, String key, JsonObject fallback) {
        return isValidNode(json, key) ? getAsJsonObject(json, key) : fallback;
    }

    public static JsonArray getAsJsonArray(JsonObject json, String key) {
        JsonElement e = member(json, key, "JsonArray");
        if (!e.isJsonArray()) throw new JsonSyntaxException("Expected " + key + " to be a JsonArray, was " + e);
        return e.getAsJsonArray();
    }

    public static JsonArray getAsJsonArray(JsonObject json, String key, JsonArray fallback) {
        return isValidNode(json, key) ? getAsJsonArray(json, key) : fallback;
    }

    /**
     * Gson's JsonParser reads leniently, while Minecraft's parse(Reader) is strict, so this stub
     * accepts JSON that Minecraft rejects.
     */
    public static JsonObject parse(Reader reader) {
        JsonElement e = JsonParser.parseReader(reader);
        if (!e.isJsonObject()) throw new JsonParseException("Expected a JSON object, was " + e);
        return e.getAsJsonObject();
    }
}
