/*
 * Maps FTP client paths onto physical files for one user account, which is looked up by name in
 * UserDatabase when the view is built. With one access path, FTP "/" is that path's folder; with
 * several, "/" is a virtual root and the first path segment picks the access path by alias. The
 * view keeps a working directory as an FTP path, starting at "/"; changeWorkingDirectory changes
 * it, and resolvePath uses it for relative paths, ".", and "..". getFile and
 * changeWorkingDirectory accept a result only when its canonical form lies inside the matching
 * access path.
 */
package app.storage;

import app.ftp.model.AccessPath;
import app.ftp.model.UserAccount;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;

import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;
import androidx.documentfile.provider.DocumentFile;

import ftp.store.UserDatabase;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.LogManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import util.AccessPathPrefs;

public class AndroidFileSystemView implements FileSystemView {

    private Context context;

    private UserAccount account;
    private String workingDirectory;
    private Logger log;

    public AndroidFileSystemView(User user, Context context) {
        this.context = context;
        log = LogManager.getLogger(getClass().getSimpleName());
        log.setLevel(Level.ERROR);
        UserDatabase db = UserDatabase.getInstance();
        account = db.getUserByName(user.getName());

        workingDirectory = "/";
    }

    /**
     * Returns the absolute FTP path and its physical path, or null for the physical path when no
     * access path matches.
     */
    private Pair<String, String> resolvePath(String file) {

        String virtual = "";
        String physical = null;

        List<AccessPath> accessPaths = account.getAccessPaths();
        if (file.equals("/")) {
            virtual = file;
        } else {
            if (file.endsWith("/")) {
                // A trailing slash is dropped, so "/Music/" becomes "/Music"; "/" itself was
                // handled above.
                file = file.substring(0, file.lastIndexOf("/"));
            }

            if (file.equals(".")) {
                file = workingDirectory;
            }

            if (file.equals("..")) {
                // For a working directory of "/a/b" the last slash is at 2, giving "/a"; for "/a"
                // it is at 0, giving "/".
                int idx = workingDirectory.lastIndexOf("/");
                if (idx == 0) {
                    file = "/";
                } else {
                    file = workingDirectory.substring(0, idx);
                }
                virtual = "";
            } else if (!file.startsWith("/")) {
                // relative path
                virtual = file;
                // actual path
                if (!workingDirectory.endsWith("/")) {
                    // A relative name is joined to the working directory, so "song.mp3" in
                    // "/Music" becomes "/Music/song.mp3"; forms such as "../x" also take this
                    // branch.
                    file = workingDirectory.concat("/").concat(file);
                } else {
                    file = workingDirectory.concat(file);
                }
            } else {
                virtual = file;
            }

        }


        if (file.equals("/")) {
            if (accessPaths.size() == 1) {
                AccessPath ap = accessPaths.get(0);
                // With one access path the root maps to that path's folder; with several the root
                // has no physical path.
                physical = new File(ap.getPath(), virtual).getAbsolutePath();
            }
        } else {
            if (accessPaths.size() == 1) {
                // With one access path the FTP path is appended directly to that folder.
                physical = accessPaths.get(0).getPath().concat(file);
            } else if (accessPaths.size() > 1) {
                for (AccessPath ap : accessPaths) {
                    String dst = ap.getPath();
                    if (dst.endsWith("/")) {
                        dst = dst.substring(0, dst.length() - 1);
                    }
                    String rootName = file.split("/")[1];
                    String p = null;

                    if (rootName.equals(ap.getAlias())) {
                        try {
                            // For "/Music/a.mp3" with alias "Music", the "/Music" prefix is cut,
                            // leaving "/a.mp3", which is appended to the folder after its trailing
                            // slash is removed.
                            p = dst.concat(file.substring(("/" + rootName).length()));
                        } catch (Exception ex) {
                            log.error(ex);
                        }
                    }

                    if (p != null) {
                        physical = p;
                        break;
                    }
                }
            }
        }

        if (physical != null) {
            // Runs of slashes collapse to one, for example "/storage//x" becomes "/storage/x".
            physical = physical.replaceAll("/+", "/");
        }

        log.debug("after process, virtualDir = " + file + ", physical dir = " + physical);

        return new Pair<>(file, physical);
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved before the test.
     */
    private boolean isWithinAccessPath(File physical, String virtual) {
        List<AccessPath> accessPaths = account.getAccessPaths();
        String rootName = null;
        if (accessPaths.size() != 1) {
            String[] parts = virtual.split("/");
            // With several access paths the FTP path must have a first segment, and only the
            // access path with that alias is checked.
            if (parts.length < 2) {
                return false;
            }
            rootName = parts[1];
        }
        for (AccessPath ap : accessPaths) {
            if (rootName != null && !rootName.equals(ap.getAlias())) {
                continue;
            }
            try {
                String storePath = new File(ap.getPath()).getCanonicalPath();
                String resultPath = physical.getCanonicalPath();
                // The separator is added to the prefix, so "/data/ab" does not count as inside
                // "/data/a".
                String storePrefix = storePath.endsWith(File.separator) ? storePath : storePath + File.separator;
                if (resultPath.equals(storePath) || resultPath.startsWith(storePrefix)) {
                    return true;
                }
            } catch (IOException ex) {
            }
        }
        return false;
    }

    private boolean isOutsideExternalStorage(final String path) {
        boolean result;
        try {
            // Same prefix test as in AndroidFile, applied to an access path's folder.
            result = !path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }
    
    @Override
    public FtpFile getFile(String file) {

        // Repeated slashes are collapsed before resolving, for example "//a///b" becomes "/a/b".
        file = file.replaceAll("/+", "/");
        if (file.equals("/.")) {
            file = "/";
        }
        log.debug("getFile, file = " + file);

        List<AccessPath> accessPaths = account.getAccessPaths();
        Pair<String, String> pair = resolvePath(file);

        String virtual = pair.first;

        // The root is handled by getHomeDirectory, so it gets its document or virtual form.
        if (virtual.equals("/")) {
            return getHomeDirectory();
        }

        File physical = null;
        if (pair.second != null) {
            File candidate = new File(pair.second);
            // A path that resolves outside its access path, or does not resolve, gives null.
            if (isWithinAccessPath(candidate, virtual)) {
                physical = candidate;
            }
        }

        if (physical != null) {
            return new AndroidFile(context, account, null, physical, virtual, accessPaths);
        }

        return null;
    }

    /**
     * Get file object representing the working directory.
     *
     * @return file object representing current directory
     */
    @Override
    public FtpFile getWorkingDirectory() {
        List<AccessPath> accessPaths = account.getAccessPaths();

        if (workingDirectory.equals("/")) {
            if (accessPaths.size() == 1) {
                AccessPath ap = accessPaths.get(0);
                DocumentFile documentFile = null;
                // A root outside external storage gets a tree document built from the saved URI,
                // if one is stored.
                if (isOutsideExternalStorage(ap.getPath())) {
                    Uri treeUri = AccessPathPrefs.getTreeUri(context, ap.getPrefUriName());
                    if (treeUri != null) {
                        documentFile = DocumentFile.fromTreeUri(context, treeUri);
                    }
                }
                return new AndroidFile(context, account, documentFile, new File(ap.getPath()), "/", accessPaths);
            } else {
                // With several access paths the working directory "/" is the virtual root.
                return new AndroidFile(context, account, "/", accessPaths);
            }

        } else {

            log.debug("getWorkingDirectory, mCurrDir = " + workingDirectory);

            // The stored working directory is already absolute, so resolvePath only maps it to a
            // folder here.
            Pair<String, String> pair = resolvePath(workingDirectory);

            File physical = null;
            if (pair.second != null) {
                physical = new File(pair.second);
            }

            if (physical != null) {
                return new AndroidFile(context, account, null, physical, pair.first, accessPaths);
            }

            return null;
        }
    }

    /**
     * Change directory.
     *
     * @param dir directory
     * @return true if successful
     */
    @Override
    public boolean changeWorkingDirectory(String dir) {

        if (dir.equals("/.")) {
            dir = "/";
        }
        log.debug("changeWorkingDirectory: " + dir + ", currDir: " + workingDirectory);

        Pair<String, String> pair = resolvePath(dir);
        String virtual = pair.first;
        // "/" is always accepted without checking the disk.
        if (virtual.equals("/")) {
            workingDirectory = "/";
            return true;
        }

        File physical = null;
        if (pair.second != null) {
            physical = new File(pair.second);
        }

        if (physical != null) {
            // The target must exist, be a directory and lie inside its access path; only then does
            // the resolved FTP path become the working directory.
            if (physical.exists() && physical.isDirectory()) {
                if (isWithinAccessPath(physical, virtual)) {
                    workingDirectory = virtual;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same root-object construction as the "/" case of getWorkingDirectory().
     */
    public FtpFile getHomeDirectory() {
        FtpFile fileObj;
        List<AccessPath> accessPaths = account.getAccessPaths();
        if (accessPaths.size() == 1) {
            AccessPath ap = accessPaths.get(0);
            DocumentFile documentFile = null;
            if (isOutsideExternalStorage(ap.getPath())) {
                Uri treeUri = AccessPathPrefs.getTreeUri(context, ap.getPrefUriName());
                if (treeUri != null) {
                    documentFile = DocumentFile.fromTreeUri(context, treeUri);
                }
            }
            fileObj = new AndroidFile(context, account, documentFile, new File(ap.getPath()), "/", accessPaths);
        } else {
            fileObj = new AndroidFile(context, account, "/", accessPaths);
        }
        return fileObj;
    }

    @Override
    public boolean isRandomAccessible() {
        // Tells the server that file offsets are supported, which createInputStream and
        // createOutputStream honour.
        return true;
    }

    // requirement from interface
    @Override
    public void dispose() {
        // nothing to dispose
    }
}
