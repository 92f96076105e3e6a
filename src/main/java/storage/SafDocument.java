/*
 * Wraps a document URI together with its context and kind. of resolves any URI to the document it
 * names, children lists a tree document's children as documents of the same kind, and displayName
 * reads the name through DocumentQueries.
 */
package storage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import queries.DocumentQueries;

import java.util.ArrayList;
import java.util.List;

/** A document of the storage access framework: a single document (kind 19) or one reached through a tree (kind 21). */
public final class SafDocument {
    public final Context context;
    public final int kind;
    public final Uri documentUri;

    public SafDocument(Context context, int kind, Uri documentUri) {
        this.context = context;
        this.kind = kind;
        this.documentUri = documentUri;
    }

    /** The document that uri points at: for a tree URI, the tree's own top document. */
    public static SafDocument of(Context context, Uri uri) {
        if (DocumentsContract.isTreeUri(uri)) {
            // The tree's own document id turns a tree URI into the URI of its top document. The
            // tree part is kept, which children needs to build child URIs.
            return new SafDocument(context, 21, DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri)));
        }
        return new SafDocument(context, 19, uri);
    }

    public List<SafDocument> children() {
        // Queries the children URI for document ids only. Each id is joined to the same tree to
        // form the child's URI, so the children can be listed in turn.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(documentUri, DocumentsContract.getDocumentId(documentUri));
        List<SafDocument> children = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            // A null cursor gives an empty list.
            while (cursor != null && cursor.moveToNext()) {
                children.add(new SafDocument(context, kind, DocumentsContract.buildDocumentUriUsingTree(documentUri, cursor.getString(0))));
            }
        }
        return children;
    }

    public String displayName() {
        return DocumentQueries.queryString(context, documentUri, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    public Uri uri() {
        return documentUri;
    }
}
