// Stand-in for the device's MediaMetadataRetriever under Robolectric, whose own answers null for any
// file that nobody registered (see README): reads the duration and the video track from the MP4 file
// itself. robolectric.properties puts it in place of Robolectric's shadow.
package device;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class Mp4MetadataStandIn {
    private String duration;
    private boolean video;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            read(file, 0, file.length());
        }
    }

    /** Walks the boxes from start to end, into moov, trak and mdia, for mvhd and hdlr. */
    private void read(RandomAccessFile file, long start, long end) throws IOException {
        for (long at = start; at + 8 <= end; ) {
            file.seek(at);
            long size = file.readInt() & 0xffffffffL;
            byte[] name = new byte[4];
            file.readFully(name);
            String type = new String(name, "ISO-8859-1");
            long body = at + 8;
            if (size == 1) {
                size = file.readLong();
                body += 8;
            } else if (size == 0) {
                size = end - at;
            }
            if (size < 8) return;
            if (type.equals("moov") || type.equals("trak") || type.equals("mdia")) {
                read(file, body, at + size);
            } else if (type.equals("mvhd")) {
                int version = file.readInt() >>> 24;
                file.skipBytes(version == 1 ? 16 : 8);
                long scale = file.readInt() & 0xffffffffL;
                long length = version == 1 ? file.readLong() : file.readInt() & 0xffffffffL;
                duration = String.valueOf(length * 1000 / Math.max(1, scale));
            } else if (type.equals("hdlr")) {
                file.skipBytes(8);
                video |= file.readInt() == 0x76696465;
            }
            at += size;
        }
    }

    @Implementation
    protected String extractMetadata(int key) {
        if (key == MediaMetadataRetriever.METADATA_KEY_DURATION) return duration;
        return key == MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO && video ? "yes" : null;
    }

    @Implementation
    protected void release() {}
}
