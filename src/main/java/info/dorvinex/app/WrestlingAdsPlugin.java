/*
 * Loads and shows full-screen interstitial ads for three placements, driven by an ads config
 * object that the web layer passes to configure. configure stores the config, decides whether ads
 * are enabled and, when they are, starts the consent request. Once consent allows ad requests, the
 * Mobile Ads SDK is initialized on a background thread and preload fetches one ad per selected
 * unit id. show takes the cached ad for a placement, applies the freshness and session-policy
 * checks, and resolves with whether the ad actually appeared. A generation counter makes load
 * callbacks that belong to an earlier config, a privacy reset or a destroyed plugin drop their
 * results.
 */
package info.dorvinex.app;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

// Native AdMob interstitial lifecycle. The session policy is checked again
// immediately before an ad is shown.

@CapacitorPlugin(name = "WrestlingAds")
public class WrestlingAdsPlugin extends Plugin {
    /**
     * unit returns this id for every placement while test_mode is on or absent, so in test mode
     * all placements share one cache entry in loaded.
     */
    private static final String TEST_UNIT = "ca-app-pub-3940256099942544/1033173712";
    // When set, ads stay disabled in debug builds.
    static boolean disabledForTests = false;
    /**
     * Starts empty, so until configure runs, enabled stays false and selected rejects every
     * placement.
     */
    private JSONObject config = new JSONObject();
    private ConsentInformation consent;
    private boolean enabled = false;
    private boolean initialized = false;
    private boolean initializing = false;
    /**
     * Set once per plugin instance, so later gatherConsent calls skip the consent update request
     * and only retry initialization.
     */
    private boolean consentRequested = false;
    private boolean showing = false;
    /**
     * These maps are keyed by ad unit id, not by placement; loading and retryAt keep loadUnit from
     * issuing duplicate requests and hold back retries after a failure.
     */
    private final Map<String, InterstitialAd> loaded = new HashMap<>();
    private final Map<String, Long> loadedAt = new HashMap<>();
    private final Map<String, Long> retryAt = new HashMap<>();
    private final Set<String> loading = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AdSessionPolicy policy = new AdSessionPolicy();
    /**
     * Bumped whenever the cached ads are discarded; each load callback captures the value at
     * request time and ignores its result if the value has since changed.
     */
    private int generation = 0;
    /**
     * Holds the elapsedRealtime of the latest configure call; show refuses any ad more than 60
     * seconds after it, so configure has to be called again shortly before showing.
     */
    private long configuredAt = 0L;
    /**
     * Reads the ads application id from the manifest meta-data; any exception, including absent
     * meta-data, gives an empty string, which then fails the app_id match in configure outside
     * test mode.
     */
    private String appId() {
        try {
            return getContext()
                .getPackageManager()
                .getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.google.android.gms.ads.APPLICATION_ID", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Outside test mode the placement is looked up under units; a missing units object or key
     * gives an empty string, which loadUnit's pattern check then rejects.
     */
    private String unit(String placement) {
        return config.optBoolean("test_mode", true) ? TEST_UNIT : config.optJSONObject("units") == null ? "" : config.optJSONObject("units").optString(placement);
    }

    /**
     * A placement qualifies only when ads are enabled, its flag under placements is true, and it
     * is one of player, part or download; any other name is refused even if it is flagged.
     */
    private boolean selected(String placement) {
        JSONObject placements = config.optJSONObject("placements");
        return enabled && placements != null && placements.optBoolean(placement, false) && ("player".equals(placement) || "part".equals(placement) || "download".equals(placement));
    }

    @PluginMethod
    public void configure(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            JSONObject nextConfig = call.getObject("ads", new JSObject());
            // Detects a change by comparing the JSON text of the old and new config, so a repeat
            // call with identical text keeps the ads already loaded.
            boolean changed = !nextConfig.toString().equals(config.toString());
            config = nextConfig;
            configuredAt = SystemClock.elapsedRealtime();
            // Outside test mode the compiled app id must be a real one and match the configured id.
            enabled =
                (!BuildConfig.DEBUG || !disabledForTests) &&
                config.optBoolean("enabled", false) &&
                (config.optBoolean("test_mode", true) ||
                (!appId().startsWith("ca-app-pub-3940256099942544") &&
                appId().equals(config.optString("app_id"))));
            // A changed or disabled config drops all cached and in-flight ads and clears the retry
            // timers; the generation bump makes late callbacks from the old config ignore their
            // results.
            if (changed || !enabled) { generation++; loaded.clear(); loadedAt.clear(); loading.clear(); retryAt.clear(); }
            if (enabled) gatherConsent();
            call.resolve(new JSObject().put("enabled", enabled).put("compiledAppId", appId()).put("testMode", config.optBoolean("test_mode", true)));
        });
    }

    /**
     * The first call sends the consent update, whose success path may show the consent form; every
     * outcome retries initialization. The direct call at the end covers consent that already
     * allows ad requests.
     */
    private void gatherConsent() {
        if (consent == null) consent = UserMessagingPlatform.getConsentInformation(getContext());
        if (consentRequested) { initializeWhenAllowed(); return; }
        consentRequested = true;
        consent.requestConsentInfoUpdate(getActivity(), new ConsentRequestParameters.Builder().build(), () ->
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(getActivity(), formError -> initializeWhenAllowed()),
            requestError -> initializeWhenAllowed());
        initializeWhenAllowed();
    }

