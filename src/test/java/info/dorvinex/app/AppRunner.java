package info.dorvinex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import device.MediaStoreStandIn;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: mvn test -Dtest=AppRunner -Dcalls=FILE [-Dserve=FOLDER]. Plays the web layer and the device
 * for MainActivity under Robolectric. Each line of FILE is a call {"plugin", "method", "data"} sent
 * through the bridge, {"notification": "cancel"} (a tap on the download notification's cancel action)
 * or {"delete": ID} (the user deletes that item's file). "$id" stands for the id that the last call
 * answered, "$server" for the HTTPS server on 127.0.0.1 that serves FOLDER. The runner waits until the
 * call has settled and the service it started has stopped, or with "until": STATE, until the item
 * reaches that state.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    static String server = "";
    static volatile String userAgent;
    MainActivity activity;
    /** The last activity that the app started. */
    Intent opened;
    private ServiceController<HlsDownloadService> service;
    private String id = "";
    private String notice = "";
    private int logs = 0;
    private int starts = 0;

    @Test
    public void run() throws Exception {
        start();
        if (System.getProperty("serve") != null) serve(new File(System.getProperty("serve")));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank()) send(line);
        }
    }

    /** The device: its media store, the disk's real free space, and MainActivity started. */
    void start() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        File disk = RuntimeEnvironment.getApplication().getFilesDir();
        ShadowStatFs.registerStats("/", (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
            (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Serves the folder over HTTPS with the key of javax.net.ssl.keyStore; .ts segments come slowly. */
    static void serve(File folder) throws Exception {
        if (!server.isEmpty()) return;
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            File file = new File(folder, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            try {
                if (file.getName().endsWith(".ts")) Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        server = "https://127.0.0.1:" + https.getAddress().getPort();
    }

    /** Runs one line of a calls file; answers {"result": ...} or {"error": ...}. */
    JSONObject send(String line) throws Exception {
        System.out.println("> " + line);
        JSONObject call = new JSONObject(line.replace("$id", id).replace("$server", server));
        JSONObject outcome = new JSONObject();
        if (call.has("notification")) {
            Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(HlsDownloadService.NOTIFICATION);
            shown.actions[0].actionIntent.send();
            outcome.put("result", new JSONObject());
        } else if (call.has("delete")) {
            Uri uri = Uri.parse(DownloadStore.find(activity, call.getString("delete")).getString("uri"));
            outcome.put("result", new JSONObject().put("deleted", activity.getContentResolver().delete(uri, null, null)));
        } else {
            JSObject data = new JSObject(call.optString("data", "{}"));
            activity.call(call.getString("plugin"), call.getString("method"), data, (result, error) -> {
                synchronized (outcome) {
                    try {
                        outcome.put(error == null ? "result" : "error", error == null ? result : error);
                    } catch (Exception ignored) {
                    }
                }
            });
        }
        String until = call.optString("until", null);
        long deadline = System.currentTimeMillis() + 120_000;
        // Once settled, and stopped if the line reached the service, ten more steps let callbacks that it set off run.
        boolean reached = false;
        for (int quiet = 0; quiet < 10; ) {
            reached |= step();
            synchronized (outcome) {
                JSONObject item = until == null || !outcome.has("result") ? null : DownloadStore.find(activity, outcome.getJSONObject("result").optString("id"));
                if (item != null && until.equals(item.optString("state"))) break;
                boolean pending = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
                quiet = outcome.length() > 0 && (!reached || service == null) && !pending ? quiet + 1 : 0;
            }
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out: " + line);
        }
        id = outcome.has("result") ? outcome.getJSONObject("result").optString("id", id) : id;
        System.out.println("< " + outcome);
        return outcome;
    }

    /** Delivers started services' intents to one instance, runs the main looper a little, destroys a stopped service. */
    private boolean step() throws Exception {
        boolean delivered = false;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; delivered = true) {
            if (service == null) service = Robolectric.buildService(HlsDownloadService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++starts);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(5);
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) System.out.println("  started " + (opened = next).getComponent().getShortClassName() + " " + next.getExtras());
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(HlsDownloadService.NOTIFICATION);
        String text = shown == null ? notice : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (!text.equals(notice)) System.out.println("  notification: " + (notice = text));
        List<ShadowLog.LogItem> standIns = ShadowLog.getLogsForTag("StandIn");
        for (; logs < standIns.size(); logs++) System.out.println("  " + standIns.get(logs).msg);
        return delivered;
    }
}
