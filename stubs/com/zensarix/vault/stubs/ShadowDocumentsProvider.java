// Stand-in glue for tests only: Robolectric's resolver calls a provider's old five-argument query,
// which DocumentsProvider refuses; this hands it on to the Bundle form the documents provider serves.
package com.zensarix.vault.stubs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.DocumentsProvider;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProvider;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider extends ShadowContentProvider {
    @RealObject private DocumentsProvider real;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return query(uri, projection, selection, args, sort, null);
    }

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort,
            CancellationSignal signal) {
        return real.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sort), signal);
    }
}
