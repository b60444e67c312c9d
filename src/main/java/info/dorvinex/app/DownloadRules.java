package info.dorvinex.app;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The rules that a download's url, free space and file name follow. */
final class DownloadRules {
    private DownloadRules() {}

    /** The url itself, when it is an https url with a host. */
    static String https(String url) throws Exception {
        URI uri;
        try {
            uri = new URI(url.trim());
        } catch (Exception e) {
            uri = null;
        }
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            throw new Exception("رابط البث غير صالح.");
        }
        return uri.toString();
    }

    /** The work file and its copy in Downloads, plus a tenth and 64 MiB to spare. */
    static long requiredSpace(long estimatedBytes) {
        long bytes = Math.max(0, estimatedBytes);
        return 2 * bytes + bytes / 10 + (64L << 20);
    }

    /** A name that any file system takes, e.g. "Raw 12 - 720p - 20261217-2350.mp4". */
    static String filename(String title, int quality, long createdAt) {
        String name = title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]+", " ").replaceAll("\\s+", " ").trim();
        if (name.length() > 80) name = name.substring(0, 80).trim();
        if (name.isEmpty()) name = "Online Wrestling";
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date(createdAt));
        return name + (quality > 0 ? " - " + quality + "p" : "") + " - " + stamp + ".mp4";
    }
}
