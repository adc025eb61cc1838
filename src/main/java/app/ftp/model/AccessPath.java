/*
 * Describes one mounted storage root for a user, and resolves slash-separated paths to Android
 * DocumentFile nodes under that root's document tree. findDocumentFile picks the mount. With a
 * single mount the whole path is relative to it, while with several mounts the first path segment
 * must equal a mount alias. resolveDocument then walks the remaining segments with findFile, one
 * level at a time. Mounts compare and hash by path alone.
 */
package app.ftp.model;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import androidx.documentfile.provider.DocumentFile;

import util.AccessPathPrefs;

public class AccessPath {
    private long id;
    private long userId;
    private String path;
    private String alias;
    private String prefUriName;
    private boolean writable;

    public AccessPath(String path, String prefUriName, boolean writable) {
        // Leaves id and userId at 0 and alias null.
        this(0, 0, path, null, prefUriName, writable);
    }

    public AccessPath(String path, String alias, String prefUriName, boolean writable) {
        this(0, 0, path, alias, prefUriName, writable);
    }

    public AccessPath(long id, long userId, String path, String alias, String prefUriName, boolean writable) {
        this.id = id;
        this.userId = userId;
        this.path = path;
        this.alias = alias;
        this.prefUriName = prefUriName;
        this.writable = writable;
    }

    public static DocumentFile resolveDocument(Context context, AccessPath mount, String path) {
        // A null URI for the mount's prefUriName means there is no tree to search, so the method
        // returns null.
        Uri uri = AccessPathPrefs.getTreeUri(context, mount.getPrefUriName());
        if (uri == null) {
            return null;
        }
        DocumentFile doc = DocumentFile.fromTreeUri(context, uri);
        if (path.isEmpty() || path.equals("/")) {
            return doc;
        }
        // Only one leading slash is dropped. For "/a/b" the pieces are "a" and "b", and a trailing
        // slash adds no piece because split discards trailing empty strings.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        String[] pieces = path.split("/");
        for (int i = 0; i < pieces.length && doc != null; i++) {
            doc = doc.findFile(pieces[i]);
            if (i == pieces.length - 1 && doc != null) {
                return doc;
            } else if (doc == null) {
                return null;
            }
        }
        // Reached when the loop body never runs, for example when the tree document is null or the
        // split yields no pieces.
        return null;
    }

    public static DocumentFile findDocumentFile(Context context, List<AccessPath> mounts, String path) {
        DocumentFile res = null;
        if (mounts.size() == 1) {
            // 单个根目录
            res = resolveDocument(context, mounts.get(0), path);
        } else {
            // 多个根目录
            for (AccessPath mount : mounts) {
                // 如果 path = /SD MGR/MANUFACTURER,通过split获得root: SD MGR
                String root = path.split("/")[1];
                if (root.equals(mount.getAlias())) {
                    // Trims the alias segment. For "/SD MGR/MANUFACTURER" relPath is
                    // "/MANUFACTURER", and for "/SD MGR" it is empty, which resolves to the tree
                    // root.
                    String relPath = path.substring(path.indexOf(root) + root.length());
                    // Only the first mount whose alias matches is resolved, and later mounts with
                    // the same alias are skipped.
                    if (res == null) {
                        res = resolveDocument(context, mount, relPath);
                    }
                }
            }
        }
        return res;
    }

    public String getPath() {
        return path;
    }
    public String getAlias() {
        return alias;
    }

    public long getId() {
        return id;
    }

    /**
     * Equality depends on path alone. The id, alias, prefUriName and flags are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AccessPath) {
            return ((AccessPath) obj).getPath().equals(path);
        }
        return false;
    }

    public String getPrefUriName() {
        return prefUriName;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isWritable() {
        return writable;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }
}
