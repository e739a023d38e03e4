// Stand-in for the device's media store (authority "media"), which the Robolectric host lacks. For an app
// that targets below SDK 30, Android hands a camera's file:// EXTRA_OUTPUT to the media store to scan and
// gives the camera the content:// uri it answers. Only what those calls need: each scanned file gets a uri
// of its own, and opening that uri opens the file. The test host registers it (AppTest).
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaProvider extends ContentProvider {
    /** Scanned files; a file's id is its place here plus one. */
    private final List<String> files = new ArrayList<>();

    /** MediaStore.scanFile's call ("scan_file", the file's path): answers the file's content:// uri. */
    @Override
    public Bundle call(String method, String path, Bundle extras) {
        if (!files.contains(path))
            files.add(path);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM,
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.indexOf(path) + 1));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (id < 1 || id > files.size())
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(files.get((int) id - 1)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
