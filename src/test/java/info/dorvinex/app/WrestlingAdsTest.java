/*
 * Drives the WrestlingAds plug-in through the bridge that AppRunner plays, checking configure,
 * show and privacy by their answers and by the lines logged under the StandIn tag, and checks
 * AdSessionPolicy directly. Each test starts a fresh activity.
 */
package info.dorvinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.ump.UserMessagingPlatform;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WrestlingAdsTest {
    /**
     * The configuration the show tests build on: player placement on, part placement off,
     * every_actions set to 1.
     */
    private static final String ADS = "{enabled: true, test_mode: true, placements: {player: true, part: false}, every_actions: 1}";
    private final AppRunner app = new AppRunner();

    @Before
    public void setUp() {
        app.start();
    }

    @After
    public void tearDown() {
        // The flag is static, so without this a test that sets it would carry into the next one.
        UserMessagingPlatform.privacyOptionsRequired = false;
    }

    private JSONObject ads(String method, String data) throws Exception {
        return app.send("{plugin: WrestlingAds, method: " + method + ", data: " + data + "}").getJSONObject("result");
    }

    private boolean show(String placement) throws Exception {
        return ads("show", "{placement: " + placement + "}").getBoolean("shown");
    }

    @Test
    public void configureEnablesTestModeAndPreloads() throws Exception {
        JSONObject result = ads("configure", "{ads: " + ADS + "}");
        assertTrue(result.getBoolean("enabled"));
        assertTrue(result.getBoolean("testMode"));
        assertEquals("ca-app-pub-3940256099942544~3347511713", result.getString("compiledAppId"));
        assertEquals("InterstitialAd loaded ca-app-pub-3940256099942544/1033173712", ShadowLog.getLogsForTag("StandIn").get(4).msg);
        assertFalse(ads("configure", "{ads: {enabled: false}}").getBoolean("enabled"));
        // Asking for ads outside test mode with an app id of its own is answered as disabled.
        assertFalse(ads("configure", "{ads: {enabled: true, test_mode: false, app_id: 'ca-app-pub-1234567890123456~1234567890'}}").getBoolean("enabled"));
    }

    @Test
    public void showOncePerCooldownOnSelectedPlacements() throws Exception {
        ads("configure", "{ads: " + ADS + "}");
        assertTrue(show("player"));
        assertFalse(show("part"));
        // A second player show right after the first is expected to be refused.
        assertFalse(show("player"));
        ads("configure", "{ads: {enabled: false}}");
        assertFalse(show("player"));
    }

    @Test
    public void showRefusesLateCallsAndStaleAds() throws Exception {
        ads("configure", "{ads: " + ADS + "}");
        // A placement that the configuration does not name is refused.
        assertFalse(show("download"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertFalse(show("player"));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(50));
        ads("configure", "{ads: " + ADS + "}");
        assertFalse(show("player"));
        assertTrue(show("player"));
    }

    @Test
    public void privacyShowsTheFormOnlyWhenRequired() throws Exception {
        assertFalse(ads("privacy", "{}").getBoolean("required"));
        UserMessagingPlatform.privacyOptionsRequired = true;
        assertTrue(ads("privacy", "{}").getBoolean("required"));
        assertEquals("UMP privacy options form shown and dismissed", ShadowLog.getLogsForTag("StandIn").get(0).msg);
    }

    @Test
    public void policyCountsActionsCooldownAndCap() {
        // Traced with every 2 actions, a 10 s cooldown and a cap of 2: action 1 gives 1 % 2 = 1
        // and is refused; action 2 is eligible as nothing was shown yet. After a show at 1 000 ms,
        // 10 999 is 9 999 ms later, under the 10 000 ms cooldown, while 11 000 meets it. After the
        // second show the cap refuses even at 99 000.
        AdSessionPolicy policy = new AdSessionPolicy();
        assertFalse(policy.eligible(0, 2, 10, 2));
        assertTrue(policy.eligible(0, 2, 10, 2));
        policy.record(1_000);
        assertFalse(policy.eligible(10_999, 1, 10, 2));
        assertTrue(policy.eligible(11_000, 1, 10, 2));
        policy.record(11_000);
        assertFalse(policy.eligible(99_000, 1, 10, 2));
    }
}
