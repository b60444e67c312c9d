/*
 * Runs one full-show HLS download at a time as a foreground service. A START intent carries the
 * job JSON, the URL, the user agent, and hints for size and duration. A worker thread resolves the
 * media item. The main thread then drives a Media3 Transformer export into a private work file,
 * while a one-second poller writes progress to DownloadStore. On completion, a worker thread
 * checks the file's duration and video track, then copies it into the shared Downloads collection
 * on Android 10 and later, or moves it into the app's external downloads folder. Failure, cancel,
 * timeout and destroy paths call end, and the volatile stopped flag makes its cleanup run at most
 * once and tells late callbacks on either thread to quit.
 */
package info.dorvinex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.FileProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class HlsDownloadService extends Service {
    static final String START = "ow.download.START";
    static final String CANCEL = "ow.download.CANCEL";
    static final String CHANNEL = "ow_downloads";
    static final int NOTIFICATION = 8021;
    /**
     * Work from the worker thread is posted here, so begin, end, the progress poller and the
     * completion bookkeeping all run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the blocking steps one after the other: first the media-item lookup,
     * then the save.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The job record. Once a START has been accepted it is non-null, and further START intents are
     * ignored.
     */
    private JSONObject job;
    private File work;
    private Transformer transformer;
    /**
     * Holds the current worker task, first the lookup and later the save, so that end can cancel
     * and interrupt it.
     */
    private Future<?> operation;
    private PowerManager.WakeLock wake;
    /**
     * Set by end or shutdown, and checked by the worker thread, the listener and the poller so
     * nothing continues after the service stops.
     */
    private volatile boolean stopped = false;
    /**
     * A MediaStore entry created but not yet finished. The end and error paths delete it so no
     * half-written file stays in Downloads.
     */
    private volatile Uri pending;
    /**
     * Counts poller runs. Only even counts refresh the notification, so it updates about every two
     * seconds while the store is written every second.
     */
    private int ticks = 0;
    /**
     * Cleared on a null intent, on a cancel with no job, and in onDestroy.
     */
    static volatile boolean running = false;
    /**
     * Zero means unknown, which disables the early-end check in save.
     */
    private long expectedSeconds;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "تحميل العروض", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("تقدّم تحميل العروض والملفات المكتملة");
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Builds both the ongoing and the finished notification; tapping either opens the downloads
     * screen in MainActivity. The ongoing form adds a cancel action carrying the job id. Its bar
     * is indeterminate unless the job state is downloading.
     */
    private Notification notification(String text, boolean done) {
        Intent open = new Intent(this, MainActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("dorvinex://downloads")).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 8031, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_wrestling)
                .setContentTitle(job == null ? "تحميل العرض كاملًا" : job.optString("title"))
                .setContentText(text).setContentIntent(content).setOnlyAlertOnce(true)
                .setOngoing(!done).setAutoCancel(done);
        if (!done) {
            builder.setProgress(100, job == null ? 0 : job.optInt("progress"), job == null || !"downloading".equals(job.optString("state")));
            Intent cancel = new Intent(this, HlsDownloadService.class).setAction(CANCEL)
                    .putExtra("id", job == null ? "" : job.optString("id"));
            // FLAG_UPDATE_CURRENT replaces the extras of an existing cancel PendingIntent, so the
            // action carries the current job id.
            builder.addAction(0, "إلغاء", PendingIntent.getService(this, 8032, cancel, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void notifyProgress(String text) {
        getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(text, false));
    }

    /**
     * Writes the state, and the error if one is given, into the job and saves it. Does nothing
     * before a job exists, and storage errors are swallowed.
     */
    private void state(String state, @Nullable String error) {
        if (job == null) return;
        try {
            job.put("state", state);
            if (error != null) job.put("error", error);
            DownloadStore.put(this, job);
        } catch (Exception ignored) { }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service; there is no job to resume,
        // so the service stops.
        if (intent == null) {
            running = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        if (CANCEL.equals(intent.getAction())) {
            // A cancel for a different id is ignored; a cancel with no active job just stops the
            // service.
            if (job != null && job.optString("id").equals(intent.getStringExtra("id"))) end("cancelled", null);
            else if (job == null) { running = false; stopSelf(); }
            return START_NOT_STICKY;
        }
        // Only one download per service instance: a START arriving while a job exists is dropped.
        if (!START.equals(intent.getAction()) || job != null) return START_NOT_STICKY;
        try {
            job = new JSONObject(intent.getStringExtra("item"));
            work = DownloadStore.workFile(this, job.getString("id"));
            expectedSeconds = intent.getLongExtra("durationSeconds", 0);
            // Data sync is always declared; media processing is added on Android 15 and later.
            int foregroundType = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) foregroundType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING;
            ServiceCompat.startForeground(this, NOTIFICATION, notification("جاري تجهيز تحميل العرض…", false), foregroundType);
            // Free space in the work file's folder is checked against the rule's requirement for
            // the estimate; the thrown message reaches end as the user-facing error.
            long available = new StatFs(work.getParent()).getAvailableBytes();
            long required = DownloadRules.requiredSpace(intent.getLongExtra("estimatedBytes", 0));
            if (available < required) throw new Exception("المساحة المتاحة غير كافية للتحميل وحفظ الملف. فضّي مساحة واختَر جودة أقل.");
            wake = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ow:full-show-download");
            // The wake lock times out after six hours (21,600,000 ms) even if shutdown never
            // releases it.
            wake.acquire(6 * 60 * 60 * 1000L);
            String url = intent.getStringExtra("url");
            String ua = intent.getStringExtra("ua");
            int quality = job.getInt("quality");
            // Resolving the media item may block, so it runs on the worker, and its result or
            // error is posted back to the main thread.
            operation = worker.submit(() -> {
                try {
                    MediaItem item = HlsDownloadEngine.mediaItem(url, ua, quality);
                    main.post(() -> begin(item, ua));
                } catch (Exception e) { main.post(() -> end("failed", e.getMessage())); }
            });
        } catch (Exception e) { end("failed", e.getMessage()); }
        return START_NOT_STICKY;
    }

    /**
     * Returns early if the job was cancelled while the item was being resolved. Otherwise it
     * creates the transformer, marks the job downloading, exports to the work file and starts the
     * poller. Any setup exception fails the job.
     */
    private void begin(MediaItem item, String ua) {
        if (stopped) return;
        try {
            transformer = HlsDownloadEngine.transformer(this, ua, new Transformer.Listener() {
                @Override public void onCompleted(Composition c, ExportResult result) {
                    if (stopped) return;
                    state("saving", null);
                    notifyProgress("جاري حفظ ملف MP4…");
                    // Replacing operation lets end interrupt the save instead of the finished
                    // lookup.
                    operation = worker.submit(() -> save(result));
                }
                @Override public void onError(Composition c, ExportResult r, ExportException e) {
                    end("failed", "تعذّر تحميل الفيديو. راجع الاتصال وأعد المحاولة لتحديث الرابط.");
                }
            });
            state("downloading", null);
            transformer.start(item, work.getAbsolutePath());
            main.post(progress);
        } catch (Exception e) { end("failed", "تعذّر بدء تجميع الفيديو. اختَر جودة أقل أو أعد المحاولة."); }
    }

    /**
     * Runs on the worker thread. It checks the export and writes it to its final place, and the
     * result is recorded back on the main thread.
     */
    private void save(ExportResult result) {
        File privateFile = null;
        Uri saved;
        try {
            if (stopped) return;
            long size = work.length();
            if (size <= 0) throw new Exception("ملف الفيديو فارغ.");
            // Reject exports that lack video or end noticeably before the expected duration.
            MediaMetadataRetriever validator = new MediaMetadataRetriever();
            try {
                validator.setDataSource(work.getAbsolutePath());
                // Example: an expected 3600 s gives a floor of 3,597,000 ms, so a 3,596,000 ms
                // file is rejected. A missing duration makes parseLong throw, and the save fails.
                long actual = Long.parseLong(validator.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                if (!"yes".equals(validator.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)) || actual <= 0
                        || (expectedSeconds > 0 && actual < expectedSeconds * 1000L - 3000L))
                    throw new Exception("الفيديو لم يكتمل. أعد التحميل.");
            } finally { validator.release(); }
            // Interruption comes from end's operation.cancel(true). That path lands in the
            // InterruptedException handler, which only cleans up because end has already recorded
            // the state.
            if (stopped || Thread.currentThread().isInterrupted()) throw new InterruptedException();
            String filename = DownloadRules.filename(job.getString("title"), job.getInt("quality"), job.getLong("createdAt"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                values.put(MediaStore.Downloads.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Online Wrestling");
                // IS_PENDING 1 keeps the new Downloads entry hidden from other apps until the copy
                // finishes and it is reset to 0.
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                pending = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (pending == null) throw new Exception("تعذّر إنشاء الملف في التنزيلات.");
                // The partial entry's URI is saved under DownloadStore's lock before copying, so
                // the stored record names it while the copy runs.
                synchronized (DownloadStore.LOCK) {
                    job.put("pendingUri", pending.toString());
                    DownloadStore.put(this, job);
                }
                try (FileInputStream input = new FileInputStream(work);
                     OutputStream output = getContentResolver().openOutputStream(pending, "w")) {
                    if (output == null) throw new Exception();
                    // A 128 KiB buffer. Stop and interrupt are checked between chunks so a cancel
                    // ends the copy promptly.
                    byte[] buffer = new byte[1 << 17];
                    for (int count; (count = input.read(buffer)) != -1; ) {
                        if (stopped || Thread.currentThread().isInterrupted()) throw new InterruptedException();
                        output.write(buffer, 0, count);
                    }
                }
                if (stopped) throw new InterruptedException();
                ContentValues done = new ContentValues();
                done.put(MediaStore.Downloads.IS_PENDING, 0);
                getContentResolver().update(pending, done, null, null);
                saved = pending;
            } else {
                File folder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (folder == null) throw new Exception("ذاكرة الجهاز غير متاحة.");
                privateFile = new File(folder, filename);
                // Before Android 10 the work file is moved rather than copied, then exposed
                // through the app's FileProvider.
                if (!work.renameTo(privateFile)) throw new Exception("تعذّر حفظ الملف.");
                saved = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", privateFile);
            }
            String location = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "Downloads/Online Wrestling" : "تنزيلات التطبيق";
            String privatePath = privateFile == null ? "" : privateFile.getAbsolutePath();
            main.post(() -> {
                // A cancel that arrived after the copy finished deletes the saved file instead of
                // recording it.
                if (stopped) { removeDestination(saved, privatePath); return; }
                try {
                    job.remove("pendingUri");
                    job.put("uri", saved.toString()).put("filename", filename).put("location", location)
                            .put("bytes", size).put("progress", 100).put("state", "completed");
                    if (!privatePath.isEmpty()) job.put("privatePath", privatePath);
                    DownloadStore.put(this, job);
                    pending = null;
                    work.delete();
                    // shutdown removes the foreground notification first, so the completed one
                    // posted next under the same id stays visible.
                    shutdown();
                    getSystemService(NotificationManager.class).notify(NOTIFICATION, notification("اكتمل التحميل · " + location, true));
                } catch (Exception e) { end("failed", "تعذّر حفظ بيانات الملف."); }
            });
        } catch (InterruptedException e) {
            if (pending != null) removeDestination(pending, "");
            if (privateFile != null) privateFile.delete();
        } catch (Exception e) {
            if (pending != null) removeDestination(pending, "");
            if (privateFile != null) privateFile.delete();
            // Falls back to a generic message when the exception has none, such as the bare one
            // thrown for a null output stream.
            main.post(() -> end("failed", e.getMessage() == null ? "تعذّر حفظ الملف. راجع المساحة المتاحة." : e.getMessage()));
        }
    }

    /**
     * A non-empty private path means a plain file to delete; otherwise the URI is deleted through
     * the content resolver. Errors are ignored.
     */
    private void removeDestination(Uri uri, String privatePath) {
        try { if (!privatePath.isEmpty()) new File(privatePath).delete(); else getContentResolver().delete(uri, null, null); } catch (Exception ignored) { }
    }

    /**
     * Stops everything for a terminal state. It cancels the export and the worker task, stops
     * polling, and deletes the partial Downloads entry and the work file. It then records the
     * state and error and shuts down. The stopped check makes repeat calls no-ops.
     */
    private void end(String state, @Nullable String error) {
        if (stopped) return;
        stopped = true;
        if (transformer != null) transformer.cancel();
        if (operation != null) operation.cancel(true);
        main.removeCallbacks(progress);
        if (pending != null) removeDestination(pending, "");
        if (work != null) work.delete();
        if (job != null) job.remove("pendingUri");
        state(state, error);
        shutdown();
    }

    /**
     * Shared by end and by successful completion. It also sets stopped so any pending callbacks
     * return early.
     */
    private void shutdown() {
        stopped = true;
        main.removeCallbacks(progress);
        if (wake != null && wake.isHeld()) wake.release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Runs every second on the main thread while the job is downloading. It fails the job when
     * free space drops below 32 MiB (33,554,432 bytes). It saves the work file size and the
     * progress capped at 99, so only completion records 100.
     */
    private final Runnable progress = new Runnable() {
        @Override public void run() {
            if (stopped || transformer == null || job == null || !"downloading".equals(job.optString("state"))) return;
            try {
                long available = new StatFs(work.getParent()).getAvailableBytes();
                if (available < 32L * 1024L * 1024L) {
                    end("failed", "المساحة المتاحة خلصت. فضّي مساحة وأعد التحميل.");
                    return;
                }
                ProgressHolder holder = new ProgressHolder();
                int state = transformer.getProgress(holder);
                job.put("bytes", work.length());
                if (state == Transformer.PROGRESS_STATE_AVAILABLE) job.put("progress", Math.min(99, holder.progress));
                DownloadStore.put(HlsDownloadService.this, job);
                if (ticks++ % 2 == 0) notifyProgress("جاري التحميل · " + job.optInt("progress") + "%" + (job.optInt("quality") > 0 ? " · " + job.optInt("quality") + "p" : ""));
            } catch (Exception ignored) { }
            main.postDelayed(this, 1000);
        }
    };

    /**
     * Called by the system when the run-time limit for the foreground service type is reached.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        end("failed", "التحميل اتوقف بسبب حد التشغيل في الخلفية. افتح التطبيق وأعد المحاولة.");
    }

    @Override
    public void onDestroy() {
        // Being destroyed before end has run means the job was cut off mid-way, so it is recorded
        // as a failure.
        if (!stopped) end("failed", "التحميل اتوقف. افتح التطبيق وأعد المحاولة.");
        // shutdownNow interrupts a save still running on the worker.
        worker.shutdownNow();
        running = false;
        super.onDestroy();
    }
}
