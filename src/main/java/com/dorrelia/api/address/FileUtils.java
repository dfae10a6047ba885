package com.dorrelia.api.address;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/**
 * File checks used by the main screen: the rooted-device test and the path behind a content Uri.
 */
public final class FileUtils {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/system/sd/xbin/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su", "/system/app/Superuser.apk"};

    public static boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The _data column of the first row the query gives, or null.
     */
    public static String queryPath(Context context, Uri uri, String selection, String[] selectionArgs) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
