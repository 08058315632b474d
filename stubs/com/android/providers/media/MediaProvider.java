/*
 * Stand-in for Android's media provider (authority "media"), which the host (Robolectric) lacks.
 * It answers MediaStore.Images queries from the image files that are on external storage: each
 * query lists them anew, with the columns the media scanner fills (path, dates, EXIF orientation
 * and place), and runs the caller's selection and order on them in an in-memory table. A file
 * keeps its _ID while the provider lives. A thumbnail request opens the image file itself and
 * lets the caller scale it.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MediaProvider extends ContentProvider {
    static final String TABLE = "images";

    final HashMap<String, Long> ids = new HashMap<>();
    final HashMap<Long, File> files = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every URI, images or not, is answered from the image files alone, unlike the platform
        // provider, which picks the table from the URI.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, _data TEXT, date_modified INTEGER,"
                    + " datetaken INTEGER, orientation INTEGER, latitude REAL, longitude REAL, bucket_display_name TEXT)");
            ArrayList<File> found = new ArrayList<>();
            listImages(Environment.getExternalStorageDirectory(), found);
            for (File file : found)
                db.insert(TABLE, null, describe(file));

            if (isItemUri(uri)) {
                selection = MediaStore.Images.Media._ID + "=?";
                selectionArgs = new String[] { "" + ContentUris.parseId(uri) };
            }
            Cursor rows = db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
            MatrixCursor copy = new MatrixCursor(rows.getColumnNames());
            while (rows.moveToNext()) {
                Object[] row = new Object[rows.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    switch (rows.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER: row[i] = rows.getLong(i); break;
                        case Cursor.FIELD_TYPE_FLOAT: row[i] = rows.getDouble(i); break;
                        case Cursor.FIELD_TYPE_NULL: row[i] = null; break;
                        default: row[i] = rows.getString(i); break;
                    }
                }
                copy.addRow(row);
            }
            rows.close();
            return copy;
        } finally {
            db.close();
        }
    }

    static boolean isItemUri(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    static void listImages(File dir, ArrayList<File> found) {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            String name = child.getName().toLowerCase(Locale.US);
            if (child.isDirectory())
                listImages(child, found);
            else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))
                found.add(child);
        }
    }

    ContentValues describe(File file) {
        String path = file.getAbsolutePath();
        Long id = ids.get(path);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(path, id);
        }
        files.put(id, file);

        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("_data", path);
        values.put("bucket_display_name", file.getParentFile().getName());
        values.put("date_modified", file.lastModified() / 1000);
        long taken = file.lastModified();
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            String original = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (original != null)
                taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(original).getTime();
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: orientation = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: orientation = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: orientation = 270; break;
            }
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                values.put("latitude", latLong[0]);
                values.put("longitude", latLong[1]);
            }
        } catch (IOException | ParseException e) {
            // Not readable as EXIF: the file's own date and no place.
        }
        values.put("datetaken", taken);
        values.put("orientation", orientation);
        return values;
    }

    @Override
    public synchronized AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        File file = files.get(ContentUris.parseId(uri));
        if (file == null || !file.exists())
            throw new FileNotFoundException(uri.toString());
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    @Override
    public String getType(Uri uri) {
        // One fixed type for every URI, where the platform provider tells collection URIs apart
        // from item URIs.
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are refused here, whereas the platform provider accepts inserts, updates and
        // deletes on its media tables.
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
