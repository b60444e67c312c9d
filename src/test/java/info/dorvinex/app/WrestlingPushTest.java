/*
 * Drives the WrestlingPush plug-in through AppRunner as the web layer would: push wraps a method
 * and its data into one call message, and each answer is read for its result or error key. setUp
 * removes all Firebase apps first, so every test starts with no project set up. The tests check
 * availability, that initialize accepts the same project twice but refuses a changed or malformed
 * one, and that configure needs initialize and then subscribes only the chosen topics.
 */
package info.dorvinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WrestlingPushTest {
    /**
     * The tests build each bad config by replacing text in this string, so these exact substrings
     * must stay.
     */
    private static final String FIREBASE = "{project_id: 'ow-news-app', app_id: '1:123456789:android:0abc', sender_id: '123456789',"
        + " api_key: 'AIzaSyDemo_key-0123456789abcdef'}";
    private final AppRunner app = new AppRunner();

    @Before
    public void setUp() {
        // Without this, an app created by an earlier test would make available true and give
        // initialize a project to compare against.
        FirebaseApp.clearInstancesForTest();
        app.start();
    }

    private JSONObject push(String method, String data) throws Exception {
        return app.send("{plugin: WrestlingPush, method: " + method + ", data: " + data + "}");
    }

    private JSONObject initialize(String firebase) throws Exception {
        return push("initialize", "{firebase: " + firebase + "}");
    }

    @Test
    public void availableWithAValidConfigOrAnApp() throws Exception {
        assertFalse(push("available", "{}").getJSONObject("result").getBoolean("available"));
        // A valid config passed with the call is enough, even before any app exists.
        assertTrue(push("available", "{firebase: " + FIREBASE + "}").getJSONObject("result").getBoolean("available"));
        initialize(FIREBASE);
        assertTrue(push("available", "{}").getJSONObject("result").getBoolean("available"));
    }

    @Test
    public void initializeOnceAndRejectAnotherProject() throws Exception {
        assertTrue(initialize(FIREBASE).has("result"));
        assertEquals("ow-news-app", FirebaseApp.getInstance().getOptions().getProjectId());
        assertTrue(initialize(FIREBASE).has("result"));
        assertEquals("إعداد مشروع الإشعارات اتغير. أغلق التطبيق وافتحه مرة أخرى.",
            initialize(FIREBASE.replace("ow-news-app", "ow-other-app")).getString("error"));
    }

    @Test
    public void initializeRejectsMalformedConfigs() throws Exception {
        // Each pair breaks one field: an empty project id, a sender id with letters, an iOS app
        // id, or a too-short API key.
        for (String[] change : new String[][] {{"ow-news-app", ""}, {"'123456789'", "'12345abc'"},
                {"android:0abc", "ios:0abc"}, {"AIzaSyDemo_key-0123456789abcdef", "short"}}) {
            assertEquals("إعداد Firebase غير مكتمل في لوحة التطبيق.", initialize(FIREBASE.replace(change[0], change[1])).getString("error"));
        }
        assertTrue(FirebaseApp.getApps(app.activity).isEmpty());
    }

    @Test
    public void configureSubscribesTheSelectedTopics() throws Exception {
        assertEquals("إعدادات إشعارات الجهاز غير متاحة.", push("configure", "{active: true}").getString("error"));
        initialize(FIREBASE);
        assertTrue(push("configure", "{active: true, news: true, live: true}").has("result"));
        // Cutting at the first comma drops the stub's ", now [topics]" suffix, so only the action
        // is compared.
        List<String> logs = ShadowLog.getLogsForTag("StandIn").stream().map(log -> log.msg.replaceAll(",.*", "")).collect(Collectors.toList());
        assertEquals(List.of("FCM auto-init true", "FCM unsubscribed ow_all", "FCM subscribed ow_news", "FCM unsubscribed ow_shows",
            "FCM unsubscribed ow_translation", "FCM subscribed ow_live", "FCM unsubscribed ow_updates"), logs);
    }
}
