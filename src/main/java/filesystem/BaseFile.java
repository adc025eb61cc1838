package filesystem;

import app.ftp.model.UserAccount;

import java.io.FileFilter;

/**
 * Common part of the FTP files: which directory entries a user may see in a listing.
 */
public abstract class BaseFile {

    /**
     * Hidden entries are listed only for users allowed to see hidden files.
     */
    protected FileFilter getFileFilter(UserAccount user) {
        // canShowHiddenFiles is read on every test, not once when the filter is made.
        return f -> user.canShowHiddenFiles() || !f.isHidden();
    }
}
