package app.ftp.model;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import util.AccessPathPrefs;

/**
 * A storage root that can be granted to a user. The uri is resolved through AccessPathPrefs before
 * any document lookup.
 */
public class AccessPath {
    private long rootId;
    private long sortOrder;
    private String name;
    private String label;
    private String uri;
    private boolean enabled;

    public AccessPath(String name, String uri, boolean enabled) {
        this(0, 0, name, null, uri, enabled);
    }

    public AccessPath(String name, String label, String uri, boolean enabled) {
        this(0, 0, name, label, uri, enabled);
    }

    public AccessPath(long id, long sortOrder, String name, String label, String uri, boolean enabled) {
        this.rootId = id;
        this.sortOrder = sortOrder;
        this.name = name;
        this.label = label;
        this.uri = uri;
        this.enabled = enabled;
    }

    /**
     * Walks the path one segment at a time from the root document. Returns null when the root uri
     * cannot be resolved or any segment is missing. An empty path or "/" returns the root itself.
     */
    public static g0.a_2 resolveDocument(Context context, AccessPath mount, String path) {
        Uri uri = AccessPathPrefs.resolveUri(context, mount.getUri());
        if (uri == null) {
            return null;
        }
        g0.a_2 doc = g0.a_2.f(context, uri);
        if (path.isEmpty() || path.equals("/")) {
            return doc;
        }
        // Drops a leading slash so that split does not yield an empty first segment.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        // Example: "/a/b" becomes ["a","b"], so "a" is looked up under the root and then "b" under
        // "a".
        String[] pieces = path.split("/");
        for (int i = 0; i < pieces.length && doc != null; i++) {
            doc = doc.d(pieces[i]);
            if (i == pieces.length - 1 && doc != null) {
                return doc;
            } else if (doc == null) {
                return null;
            }
        }
        return null;
    }

    /**
     * With one root, the path is relative to it. With several roots, the first segment names a
     * root by label: "/SD MGR/X" picks the root labelled "SD MGR" and resolves "/X" inside it.
     */
    public static g0.a_2 resolveDocumentInRoots(Context context, List<AccessPath> mounts, String path) {
        g0.a_2 res = null;
        if (mounts.size() == 1) {
            // 单个根目录
            res = resolveDocument(context, mounts.get(0), path);
        } else {
            // 多个根目录
            for (AccessPath mount : mounts) {
                // 如果 path = /SD MGR/MANUFACTURER,通过split获得root: SD MGR
                String root = path.split("/")[1];
                if (root.equals(mount.getLabel())) {
                    // Keeps the slash that leads the remainder, which resolveDocument strips. The
                    // bare path "/SD MGR" leaves "", which resolves to the root.
                    String relPath = path.substring(path.indexOf(root) + root.length());
                    // If two roots share a label, the first one in list order wins.
                    if (res == null) {
                        res = resolveDocument(context, mount, relPath);
                    }
                }
            }
        }
        return res;
    }

    public String getName() {
        return name;
    }
    public String getLabel() {
        return label;
    }

    public long getRootId() {
        return rootId;
    }

    /**
     * Equality depends on name alone. The id, label, uri and flags are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AccessPath) {
            return ((AccessPath) obj).getName().equals(name);
        }
        return false;
    }

    public String getUri() {
        return uri;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int hashCode() {
        return (int) (rootId * 100 + sortOrder * 1000);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setRootId(long rootId) {
        this.rootId = rootId;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
