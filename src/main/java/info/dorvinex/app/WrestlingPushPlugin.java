/*
 * Sets up Firebase Cloud Messaging from settings supplied by the web layer and manages the topic
 * subscriptions. available and initialize check the firebase object against fixed patterns.
 * initialize creates the default Firebase app only if none exists, then compares that app's
 * project id with the requested one. configure requires an existing app, sets auto-init, and
 * subscribes or unsubscribes six ow_-prefixed topics, settling once every topic task has
 * completed.
 */
package info.dorvinex.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "WrestlingPush")
public class WrestlingPushPlugin extends Plugin {
  private boolean valid(JSObject firebase) {
    // A null object fails. project_id needs 5 to 63 lowercase letters, digits or hyphens, starting
    // with a letter; app_id takes the form 1:digits:android:hex; sender_id needs 6 to 30 digits;
    // api_key needs 25 to 100 letters, digits, underscores or hyphens.
    return firebase != null && firebase.optString("project_id").matches("[a-z][a-z0-9-]{4,62}") && firebase.optString("app_id").matches("1:\\d+:android:[a-f0-9]+") && firebase.optString("sender_id").matches("\\d{6,30}") && firebase.optString("api_key").matches("[A-Za-z0-9_-]{25,100}");
  }

  @PluginMethod
  public void available(PluginCall call) {
    JSObject result = new JSObject();
    // Reports available as soon as any Firebase app exists, even if the settings passed are
    // invalid.
    result.put("available", !FirebaseApp.getApps(getContext()).isEmpty() || valid(call.getObject("firebase")));
    call.resolve(result);
  }

  @PluginMethod
  public void initialize(PluginCall call) {
    JSObject firebase = call.getObject("firebase");
    if (!valid(firebase)) {
      call.reject("إعداد Firebase غير مكتمل في لوحة التطبيق.");
      return;
    }

    try {
      // Only the first valid call creates the default app; a later call with a different
      // project_id reaches the check below and is rejected, with a message to restart the app.
      if (FirebaseApp.getApps(getContext()).isEmpty()) {
        FirebaseApp.initializeApp(
        getContext(),
        new FirebaseOptions.Builder()
            .setProjectId(firebase.getString("project_id"))
            .setApplicationId(firebase.getString("app_id"))
            .setApiKey(firebase.getString("api_key"))
            .setGcmSenderId(firebase.getString("sender_id"))
            .build()
        );
      }
      // An already initialized Firebase app must belong to the requested project.
      if (!firebase.getString("project_id").equals(FirebaseApp.getInstance().getOptions().getProjectId())) {
        call.reject("إعداد مشروع الإشعارات اتغير. أغلق التطبيق وافتحه مرة أخرى.");
        return;
      }
      call.resolve();
    } catch (Exception e) {
      call.reject("تعذّر تهيئة إشعارات الجهاز.");
    }
  }

  @PluginMethod
  public void configure(PluginCall call) {
    if (FirebaseApp.getApps(getContext()).isEmpty()) {
      call.reject("إعدادات إشعارات الجهاز غير متاحة.");
      return;
    }

    List<Task<Void>> updates = new ArrayList<>();
    boolean active = call.getBoolean("active", false);
    // The active flag only toggles auto-init; topic subscriptions are handled separately below.
    FirebaseMessaging.getInstance().setAutoInitEnabled(active);
    // Topics that are not selected are unsubscribed explicitly.
    for (String name : new String[]{"all", "news", "shows", "translation", "live", "updates"}) {
      String topic = "ow_" + name;
      // A missing key counts as false, so passing only news true subscribes ow_news and
      // unsubscribes ow_all, ow_shows, ow_translation, ow_live and ow_updates.
      boolean subscribe = call.getBoolean(name, false);
      FirebaseMessaging messaging = FirebaseMessaging.getInstance();
      updates.add(subscribe ? messaging.subscribeToTopic(topic) : messaging.unsubscribeFromTopic(topic));
    }

    // whenAll fails if any one topic update fails, and the whole call is then rejected even though
    // other topics may already have changed.
    Tasks.whenAll(updates).addOnCompleteListener(task -> {
      if (task.isSuccessful()) call.resolve();
      else call.reject("تعذّر تحديث إعدادات التنبيهات.");
    });
  }
}
