/*
 * Stand-in for the platform media provider (authority "media", android.provider.MediaStore) under
 * Robolectric, which has none. Written for this app from its callers: conversion/MediaLibrary,
 * conversion/FilePathUtils and the audio tasks. An in-memory SQLite database with an audio and a
 * video table; the start launcher and the tests register it and insert rows for their sample files
 * as the platform's media scanner would.
 */
package host.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Serves content://media/VOLUME/{audio|video}/media[/id]. The volume segment is not looked at:
 * on API 35 MediaStore.Audio.Media.getContentUriForPath gives volume "internal" for every path
 * outside /storage (Robolectric's external storage among them) and "external_primary" under
 * /storage/emulated, while the lists query "external"; all of them share one table per type.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " _display_name TEXT, _size INTEGER, duration INTEGER, mime_type TEXT, title TEXT,"
            + " artist TEXT, album TEXT, album_id INTEGER, year INTEGER, is_music INTEGER,"
            + " bucket_id INTEGER, bucket_display_name TEXT)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio " + COLUMNS);
        db.execSQL("CREATE TABLE video " + COLUMNS);
        // one row per distinct album name; its _id is the album_id of the media rows
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT UNIQUE)");
        return true;
    }

    /**
     * A query builder on the Uri's table, restricted to "_id = ?" when the Uri ends in an id. The
     * builder puts the caller's selection in parentheses after its own clause. It is strict, as
     * the platform's is for apps that target API 30 or later: a selection that closes those
     * parentheses to add clauses of its own is refused.
     */
    private SQLiteQueryBuilder builder(Uri uri) {
        List<String> segments = uri.getPathSegments();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setStrict(true);
        qb.setTables(segments.get(1));
        if (segments.size() > 3) {
            qb.appendWhere("_id = ?");
        }
        return qb;
    }

    /** The selection arguments with the Uri's id first, for builder's "_id = ?". */
    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() <= 3) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[n + 1];
        all[0] = uri.getLastPathSegment();
        for (int i = 0; i < n; i++) {
            all[i + 1] = selectionArgs[i];
        }
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return builder(uri).query(db, projection, selection, args(uri, selectionArgs), null, null,
                sortOrder);
    }

    /**
     * Fills _display_name (when missing), bucket_id and bucket_display_name from _data, and
     * album_id from album, as the platform does.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String path = row.getAsString("_data");
        if (path != null) {
            File file = new File(path);
            if (!row.containsKey("_display_name")) {
                row.put("_display_name", file.getName());
            }
            File folder = file.getParentFile();
            if (folder != null) {
                row.put("bucket_id", folder.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
                row.put("bucket_display_name", folder.getName());
            }
        }
        String album = row.getAsString("album");
        if (album != null) {
            ContentValues albumRow = new ContentValues();
            albumRow.put("album", album);
            db.insertWithOnConflict("albums", null, albumRow, SQLiteDatabase.CONFLICT_IGNORE);
            row.put("album_id", DatabaseUtils.longForQuery(db,
                    "SELECT _id FROM albums WHERE album = ?", new String[]{album}));
        }
        long id = db.insert(uri.getPathSegments().get(1), null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return builder(uri).update(db, values, selection, args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return builder(uri).delete(db, selection, args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
