package info.dorvinex.app;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The download items, kept as a JSON array in the app's private storage so that they outlive the process. */
final class DownloadStore {
    /** Guards each read-modify-write of the store. */
    static final Object LOCK = new Object();

    private DownloadStore() {}

    private static File file(Context context) {
        return new File(context.getFilesDir(), "downloads.json");
    }

    static JSONArray list(Context context) {
        synchronized (LOCK) {
            try {
                return new JSONArray(new String(Files.readAllBytes(file(context).toPath()), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                return new JSONArray();
            }
        }
    }

    private static void write(Context context, JSONArray items) throws IOException {
        // Written beside the store, then moved over it, so that a crash leaves the old or the new store.
        File temp = new File(context.getFilesDir(), "downloads.json.tmp");
        Files.write(temp.toPath(), items.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(temp.toPath(), file(context).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static JSONObject find(Context context, String id) {
        JSONArray items = list(context);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /** Stores the item, replacing the one with the same id. */
    static void put(Context context, JSONObject item) throws IOException, JSONException {
        synchronized (LOCK) {
            JSONArray items = list(context);
            int i = 0;
            while (i < items.length() && !item.getString("id").equals(items.getJSONObject(i).optString("id"))) i++;
            items.put(i, item);
            write(context, items);
        }
    }

    static void remove(Context context, String id) throws IOException {
        synchronized (LOCK) {
            JSONArray items = list(context);
            for (int i = items.length() - 1; i >= 0; i--) {
                if (id.equals(items.optJSONObject(i).optString("id"))) items.remove(i);
            }
            write(context, items);
        }
    }

    /** True for the states that a running job passes through. */
    static boolean active(JSONObject item) {
        String state = item.optString("state");
        return "preparing".equals(state) || "downloading".equals(state) || "saving".equals(state);
    }

    /** While no download service runs, marks the active items failed and deletes what they left. */
    static void interrupted(Context context) {
        synchronized (LOCK) {
            if (HlsDownloadService.running) return;
            JSONArray items = list(context);
            boolean changed = false;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null || !active(item)) continue;
                workFile(context, item.optString("id")).delete();
                Object pending = item.remove("pendingUri");
                try {
                    item.put("state", "failed").put("error", "التحميل اتوقف قبل ما يكتمل. أعد المحاولة.");
                    if (pending != null) context.getContentResolver().delete(Uri.parse(pending.toString()), null, null);
                } catch (Exception ignored) {
                }
                changed = true;
            }
            try {
                if (changed) write(context, items);
            } catch (IOException ignored) {
            }
        }
    }

    /** The job's private work file; its folder is made. */
    static File workFile(Context context, String id) {
        File folder = new File(context.getFilesDir(), "downloads");
        folder.mkdirs();
        return new File(folder, id + ".mp4");
    }
}
