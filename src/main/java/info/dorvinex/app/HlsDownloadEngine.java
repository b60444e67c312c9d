/*
 * Turns an HLS url into the choices a download offers, and into the Media3 job that exports one of
 * them. prepare fetches the playlist and, when it is a multivariant playlist, also the media
 * playlist of the best variant, to read the duration that the size estimates need. mediaItem
 * fetches the playlist again and picks the variant of the asked height, and transformer builds the
 * exporter that plays that item. Every playlist goes through fetch, which sends the caller's user
 * agent and turns HTTP and parse failures into messages for the user.
 */
package info.dorvinex.app;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.util.Clock;
import androidx.media3.datasource.DataSourceBitmapLoader;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import androidx.media3.transformer.DefaultAssetLoaderFactory;
import androidx.media3.transformer.DefaultDecoderFactory;
import androidx.media3.transformer.Transformer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads HLS playlists over HTTP and builds the Media3 export of one variant. */
final class HlsDownloadEngine {
    private static final String NOT_HLS = "الرابط لا يقدّم بث HLS.";

    private HlsDownloadEngine() {}

    /**
     * Each call opens its own connection and disconnects it in the finally block, whether parsing
     * succeeds or throws; the 15 s limits apply to connecting and to each read.
     */
    private static HlsPlaylist fetch(String url, String ua) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", ua);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        try {
            int status = connection.getResponseCode();
            // Any status outside 200–299 is refused: 404 / 100 = 4, so a missing file ends here
            // with its code in the message.
            if (status / 100 != 2) throw new Exception("الخادم رفض الطلب (" + status + "). أعد المحاولة لتحديث الرابط.");
            try (InputStream input = connection.getInputStream()) {
                // Relative variant urls resolve against the url after any redirect.
                return new HlsPlaylistParser().parse(Uri.parse(connection.getURL().toString()), input);
            } catch (ParserException e) {
                // A body that the parser cannot read as a playlist, such as a media segment, gets
                // the same message as prepare gives when the chosen playlist is not a media
                // playlist.
                throw new Exception(NOT_HLS);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static List<HlsMultivariantPlaylist.Variant> variants(HlsPlaylist playlist) {
        // A media playlist has no variants, and callers take the empty list to mean the url itself
        // is the stream.
        return playlist instanceof HlsMultivariantPlaylist ? ((HlsMultivariantPlaylist) playlist).variants : List.of();
    }

    /** The variant of that height, or the highest (then the richest) for quality 0; null when there is none. */
    static HlsMultivariantPlaylist.Variant choose(List<HlsMultivariantPlaylist.Variant> variants, int quality) {
        // With a height asked, the first variant of exactly that height wins and later ones are
        // skipped. With 0, a taller variant replaces the chosen one, and one of equal height
        // replaces it only with a higher bitrate: for 720p at 2 Mb/s, 480p, then 720p at 3 Mb/s,
        // the last wins. An empty list or an absent height gives null.
        HlsMultivariantPlaylist.Variant chosen = null;
        for (HlsMultivariantPlaylist.Variant variant : variants) {
            if (quality > 0 ? variant.format.height == quality && chosen == null
                : chosen == null || variant.format.height > chosen.format.height
                    || variant.format.height == chosen.format.height && variant.format.bitrate > chosen.format.bitrate) {
                chosen = variant;
            }
        }
        return chosen;
    }

    /** The qualities that the stream offers (height, bandwidth, estimated bytes) and its duration in seconds. */
    static JSONObject prepare(String url, String ua) throws Exception {
        HlsPlaylist playlist = fetch(DownloadRules.https(url), ua);
        List<HlsMultivariantPlaylist.Variant> variants = variants(playlist);
        // choose cannot return null here because the list is not empty; the best variant's
        // duration is then used for every quality.
        HlsPlaylist media = variants.isEmpty() ? playlist : fetch(choose(variants, 0).url.toString(), ua);
        if (!(media instanceof HlsMediaPlaylist)) throw new Exception(NOT_HLS);
        // Rounds up to whole seconds: 2 500 000 µs gives (2 500 000 + 999 999) / 1 000 000 = 3.
        long seconds = (((HlsMediaPlaylist) media).durationUs + 999_999) / 1_000_000;
        JSONArray qualities = new JSONArray();
        for (HlsMultivariantPlaylist.Variant variant : variants) {
            // Media3's Format holds a negative value when bitrate or height is unknown, so both
            // are clamped to 0.
            long bandwidth = Math.max(0, variant.format.bitrate);
            // Bandwidth is in bits per second and is divided by 8 before the multiply, truncating:
            // 57 200 b/s over 3 s gives 7 150 × 3 = 21 450 bytes.
            qualities.put(new JSONObject()
                .put("quality", Math.max(0, variant.format.height))
                .put("bandwidth", bandwidth)
                .put("estimatedBytes", bandwidth / 8 * seconds));
        }
        // A media playlist offers one quality of unknown height and size.
        if (variants.isEmpty()) qualities.put(new JSONObject().put("quality", 0).put("bandwidth", 0).put("estimatedBytes", 0));
        // The url goes back as the caller gave it, not as rewritten by DownloadRules.https.
        return new JSONObject().put("url", url).put("durationSeconds", seconds).put("qualities", qualities);
    }

    /** The media playlist of that quality (0: the best). */
    static MediaItem mediaItem(String url, String ua, int quality) throws Exception {
        List<HlsMultivariantPlaylist.Variant> variants = variants(fetch(url, ua));
        HlsMultivariantPlaylist.Variant chosen = choose(variants, quality);
        // With variants but none of that height, the quality is refused; with no variants the url
        // is a media playlist and is used for any quality.
        if (chosen == null && !variants.isEmpty()) throw new Exception("الجودة المطلوبة غير متاحة. اختَر جودة أخرى.");
        return new MediaItem.Builder().setUri(chosen == null ? Uri.parse(url) : chosen.url).setMimeType(MimeTypes.APPLICATION_M3U8).build();
    }

    /** A Transformer whose HLS source sends the user agent. */
    static Transformer transformer(Context context, String ua, Transformer.Listener listener) {
        // The user agent is set on the HTTP data source, so the playlist and segment requests that
        // the export makes carry it too, not only those of fetch.
        HlsMediaSource.Factory source = new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory().setUserAgent(ua));
        return new Transformer.Builder(context)
            .setAssetLoaderFactory(new DefaultAssetLoaderFactory(
                context, new DefaultDecoderFactory.Builder(context).build(), Clock.DEFAULT, source, new DataSourceBitmapLoader(context)))
            .addListener(listener)
            .build();
    }
}
