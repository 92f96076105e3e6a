/*
 * Queries a content provider for one column and answers the first row's value. It gives null or
 * the fallback when there is no cursor, no row, or a SQL NULL, and it closes the cursor whenever
 * one was returned.
 */
package queries;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** Reads one column of one document from its provider. */
public final class DocumentQueries {
    private DocumentQueries() {
    }

    public static String queryString(Context context, Uri uri, String column) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        }
    }

    public static long queryLong(Context context, Uri uri, String column, long fallback) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : fallback;
        }
    }
}
