/*
 * Starts the app through AppRunner and sends one call to each registered plug-in by its bridge
 * name, checking the answer a fresh install gives; a name that MainActivity does not register
 * comes back as the bridge's not-implemented error.
 */
package info.dorvinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void mainActivityBridgesEachPluginByName() throws Exception {
        AppRunner app = new AppRunner();
        app.start();
        assertFalse(app.send("{plugin: WrestlingPush, method: available}").getJSONObject("result").getBoolean("available"));
        assertFalse(app.send("{plugin: WrestlingAds, method: privacy}").getJSONObject("result").getBoolean("required"));
        assertEquals(0, app.send("{plugin: WrestlingDownloads, method: list}").getJSONObject("result").getJSONArray("items").length());
        assertEquals("\"WrestlingCast.list\" is not implemented on android", app.send("{plugin: WrestlingCast, method: list}").getString("error"));
    }
}
