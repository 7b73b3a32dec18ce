// Stand-in for the system picker's documents provider (for tests only): a DocumentsProvider over a folder on disk.
package com.zensarix.vault.stubs;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Locale;

/**
 * Serves the files under {@code <cacheDir>/documents}. A document id is the path relative to that
 * folder ("photo1.jpg", "a/b.jpg"); the folder itself is "root", also the id of the only root.
 * Register with a ProviderInfo that is exported, grants URI permissions and is protected by
 * MANAGE_DOCUMENTS for reading and writing (DocumentsProvider.attachInfo insists).
 */
public class FolderDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.zensarix.vault.stubs.documents";
    public static final String ROOT_ID = "root";

    private static final String[] ROOT_COLUMNS =
            {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS};
    private static final String[] DOC_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED};

    /** The backing folder, created on demand; tests may put files here directly. */
    public static File folder(Context context) {
        File dir = new File(context.getCacheDir(), "documents");
        dir.mkdirs();
        return dir;
    }

    @Override public boolean onCreate() { return true; }

    /**
     * One root that advertises only creation; the device's own storage provider also reports
     * search support and the free space on its roots.
     */
    @Override public Cursor queryRoots(String[] projection) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
        c.newRow().add(Root.COLUMN_ROOT_ID, ROOT_ID).add(Root.COLUMN_DOCUMENT_ID, ROOT_ID)
                .add(Root.COLUMN_TITLE, "Documents").add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE);
        return c;
    }

    @Override public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DOC_COLUMNS);
        addRow(c, existing(documentId));
        return c;
    }

    @Override public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        File dir = directory(parentDocumentId);
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DOC_COLUMNS);
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) addRow(c, f);
        }
        return c;
    }

    @Override public String getDocumentType(String documentId) throws FileNotFoundException {
        return mimeOf(existing(documentId));
    }

    @Override public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        File f = fileFor(documentId);
        int m = ParcelFileDescriptor.parseMode(mode);
        if (f.isDirectory()) throw new FileNotFoundException("Is a folder: " + documentId);
        if (!f.exists() && (m & ParcelFileDescriptor.MODE_CREATE) == 0) {
            throw new FileNotFoundException("No such document: " + documentId);
        }
        return ParcelFileDescriptor.open(f, m);
    }

    /** Creates a file (or a folder for MIME_TYPE_DIR); a taken name gets " (1)", " (2)"... before the extension. */
    @Override public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File parent = directory(parentDocumentId);
        boolean dir = Document.MIME_TYPE_DIR.equals(mimeType);
        String name = displayName == null || displayName.isBlank() ? "untitled" : displayName.replace('/', '_');
        if (name.equals(".") || name.equals("..")) name = "_" + name;
        int dot = dir ? -1 : name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        File f = new File(parent, name);
        for (int n = 1; f.exists(); n++) f = new File(parent, base + " (" + n + ")" + ext);
        try {
            if (dir ? !f.mkdir() : !f.createNewFile()) throw new IOException("create failed");
        } catch (IOException e) {
            throw new FileNotFoundException("Could not create " + name + " in " + parentDocumentId + ": " + e.getMessage());
        }
        return idOf(f);
    }

    @Override public void deleteDocument(String documentId) throws FileNotFoundException {
        if (ROOT_ID.equals(documentId)) throw new UnsupportedOperationException("The root cannot be deleted");
        if (!deleteTree(existing(documentId))) throw new IllegalStateException("Could not delete " + documentId);
    }

    /** True when documentId lies inside parentDocumentId; "root" contains everything. */
    @Override public boolean isChildDocument(String parentDocumentId, String documentId) {
        try {
            String parent = fileFor(parentDocumentId).getCanonicalPath(), child = fileFor(documentId).getCanonicalPath();
            return child.startsWith(parent + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private File root() { return folder(getContext()); }

    /** Maps an id to its file, refusing ids that escape the folder; the file may not exist. */
    private File fileFor(String documentId) throws FileNotFoundException {
        File root = root();
        if (ROOT_ID.equals(documentId)) return root;
        if (documentId == null || documentId.isEmpty()) throw new FileNotFoundException("No document id");
        File f = new File(root, documentId);
        try {
            if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException("Outside the folder: " + documentId);
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException("Bad document id: " + documentId);
        }
        return f;
    }

    private File existing(String documentId) throws FileNotFoundException {
        File f = fileFor(documentId);
        if (!f.exists()) throw new FileNotFoundException("No such document: " + documentId);
        return f;
    }

    private File directory(String documentId) throws FileNotFoundException {
        File f = existing(documentId);
        if (!f.isDirectory()) throw new FileNotFoundException("Not a folder: " + documentId);
        return f;
    }

    private String idOf(File f) {
        String rel = root().toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        return rel.isEmpty() ? ROOT_ID : rel;
    }

    /**
     * Rows advertise only create, write and delete. Rename, copy, move and search fall to
     * DocumentsProvider's defaults, which throw UnsupportedOperationException, whereas the
     * device's storage provider supports them.
     */
    private void addRow(MatrixCursor c, File f) {
        boolean dir = f.isDirectory();
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, idOf(f))
                .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, mimeOf(f))
                .add(Document.COLUMN_SIZE, dir ? null : f.length())
                .add(Document.COLUMN_FLAGS,
                        dir ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE)
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
    }

    private static String mimeOf(File f) {
        if (f.isDirectory()) return Document.MIME_TYPE_DIR;
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mime = ext.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) mime = URLConnection.guessContentTypeFromName(name);
        return mime != null ? mime : "application/octet-stream";
    }

    private static boolean deleteTree(File f) {
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null) for (File c : children) deleteTree(c);
        return f.delete();
    }
}
