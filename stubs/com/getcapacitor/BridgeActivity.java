// Stand-in for Capacitor's BridgeActivity, the host program that loads the plug-ins (see README).
// It holds no web view: call() is the bridge that the web layer's calls cross.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BridgeActivity extends Activity {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    /** Plug-in methods run off the main thread, one at a time, as Capacitor runs them. */
    private final ExecutorService calls = Executors.newSingleThreadExecutor();

    /** Creates the plug-in, hands it this activity and loads it. */
    public void registerPlugin(Class<? extends Plugin> type) {
        try {
            Plugin plugin = type.getDeclaredConstructor().newInstance();
            plugin.activity = this;
            plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plug-in " + type.getName(), e);
        }
    }

    /** A call of the web layer: reaches the @PluginMethod of that name; its result comes back through callback. */
    public void call(String pluginName, String methodName, JSObject data, PluginCall.Callback callback) {
        PluginCall call = new PluginCall(data, callback);
        calls.execute(() -> {
            try {
                Plugin plugin = plugins.get(pluginName);
                if (plugin == null) throw new NoSuchMethodException(pluginName + " is not registered");
                Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
                if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
                method.invoke(plugin, call);
            } catch (InvocationTargetException e) {
                call.reject(String.valueOf(e.getCause()));
            } catch (ReflectiveOperationException e) {
                call.reject("\"" + pluginName + "." + methodName + "\" is not implemented on android");
            }
        });
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        calls.shutdown();
        super.onDestroy();
    }
}
