// Stand-in for Firebase Cloud Messaging, a push service that can't be had here (see README). It
// keeps the auto-init flag and the topics subscribed in this process, answers with real Tasks, and
// logs each change.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Set<String> topics = new TreeSet<>();

    /** Throws IllegalStateException while no default Firebase app exists. */
    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public void setAutoInitEnabled(boolean enabled) {
        Log.i("StandIn", "FCM auto-init " + enabled);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return change(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return change(topic, false);
    }

    private synchronized Task<Void> change(String topic, boolean subscribe) {
        if (subscribe) topics.add(topic);
        else topics.remove(topic);
        Log.i("StandIn", "FCM " + (subscribe ? "subscribed " : "unsubscribed ") + topic + ", now " + topics);
        return Tasks.forResult(null);
    }
}
