// Stand-in for Capacitor's JSObject (the host program that loads the plug-ins, see README).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object whose put calls chain and never throw. */
public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }
}