    /**
     * Every consent and configure path funnels through here. The flags let MobileAds.initialize
     * run at most once, and its completion is posted to the main looper so that the flags and maps
     * change on the main thread.
     */
    private void initializeWhenAllowed() {
        if (!enabled || consent == null || !consent.canRequestAds()) return;
        if (initialized) { preload(); return; }
        if (initializing) return;
        initializing = true;
        new Thread(() -> MobileAds.initialize(getContext(), status -> main.post(() -> { initializing = false; initialized = true; preload(); })), "ow-ads-init").start();
    }

    private void preload() {
        if (!enabled || !initialized || consent == null || !consent.canRequestAds()) return;
        // Since loadUnit skips ids that are already cached or loading, placements that map to the
        // same unit id cause only one load.
        for (String placement : new String[]{"player", "part", "download"}) if (selected(placement)) loadUnit(unit(placement));
    }

    private void loadUnit(String id) {
        // Accepts only ids of the form ca-app-pub-, 16 digits, a slash and 10 digits. It skips ids
        // that are cached, in flight or still in back-off; for example, a failure at
        // elapsedRealtime 100000 sets retryAt to 160000, so loads before then do nothing.
        if (!id.matches("ca-app-pub-\\d{16}/\\d{10}") || loaded.containsKey(id) || loading.contains(id) || SystemClock.elapsedRealtime() < retryAt.getOrDefault(id, 0L)) return;
        int current = generation;
        loading.add(id);
        InterstitialAd.load(getContext(), id, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            public void onAdLoaded(InterstitialAd ad) {
                // A stale callback returns before touching loading, because the generation bump
                // already cleared that set.
                if (current != generation) return;
                loading.remove(id);
                if (!enabled) return;
                loaded.put(id, ad); loadedAt.put(id, SystemClock.elapsedRealtime());
            }
            public void onAdFailedToLoad(LoadAdError error) {
                if (current != generation) return;
                loading.remove(id); retryAt.put(id, SystemClock.elapsedRealtime() + 60_000L);
            }
        });
    }

    @PluginMethod
    public void show(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            String placement = call.getString("placement", "");
            long now = SystemClock.elapsedRealtime();
            // Resolves shown false, without using a cached ad, when the placement is not selected,
            // an ad is on screen, the config is over 60 seconds old, or the policy refuses; the
            // policy gets every_actions, cooldown_seconds and session_cap, with defaults of 3, 180
            // and 3.
            if (!selected(placement) || showing || now - configuredAt > 60_000L || !policy.eligible(
                now, config.optInt("every_actions", 3), config.optInt("cooldown_seconds", 180), config.optInt("session_cap", 3)
            )) { call.resolve(new JSObject().put("shown", false)); return; }
            String id = unit(placement);
            // The ad leaves the cache before any other check, so an ad loaded more than 3,000,000
            // ms (50 minutes) ago is discarded and a fresh preload starts instead.
            InterstitialAd ad = loaded.remove(id);
            Long age = loadedAt.remove(id);
            if (ad == null || age == null || now - age > 3_000_000L) {
                preload();
                call.resolve(new JSObject().put("shown", false));
                return;
            }
            showing = true;
            // Single-element arrays let the callbacks and the finish lambda change these flags;
            // resolved keeps the call from being resolved twice if both a callback and the catch
            // block run finish.
            final boolean[] resolved = { false };
            final boolean[] displayed = { false };
            final Runnable finish = () -> {
                if (resolved[0]) return;
                resolved[0] = true; showing = false;
                call.resolve(new JSObject().put("shown", displayed[0]));
                preload();
            };
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                // The policy records only ads that actually appeared, so a failed show does not
                // count toward the cooldown or the session cap.
                public void onAdShowedFullScreenContent() { displayed[0] = true; policy.record(SystemClock.elapsedRealtime()); }
                public void onAdDismissedFullScreenContent() { finish.run(); }
                public void onAdFailedToShowFullScreenContent(AdError error) { finish.run(); }
            });
            // An exception thrown by show runs finish at once, which releases showing and resolves
            // shown false.
            try { ad.show(getActivity()); } catch (Exception e) { finish.run(); }
        });
    }

    @PluginMethod
    public void privacy(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // privacy can run before configure, so the consent object is created here if needed;
            // when no options form is required, the call resolves required false and leaves the
            // cache alone.
            if (consent == null) consent = UserMessagingPlatform.getConsentInformation(getContext());
            if (consent.getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                call.resolve(new JSObject().put("required", false)); return;
            }
            // Cached and in-flight ads are dropped before the form opens; after the form closes
            // without error, initializeWhenAllowed preloads again only if consent still allows ad
            // requests.
            generation++; loaded.clear(); loadedAt.clear(); loading.clear();
            UserMessagingPlatform.showPrivacyOptionsForm(getActivity(), error -> {
                if (error != null) call.reject("تعذّر فتح خيارات الخصوصية. حاول لاحقًا.");
                else { initializeWhenAllowed(); call.resolve(new JSObject().put("required", true)); }
            });
        });
    }

    /**
     * Disables ads and bumps generation, so pending load callbacks drop their results after the
     * plugin is destroyed.
     */
    @Override protected void handleOnDestroy() { generation++; enabled = false; loaded.clear(); loading.clear(); super.handleOnDestroy(); }
}
