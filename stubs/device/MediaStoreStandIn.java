// Stand-in for the device's media store (authority "media") under Robolectric, whose own fake refuses
// video in Downloads (see README). Each inserted entry is a real file under external storage, at its
// RELATIVE_PATH and DISPLAY_NAME; the runner and the tests register it.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStoreStandIn extends ContentProvider {
    private final Map<Uri, File> files = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri collection, ContentValues values) {
        File folder = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        folder.mkdirs();
        Uri uri = ContentUris.withAppendedId(collection, ids.incrementAndGet());
        files.put(uri, new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        Log.i("StandIn", "media store: inserted " + uri + " as " + files.get(uri));
        return uri;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(uri);
        if (file == null || !mode.contains("w") && !file.exists()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.i("StandIn", "media store: updated " + uri + " with " + values);
        // Values are only logged, not stored, so clearing IS_PENDING changes nothing; the real
        // media store applies them.
        return files.containsKey(uri) ? 1 : 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = files.remove(uri);
        Log.i("StandIn", "media store: deleted " + uri);
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Answers null for every query, where the real media store returns a cursor over its rows.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
