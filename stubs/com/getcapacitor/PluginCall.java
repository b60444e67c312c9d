// Stand-in for Capacitor's PluginCall (the host program that loads the plug-ins, see README).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** One call from the web layer: its data, and the way its result goes back. */
public class PluginCall {
    /** Receives the result, or the rejection's message; called once, from any thread. */
    public interface Callback {
        void settled(JSObject result, String error);
    }

    private final JSObject data;
    private final Callback callback;

    public PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public JSObject getData() {
        return data;
    }

    /** Each getter answers the fallback when the value is absent or of another type. */
    public String getString(String name, String fallback) {
        return data.opt(name) instanceof String ? (String) data.opt(name) : fallback;
    }

    public Integer getInt(String name, Integer fallback) {
        return data.opt(name) instanceof Integer ? (Integer) data.opt(name) : fallback;
    }

    public Boolean getBoolean(String name, Boolean fallback) {
        return data.opt(name) instanceof Boolean ? (Boolean) data.opt(name) : fallback;
    }

    public JSObject getObject(String name) {
        return getObject(name, null);
    }

    public JSObject getObject(String name, JSObject fallback) {
        JSONObject value = data.optJSONObject(name);
        try {
            return value == null ? fallback : new JSObject(value.toString());
        } catch (JSONException e) {
            return fallback;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        callback.settled(result, null);
    }

    public void reject(String message) {
        callback.settled(null, message);
    }
}
