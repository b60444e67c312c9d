/*
 * Exercises downloads end to end: the WrestlingDownloads plug-in, HlsDownloadEngine, DownloadStore
 * and DownloadRules run against an HTTPS server for src/test/resources/hls, whose master playlist
 * offers a 72p and a 36p variant of about three seconds. AppRunner delivers the service's start
 * intents and waits for it to stop, so a start with no until returns once the job has ended.
 */
package info.dorvinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WrestlingDownloadsTest {
    private final AppRunner app = new AppRunner();

    @Before
    public void setUp() throws Exception {
        app.start();
        // serve returns at once when a server already runs, so every test in the JVM shares the
        // first one and its url.
        AppRunner.serve(new File("src/test/resources/hls"));
    }

    private JSONObject downloads(String method, String data) throws Exception {
        return app.send("{plugin: WrestlingDownloads, method: " + method + ", data: " + data + "}");
    }

    /** Starts a download of the test stream at 72p, with changes to its data; waits for the state until, or for the end. */
    private JSONObject start(String until, String changes) throws Exception {
        JSONObject data = new JSONObject("{title: 'Raw 12', postId: 5, source: 0, quality: 72, ua: 'OW-Test/1', durationSeconds: 3}")
            .put("url", AppRunner.server + "/master.m3u8");
        JSONObject more = new JSONObject(changes);
        // Each key of changes replaces or adds one field, so a test changes only what it checks.
        for (Iterator<String> keys = more.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, more.get(key));
        }
        // With until null, org.json's put removes the key, and AppRunner then waits for the call
        // to settle and the service to stop.
        return app.send(new JSONObject().put("plugin", "WrestlingDownloads").put("method", "start").put("until", until).put("data", data).toString());
    }

    private JSONObject item(JSONObject started) throws Exception {
        // Reads the stored item by the id the start answered; an answer carrying an error instead
        // throws here.
        return DownloadStore.find(app.activity, started.getJSONObject("result").getString("id"));
    }

    private boolean exists(String uri) {
        try {
            // Opening for reading succeeds only while the media store still has the file; any
            // exception counts as absent.
            app.activity.getContentResolver().openFileDescriptor(Uri.parse(uri), "r").close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void prepareOffersTheQualitiesWithoutTheUrl() throws Exception {
        JSONObject result = downloads("prepare", "{url: '" + AppRunner.server + "/master.m3u8', ua: 'OW-Test/1'}").getJSONObject("result");
        // Each estimate is bandwidth / 8 × 3 s: 57 200 gives 21 450 and 35 200 gives 13 200. The
        // qualities keep the playlist's order, and the answer leaves out the url.
        assertEquals("{\"durationSeconds\":3,\"qualities\":[{\"quality\":72,\"bandwidth\":57200,\"estimatedBytes\":21450},"
            + "{\"quality\":36,\"bandwidth\":35200,\"estimatedBytes\":13200}]}", result.toString());
        assertEquals("OW-Test/1", AppRunner.userAgent);
    }

    @Test
    public void prepareRejectsWhatIsNoHttpsPlaylist() throws Exception {
        // Three failures in turn: an http url is refused before any request, a missing file fails
        // on its 404 status, and a segment file does not parse as a playlist.
        assertEquals("رابط البث غير صالح.", downloads("prepare", "{url: 'http://127.0.0.1/master.m3u8'}").getString("error"));
        assertEquals("الخادم رفض الطلب (404). أعد المحاولة لتحديث الرابط.",
            downloads("prepare", "{url: '" + AppRunner.server + "/gone.m3u8'}").getString("error"));
        assertEquals("الرابط لا يقدّم بث HLS.", downloads("prepare", "{url: '" + AppRunner.server + "/v1/0.ts'}").getString("error"));
    }

    @Test
    public void engineChoosesTheVariantOfTheQuality() throws Exception {
        String master = AppRunner.server + "/master.m3u8";
        // 36 picks the second variant, 0 the tallest one, and 1080 is not offered.
        assertTrue(HlsDownloadEngine.mediaItem(master, "OW-Test/1", 36).localConfiguration.uri.toString().endsWith("/v1/index.m3u8"));
        assertTrue(HlsDownloadEngine.mediaItem(master, "OW-Test/1", 0).localConfiguration.uri.toString().endsWith("/v0/index.m3u8"));
        assertEquals("الجودة المطلوبة غير متاحة. اختَر جودة أخرى.",
            assertThrows(Exception.class, () -> HlsDownloadEngine.mediaItem(master, "OW-Test/1", 1080)).getMessage());
    }

    @Test
    public void startExportsIntoDownloads() throws Exception {
        JSONObject item = item(start(null, "{}"));
        assertEquals("completed", item.getString("state"));
        assertEquals(100, item.getInt("progress"));
        assertEquals("Downloads/Online Wrestling", item.getString("location"));
        assertTrue(item.getString("filename").matches("Raw 12 - 72p - \\d{8}-\\d{4}\\.mp4"));
        assertTrue(item.getLong("bytes") > 0 && exists(item.getString("uri")) && !item.has("pendingUri"));
        assertFalse(DownloadStore.workFile(app.activity, item.getString("id")).exists());
        Notification done = shadowOf(app.activity.getSystemService(NotificationManager.class)).getNotification(HlsDownloadService.NOTIFICATION);
        assertEquals("اكتمل التحميل · Downloads/Online Wrestling", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(HlsDownloadService.running);
        assertEquals("OW-Test/1", AppRunner.userAgent);
    }

    @Test
    public void startChecksItsDataTheSpaceAndTheExport() throws Exception {
        assertEquals("بيانات التحميل غير صالحة.", start(null, "{postId: 0}").getString("error"));
        // Declaring 60 seconds for a stream of about 3 makes the export count as incomplete; its
        // work file is still cleaned up.
        JSONObject incomplete = item(start(null, "{durationSeconds: 60}"));
        assertEquals("failed", incomplete.getString("state"));
        assertEquals("الفيديو لم يكتمل. أعد التحميل.", incomplete.getString("error"));
        assertFalse(DownloadStore.workFile(app.activity, incomplete.getString("id")).exists());
        // DownloadRules.requiredSpace of this estimate is 2 × 10^15 + 10^14 + 64 MiB, about 2.1 ×
        // 10^15 bytes, far above the free space that start registers from the real disk.
        JSONObject full = item(start(null, "{estimatedBytes: 1000000000000000}"));
        assertEquals("المساحة المتاحة غير كافية للتحميل وحفظ الملف. فضّي مساحة واختَر جودة أقل.", full.getString("error"));
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        assertEquals("التحميل غير موجود.", downloads("cancel", "{id: unknown}").getString("error"));
        // The server delays each .ts segment by 300 ms, which keeps the job in downloading long
        // enough to act on it.
        JSONObject started = start("downloading", "{}");
        assertEquals("يوجد تحميل قيد التنفيذ. انتظر اكتماله أو ألغِه أولًا.", start(null, "{}").getString("error"));
        downloads("cancel", "{id: '$id'}");
        JSONObject cancelled = item(started);
        assertEquals("cancelled", cancelled.getString("state"));
        assertFalse(DownloadStore.workFile(app.activity, cancelled.getString("id")).exists());
        // Cancelling an item that has already ended is answered without an error and leaves the
        // item as it was.
        assertTrue(downloads("cancel", "{id: '$id'}").has("result"));
        assertEquals(cancelled.toString(), item(started).toString());
        JSONObject tapped = start("downloading", "{}");
        // The same cancel, reached through the first action of the download notification.
        app.send("{notification: cancel}");
        assertEquals("cancelled", item(tapped).getString("state"));
        assertFalse(HlsDownloadService.running);
    }

    @Test
    public void listMarksInterruptedJobsAndVanishedFiles() throws Exception {
        // An item stuck in an active state while no service runs is expected to come out of list
        // as failed.
        DownloadStore.put(app.activity, new JSONObject("{id: stuck, state: downloading}"));
        JSONObject started = start(null, "{}");
        // $id is the started item; deleting its file outside the app makes list report it missing.
        app.send("{delete: '$id'}");
        downloads("list", "{}");
        assertEquals("failed", DownloadStore.find(app.activity, "stuck").getString("state"));
        assertEquals("missing", item(started).getString("state"));
    }

    @Test
    public void removeDeletesTheFileAndTheEntry() throws Exception {
        DownloadStore.put(app.activity, new JSONObject("{id: running, state: saving}"));
        // An item in an active state cannot be removed, while removing an unknown id is answered
        // without error.
        assertEquals("ألغِ التحميل قبل حذفه.", downloads("remove", "{id: running}").getString("error"));
        JSONObject item = item(start(null, "{}"));
        assertTrue(downloads("remove", "{id: '$id'}").has("result"));
        assertFalse(exists(item.getString("uri")));
        assertNull(DownloadStore.find(app.activity, item.getString("id")));
        assertTrue(downloads("remove", "{id: unknown}").has("result"));
    }

    @Test
    public void openPlaysACompletedDownload() throws Exception {
        JSONObject item = item(start(null, "{}"));
        // The activity that open starts is caught by AppRunner's step and kept as app.opened.
        downloads("open", "{id: '$id'}");
        Intent intent = app.opened;
        assertEquals(OfflineVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(item.getString("uri"), intent.getStringExtra("uri"));
        assertEquals("Raw 12", Robolectric.buildActivity(OfflineVideoActivity.class, intent).setup().get().getTitle());
        JSONObject failed = item(start(null, "{durationSeconds: 60}"));
        assertEquals("التحميل لم يكتمل أو الملف غير موجود.", downloads("open", "{id: '" + failed.getString("id") + "'}").getString("error"));
        assertEquals("التحميل لم يكتمل أو الملف غير موجود.", downloads("open", "{id: unknown}").getString("error"));
    }

    @Test
    public void storeReplacesByIdAndCleansUpInterruptedJobs() throws Exception {
        // A media store entry left as if a save had stopped halfway, for the store to find through
        // pendingUri.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.RELATIVE_PATH, "Download/Online Wrestling");
        values.put(MediaStore.Downloads.DISPLAY_NAME, "half.mp4");
        Uri pending = app.activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        app.activity.getContentResolver().openOutputStream(pending).close();
        DownloadStore.put(app.activity, new JSONObject("{id: a, state: preparing}"));
        DownloadStore.put(app.activity, new JSONObject("{id: b, state: completed}"));
        // The second put for id a replaces the first in place, so the order stays a, b.
        DownloadStore.put(app.activity, new JSONObject("{id: a, state: saving}").put("pendingUri", pending));
        assertTrue(DownloadStore.workFile(app.activity, "a").createNewFile());
        // While running is true, interrupted changes nothing; once it is false, the active item a
        // fails and its work file and pending entry are deleted.
        HlsDownloadService.running = true;
        DownloadStore.interrupted(app.activity);
        assertEquals("[\"saving\",\"completed\"]", states());
        HlsDownloadService.running = false;
        DownloadStore.interrupted(app.activity);
        assertEquals("[\"failed\",\"completed\"]", states());
        assertFalse(DownloadStore.find(app.activity, "a").has("pendingUri"));
        assertFalse(DownloadStore.workFile(app.activity, "a").exists() || exists(pending.toString()));
        String[] states = {"preparing", "downloading", "saving", "completed", "failed", "cancelled", "missing"};
        for (int i = 0; i < states.length; i++) assertEquals(i < 3, DownloadStore.active(new JSONObject().put("state", states[i])));
    }

    private String states() {
        JSONArray items = DownloadStore.list(app.activity);
        JSONArray states = new JSONArray();
        for (int i = 0; i < items.length(); i++) states.put(items.optJSONObject(i).optString("state"));
        return states.toString();
    }

    @Test
    public void filenamesAreSafe() {
        // Colons, slashes, quotes, the question mark and the newline become spaces, runs of spaces
        // collapse and the ends are trimmed, giving "AEW Dynamite Live". The stamp depends on the
        // time zone, so only its shape is checked.
        assertTrue(DownloadRules.filename(" AEW: Dynamite / \"Live\"?\n", 1080, 0).matches("AEW Dynamite Live - 1080p - \\d{8}-\\d{4}\\.mp4"));
        // A title made only of refused characters ends empty and takes the default name, and
        // quality 0 leaves out the quality part.
        assertTrue(DownloadRules.filename("///", 0, 0).matches("Online Wrestling - \\d{8}-\\d{4}\\.mp4"));
    }
}
