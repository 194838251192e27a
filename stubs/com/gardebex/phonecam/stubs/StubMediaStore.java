// Stand-in for the phone's MediaStore provider under Robolectric: video rows kept in a JSON index,
// each backed by a file at its RELATIVE_PATH/DISPLAY_NAME under the external storage folder. It
// answers insert, query (selection of "column=?" terms joined by AND), update, delete and openFile.
package com.gardebex.phonecam.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class StubMediaStore extends ContentProvider {
    private JSONObject rows;

    private File index() {
        return new File(Environment.getExternalStorageDirectory(), ".stub-media-rows.json");
    }

    @Override
    public boolean onCreate() {
        try {
            rows = index().exists() ? new JSONObject(new String(Files.readAllBytes(index().toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        } catch (IOException | JSONException e) {
            rows = new JSONObject();
        }
        return true;
    }

    private void save() {
        try {
            Files.write(index().toPath(), rows.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file behind a row. */
    public static File file(JSONObject row) {
        return new File(new File(Environment.getExternalStorageDirectory(), row.optString(MediaStore.MediaColumns.RELATIVE_PATH)),
                row.optString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    private JSONObject row(Uri uri) {
        return rows.optJSONObject(String.valueOf(ContentUris.parseId(uri)));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = rows.length() == 0 ? 1 : 1 + maxId();
        JSONObject row = new JSONObject();
        try {
            for (String key : values.keySet()) row.put(key, values.get(key));
            row.put(MediaStore.MediaColumns._ID, id);
            row.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, getContext().getPackageName());
            rows.put(String.valueOf(id), row);
            File file = file(row);
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (JSONException | IOException e) {
            return null;
        }
        save();
        // Every insert answers with a Video URI whichever collection it was asked for, unlike the
        // real provider, which answers in the collection of the given URI.
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
    }

    private long maxId() {
        long max = 0;
        for (Iterator<String> it = rows.keys(); it.hasNext(); ) max = Math.max(max, Long.parseLong(it.next()));
        return max;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<JSONObject> found = new ArrayList<>();
        if (uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("[0-9]+")) {
            JSONObject row = row(uri);
            if (row != null) found.add(row);
        } else {
            String[] terms = selection == null ? new String[0] : selection.split(" AND ");
            for (Iterator<String> it = rows.keys(); it.hasNext(); ) {
                JSONObject row = rows.optJSONObject(it.next());
                boolean match = true;
                for (int i = 0; i < terms.length; i++) {
                    match &= row.optString(terms[i].replace("=?", "").trim()).equals(args[i]);
                }
                if (match) found.add(row);
            }
        }
        String[] columns = projection != null ? projection : new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (JSONObject row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.opt(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        JSONObject row = row(uri);
        if (row == null) return 0;
        try {
            // Only the row changes and the selection is ignored: a new DISPLAY_NAME or
            // RELATIVE_PATH leaves the file where it was, whereas the real provider moves the
            // file.
            for (String key : values.keySet()) row.put(key, values.get(key));
        } catch (JSONException e) {
            return 0;
        }
        save();
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        JSONObject row = row(uri);
        if (row == null) return 0;
        file(row).delete();
        rows.remove(String.valueOf(ContentUris.parseId(uri)));
        save();
        return 1;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        JSONObject row = row(uri);
        if (row == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(row), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }
}
