/*
 * Stand-in for Android's media store (the "media" content provider; tests only). Robolectric has
 * no MediaStore provider, so an insert into MediaStore.Downloads finds nobody. This one keeps the
 * rows in memory and each row's file for real under the external storage's Download/ folder, as
 * the media store does: insert, openFile, update, query and delete of content://media/...
 * Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MediaStoreProvider extends ContentProvider {
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Whatever RELATIVE_PATH the caller passes is replaced with Download/, unlike the media
        // store, which keeps the caller's folder.
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/");
        long id = nextId++;
        row.put(BaseColumns._ID, id);
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) throw new FileNotFoundException(uri.toString());
        // Rows with the same DISPLAY_NAME share one file here, whereas the media store gives each
        // new item a unique file name.
        File file = file(row);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        // The selection is ignored, and the file is not moved when DISPLAY_NAME or RELATIVE_PATH
        // changes, so the row then points to a different file.
        row.putAll(values);
        return 1;
    }

    /** One row for an item's URI, every row for the collection's. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        String[] columns = projection != null ? projection : new String[] {BaseColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING};
        MatrixCursor cursor = new MatrixCursor(columns);
        // The selection, its arguments and sortOrder are ignored, so rows come back in insertion
        // order.
        long id = uri.getLastPathSegment().matches("\\d+") ? ContentUris.parseId(uri) : -1;
        for (ContentValues row : rows.values()) {
            if (id >= 0 && row.getAsLong(BaseColumns._ID) != id) continue;
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        // A collection URI makes parseId throw NumberFormatException here, whereas the media store
        // deletes the rows that match the selection.
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        if (row == null) return 0;
        file(row).delete();
        return 1;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    private static File file(ContentValues row) {
        return new File(Environment.getExternalStorageDirectory(),
                row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
                        + row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }
}
