package storage;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Maps a document-tree Uri picked through the storage access framework to the file-system path
 * it stands for.
 */
public class UriPathResolver {

    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    /**
     * Only trees of the external storage provider have a path. Their document id is the volume
     * and the path inside it: "primary:Music" gives "/storage/emulated/0/Music" (the primary
     * volume's directory), "1A2B-3C4D:Movies" gives "/storage/1A2B-3C4D/Movies". Any other Uri,
     * or none, gives null.
     */
    public static String resolve(Context context, Uri treeUri) {
        if (treeUri == null || !EXTERNAL_STORAGE_AUTHORITY.equals(treeUri.getAuthority())) {
            return null;
        }
        // getTreeDocumentId throws IllegalArgumentException for a Uri that is not a tree Uri.
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        int colon = documentId.indexOf(':');
        // Without a colon the whole id is the volume and the path is empty, so "primary" gives the
        // volume's own directory.
        String volume = colon < 0 ? documentId : documentId.substring(0, colon);
        String relativePath = colon < 0 ? "" : documentId.substring(colon + 1);
        String root = "primary".equalsIgnoreCase(volume) ?
                Environment.getExternalStorageDirectory().getPath() :
                "/storage/" + volume;
        return relativePath.isEmpty() ? root : root + "/" + relativePath;
    }
}
