/*
 * Connects the web layer to offline HLS downloads kept in DownloadStore. prepare runs
 * HlsDownloadEngine.prepare on a background worker, and start validates the input, stores a
 * preparing item and hands the job to HlsDownloadService as a foreground service. cancel sends
 * that service a cancel action. list, remove and open read stored items, then check or delete the
 * saved file or launch OfflineVideoActivity. The static HlsDownloadService.running flag, shared
 * with the service, limits this plugin to one download at a time.
 */
package info.dorvinex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "WrestlingDownloads")
public class WrestlingDownloadsPlugin extends Plugin {
    /**
     * One thread runs the prepare and remove work in order, away from the calling thread; it is
     * shut down on destroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public void load() {
        // DownloadStore.interrupted runs here at plugin load, and again at the start of start and
        // list, so that both work on the store after that pass.
        DownloadStore.interrupted(getContext());
    }

    @PluginMethod
    public void prepare(final PluginCall call) {
        final String url = call.getString("url", "");
        final String ua = call.getString("ua", "DorviNex/1.2");
        worker.execute(() -> {
            try {
                JSONObject data = HlsDownloadEngine.prepare(url, ua);
                // The source url is removed from the prepared data before that data goes back to
                // the web layer.
                data.remove("url");
                call.resolve(new JSObject(data.toString()));
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "تعذّر تجهيز التحميل." : e.getMessage());
            }
        });
    }

    @PluginMethod
    public void start(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // The running check and the set below both happen on the UI thread, so two start
                // calls cannot both get past this check.
                if (HlsDownloadService.running) {
                    throw new Exception("يوجد تحميل قيد التنفيذ. انتظر اكتماله أو ألغِه أولًا.");
                }
                // Any exception from DownloadRules.https turns into this call's rejection with the
                // exception's message.
                String url = DownloadRules.https(call.getString("url", ""));
                String title = call.getString("title", "مصارعة أون لاين");
                String id = UUID.randomUUID().toString();
                int post = call.getInt("postId", 0);
                int source = call.getInt("source", -1);
                int quality = call.getInt("quality", -1);
                // Rejects a postId of zero or less, a missing source or quality (defaults of -1),
                // a quality above 4320, or a title over 400 characters; quality 2160 passes, while
                // 8000 fails.
                if (post <= 0 || source < 0 || quality < 0 || quality > 4320 || title.length() > 400) {
                    throw new Exception("بيانات التحميل غير صالحة.");
                }
                DownloadStore.interrupted(getContext());
                JSONObject item = new JSONObject()
                    .put("id", id)
                    .put("postId", post)
                    .put("source", source)
                    .put("title", title)
                    .put("quality", quality)
                    .put("state", "preparing")
                    .put("progress", 0)
                    .put("bytes", 0)
                    .put("createdAt", System.currentTimeMillis());
                Intent intent = new Intent(getContext(), HlsDownloadService.class)
                    .setAction(HlsDownloadService.START)
                    .putExtra("item", item.toString())
                    .putExtra("url", url)
                    .putExtra("ua", call.getString("ua", "DorviNex/1.2"))
                    .putExtra("estimatedBytes", call.getData().optLong("estimatedBytes", 0))
                    .putExtra("durationSeconds", call.getData().optLong("durationSeconds", 0));
                // running is set before the service starts so a second start sees it at once. If
                // storing the item or starting the service throws, the flag is reset and the item
                // is saved as failed, and its error text becomes the rejection message.
                HlsDownloadService.running = true;
                try {
                    DownloadStore.put(getContext(), item);
                    ContextCompat.startForegroundService(getContext(), intent);
                } catch (Exception e) {
                    HlsDownloadService.running = false;
                    item.put("state", "failed")
                        .put("error", "تعذّر بدء خدمة التحميل. أعد المحاولة والتطبيق مفتوح.");
                    DownloadStore.put(getContext(), item);
                    throw new Exception(item.getString("error"));
                }
                call.resolve(new JSObject().put("id", id));
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    @PluginMethod
    public void list(final PluginCall call) {
        DownloadStore.interrupted(getContext());
        JSONArray items = DownloadStore.list(getContext());
        // Only completed items are checked: each stored uri is opened for reading, and if that
        // throws or returns null, the item is marked missing both in the store and in the returned
        // array.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !"completed".equals(item.optString("state"))) {
                continue;
            }
            try (ParcelFileDescriptor descriptor = getContext().getContentResolver().openFileDescriptor(Uri.parse(item.getString("uri")), "r")) {
                if (descriptor == null) {
                    throw new Exception();
                }
            } catch (Exception e) {
                try {
                    item.put("state", "missing");
                    DownloadStore.put(getContext(), item);
                } catch (Exception ignored) {
                }
            }
        }
        call.resolve(new JSObject().put("items", items));
    }

    @PluginMethod
    public void cancel(final PluginCall call) {
        String id = call.getString("id", "");
        JSONObject item = DownloadStore.find(getContext(), id);
        if (item == null) {
            call.reject("التحميل غير موجود.");
            return;
        }
        // An item that is no longer active, or one with no service running, needs no cancel
        // action, so the call just resolves.
        if (!DownloadStore.active(item) || !HlsDownloadService.running) {
            call.resolve();
            return;
        }
        getContext().startService(
            new Intent(getContext(), HlsDownloadService.class).setAction(HlsDownloadService.CANCEL).putExtra("id", id)
        );
        call.resolve();
    }

    @PluginMethod
    public void remove(final PluginCall call) {
        final String id = call.getString("id", "");
        final JSONObject item = DownloadStore.find(getContext(), id);
        if (item == null) {
            call.resolve();
            return;
        }
        // An active download has to be cancelled before it can be removed; removing an unknown id
        // succeeds with nothing to do.
        if (DownloadStore.active(item)) {
            call.reject("ألغِ التحميل قبل حذفه.");
            return;
        }
        worker.execute(() -> {
            try {
                String rawUri = item.optString("uri");
                if (!rawUri.isEmpty()) {
                    // Files in app storage are deleted by privatePath, and other files through the
                    // content resolver. An empty uri skips file deletion but still removes the
                    // work file and the store entry.
                    if (item.has("privatePath")) {
                        new File(item.getString("privatePath")).delete();
                    } else {
                        getContext().getContentResolver().delete(Uri.parse(rawUri), null, null);
                    }
                }
                DownloadStore.workFile(getContext(), id).delete();
                DownloadStore.remove(getContext(), id);
                call.resolve();
            } catch (Exception e) {
                call.reject("تعذّر حذف الملف من الجهاز.");
            }
        });
    }

    @PluginMethod
    public void open(final PluginCall call) {
        JSONObject item = DownloadStore.find(getContext(), call.getString("id", ""));
        // Only completed items open; the player activity receives the stored uri and title.
        if (item == null || !"completed".equals(item.optString("state"))) {
            call.reject("التحميل لم يكتمل أو الملف غير موجود.");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                Intent intent = new Intent(getContext(), OfflineVideoActivity.class)
                    .putExtra("uri", item.getString("uri"))
                    .putExtra("title", item.getString("title"));
                getActivity().startActivity(intent);
                call.resolve();
            } catch (Exception e) {
                call.reject("تعذّر فتح ملف الفيديو.");
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Stops the worker thread when the plugin is destroyed.
        worker.shutdownNow();
        super.handleOnDestroy();
    }
}
