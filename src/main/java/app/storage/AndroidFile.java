/*
 * Presents one FTP path as an FtpFile for the Apache FTP server, backed either by a java.io.File
 * or by a virtual root that lists the user's storage roots. Files under the device's external
 * storage directory are read, written, renamed and deleted through java.io. Files outside it go
 * through DocumentFile objects and the ContentResolver, using a document that is passed in or
 * looked up lazily from the storage roots. Write permission comes from the AccessPath whose alias
 * matches the first path segment, or from the only root when there is just one. setLastModified
 * tries NIO first, then starts a delayed TouchThread that runs shell touch commands.
 */
package app.storage;

import app.ftp.model.AccessPath;
import app.ftp.model.UserAccount;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.Os;
import android.system.OsConstants;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import org.apache.ftpserver.ftplet.FtpFile;
import androidx.documentfile.provider.DocumentFile;

import filesystem.BaseFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.LogManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import util.AccessPathPrefs;
import util.AndroidVersions;
import util.ShellUtils;

public class AndroidFile extends BaseFile implements FtpFile {

    private Logger log;
    private UserAccount user;
    private File file;
    /**
     * True only for the root object made by the four-argument constructor; that object has no
     * File.
     */
    private boolean virtual;
    private String path;
    private Context context;
    /**
     * Document for this entry when it lies outside external storage; it may start null and be
     * filled by ensureDocumentFile, createOutputStream or a move.
     */
    private DocumentFile externalDocumentFile;
    /**
     * Cache for getParentDocumentFile; a null lookup is not cached, so it is retried on the next
     * call.
     */
    private DocumentFile parentDocumentFile;
    /**
     * Roots the user may reach; their aliases are the first path segment whenever there is more
     * than one root.
     */
    private List<AccessPath> storageRoots;
    /**
     * Last delay thread started by setLastModified, kept so a newer request can interrupt it.
     */
    private TouchThread touchThread = null;

    /**
     * Builds a real entry: fileName is the FTP-visible path, file is the physical location, and
     * documentFile may be null.
     */
    public AndroidFile(Context context, UserAccount user,
                       DocumentFile documentFile, File file, String fileName, List<AccessPath> storageRoots) {

        virtual = false;

        log = LogManager.getLogger(getClass().getSimpleName());
        // Level ERROR drops every log.debug call in this class.
        log.setLevel(Level.ERROR);

        this.context = context;
        this.user = user;
        this.externalDocumentFile = documentFile;
        this.file = file;
        this.path = fileName;
        this.storageRoots = storageRoots;
    }

    public AndroidFile(Context context, UserAccount user,
                       String fileName, List<AccessPath> storageRoots) {

        virtual = false;

        log = LogManager.getLogger(getClass().getSimpleName());
        log.setLevel(Level.ERROR);

        this.context = context;
        this.user = user;
        this.path = fileName;

        // The fields file, documentFile and parentDocumentFile stay null here, so the methods
        // below test virtual before they touch file.
        this.virtual = true;
        this.storageRoots = storageRoots;
    }

    /**
     * Get full name
     */
    @Override
    public String getAbsolutePath() {
        return path;
    }

    /**
     * Get short name
     */
    @Override
    public String getName() {
        // The root reports "/" as its short name; other entries take the last segment of the FTP
        // path.
        if (virtual) {
            return "/";
        } else {
            File f = new File(path);
            return f.getName();
        }
    }

    /**
     * Owner name.
     */
    @Override
    public String getOwnerName() {

        return user.getName();
    }

    /**
     * Get group name.
     */
    @Override
    public String getGroupName() {
        return user.getName();
    }

    /**
     * Check if file is hidden.
     */
    @Override
    public boolean isHidden() {
        if (virtual) {
            return false;
        } else {
            // When the user may see hidden files, every entry reports itself as not hidden, so
            // nothing is filtered out.
            if (user.canShowHiddenFiles()) {
                return false;
            } else {
                return file.isHidden();
            }
        }
    }

    /**
     * Check if file is a regular file
     */
    @Override
    public boolean isFile() {
        if (virtual) {
            return false;
        } else
            return file.isFile();
    }

    /**
     * Check if file is a directory
     */
    @Override
    public boolean isDirectory() {
        if (virtual) {
            return true;
        } else
            return file.isDirectory();
    }

    /**
     * Does file exist?
     */
    @Override
    public boolean doesExist() {
        if (virtual) {
            return true;
        } else
            return file.exists();
    }

    static private String getExtension(String filePath) {
        // Takes the text after the last dot, so "song.mp3" gives "mp3"; with no dot the index
        // becomes 0 and the whole name comes back.
        int index = filePath.lastIndexOf(".") + 1;
        return filePath.substring(index);
    }

    static private String getMimeType(String filePath) {
        String type = null;
        String extension = getExtension(filePath);
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // An unknown extension falls back to the wildcard type, so createFile still gets a MIME
        // value.
        if (type == null)
            type = "*/*";
        return type;
    }

    /**
     * Document of the parent directory, looked up once.
     */
    private DocumentFile getParentDocumentFile() {
        if (parentDocumentFile == null) {
            // Cuts the FTP path at its last slash, for example "/Music/a/b.mp3" gives "/Music/a",
            // and resolves that through the storage roots.
            String parentPath = path.substring(0, path.lastIndexOf("/"));
            parentDocumentFile = AccessPath.findDocumentFile(context, storageRoots, parentPath);
        }

        return parentDocumentFile;
    }

    /**
     * Create directory.
     */
    @Override
    public boolean mkdir() {
        // A non-writable root or the virtual root returns false; inside external storage java.io
        // creates the folder, and outside it the parent document creates it by name.
        if (isRemovable()) {
            if (!isOutsideExternalStorage()) {
                return file.mkdir();
            }
            DocumentFile parent = getParentDocumentFile();
            if (parent != null) {
                return parent.createDirectory(file.getName()) != null;
            }
        }
        return false;
    }

    /**
     * Create output stream for writing.
     *
     * @param offset The start offset of the file
     */
    @Override
    public OutputStream createOutputStream(long offset) throws IOException {

        if (virtual) {
            return null;
        }

        // Write permission is the root's isWritable flag, through isRemovable.
        if (!isWritable()) {
            return null;
        }

        // Outside external storage the write goes through a document: an existing one is found
        // first, and otherwise the parent document creates one with a MIME type from the file
        // extension.
        if (isOutsideExternalStorage()) {
            ensureDocumentFile();
            // Ext SD...
            if (externalDocumentFile == null) {
                DocumentFile parent = getParentDocumentFile();
                if (parent != null) {
                    try {
                        // should create the file if it's not already existed
                        externalDocumentFile = parent.createFile(getMimeType(file.getName()), file.getName());
                    } catch (Exception ex) {
                        log.debug(ex);
                    }
                }
            }

            if (externalDocumentFile != null) {
                FileOutputStream fos = null;
                log.debug("createOutputStream: " + offset);
                ContentResolver cr = context.getContentResolver();
                try {
                    // The stream is opened "rw" so existing bytes up to the offset stay;
                    // truncating then positioning at the offset lets a resumed upload append, for
                    // example offset 1000 keeps bytes 0 to 999 and offset 0 empties the file.
                    fos = (FileOutputStream) cr.openOutputStream(externalDocumentFile.getUri(), "rw");
                    if (fos != null) {
                        FileChannel ch = fos.getChannel();
                        ch.truncate(offset);
                        ch.position(offset);
                        return fos;
                    } else {
                        // ext data
                        ParcelFileDescriptor pfd = cr.openFileDescriptor(
                                externalDocumentFile.getUri(), "rw");
                        // When the resolver gives no stream, a raw descriptor is opened and
                        // Os.ftruncate and Os.lseek repeat the same truncate-and-seek.
                        if (pfd != null) {
                            FileDescriptor fd = pfd.getFileDescriptor();
                            Os.ftruncate(fd, offset);
                            Os.lseek(fd, offset, OsConstants.SEEK_SET);

                            return new FileOutputStream(fd);
                        }
                    }
                } catch (Exception e1) {
                    // Any failure in either path, including a stream that is not a
                    // FileOutputStream, ends in a null return.
                    log.debug(e1);
                }
                return null;
            } else {
                return null;
            }
        } else {
            // On local storage a RandomAccessFile does the truncate and seek, and a
            // FileOutputStream is wrapped around its descriptor.
            final RandomAccessFile raf = new RandomAccessFile(file, "rw");
            raf.setLength(offset);
            raf.seek(offset);
            return new FileOutputStream(raf.getFD()) {
                @Override
                public void close() throws IOException {
                    // The wrapper closes the RandomAccessFile too, so the caller only has to close
                    // the stream it got back.
                    super.close();
                    raf.close();
                }
            };
        }

    }

    /**
     * Create input stream for reading.
     *
     * @param offset The start offset of the file
     */
    @Override
    public InputStream createInputStream(long offset) throws IOException {
        if (!virtual && isReadable()) {
            // Reading always uses java.io, even outside external storage; it seeks to the offset
            // so a download can resume, and the wrapper closes the RandomAccessFile with the
            // stream.
            final RandomAccessFile raf = new RandomAccessFile(file, "r");
            raf.seek(offset);
            return new FileInputStream(raf.getFD()) {
                @Override
                public void close() throws IOException {
                    super.close();
                    raf.close();
                }
            };
        } else {
            return null;
        }
    }

    /**
     * Is readable?
     */
    @Override
    public boolean isReadable() {
        if (virtual) {
            return true;
        } else
            return file.canRead();
    }

    /**
     * Is writable?
     */
    @Override
    public boolean isWritable() {
        // Writing is allowed wherever the matching access path is marked writable.
        return isRemovable();
    }

    /**
     * Get file size.
     */
    @Override
    public long getSize() {
        if (virtual) {
            return 0;
        } else {
            // Directories and missing paths report size 0.
            if (file.isFile()) {
                return file.length();
            } else {
                return 0;
            }
        }
    }

    /**
     * Get last modified time.
     */
    @Override
    public long getLastModified() {
        if (virtual) {
            // The root has no timestamp of its own, so it reports the current time.
            return System.currentTimeMillis();
        } else {
            return file.lastModified();
        }
    }

    /**
     * Is removable?
     */
    @Override
    public boolean isRemovable() {
        if (virtual) {
            return false;
        } else {

            // With a single root every path belongs to it; otherwise the root is chosen by alias.
            if (storageRoots.size() == 1) {
                return storageRoots.get(0).isWritable();
            } else {
                for(AccessPath ap : storageRoots){
                    // For "/Photos/a.jpg" the split gives "", "Photos", "a.jpg", so "Photos" is
                    // matched against each alias; with no match the result is false.
                    String rootName = path.split("/")[1];
                    if(rootName.equals(ap.getAlias())){
                        return ap.isWritable();
                    }
                }
            }
            return false;
        }
    }

    /**
     * Copies src into targetFile and then deletes src; directories are walked recursively.
     */
    private boolean moveRecursive(Context context, File src, DocumentFile srcDocument, AndroidFile targetFile, DocumentFile targetParent) {
        // Returns true only after the source (file or whole tree) has been deleted; a failure
        // part-way leaves the entries already copied in the target and the rest in the source.
        boolean result = false;
        // Finds an existing target document before deciding whether to create one.
        targetFile.ensureDocumentFile();

        if (src.isFile()) {
            // across storage usually
            log.debug("Moving file: " + src.getName() + ">" + targetFile.file.getPath());

            try (InputStream is = new FileInputStream(src)) {
                OutputStream os = null;

                // With no target document yet but a parent document known, the file is created
                // under that parent using the target's name.
                if (targetFile.externalDocumentFile == null && targetParent != null) {
                    // create container first
                    targetFile.externalDocumentFile = targetParent.createFile(getMimeType(src.getName()), targetFile.file.getName());
                }

                if (targetFile.externalDocumentFile != null) {

                    ContentResolver contentResolver = context.getContentResolver();

                    try {
                        os = contentResolver.openOutputStream(targetFile.externalDocumentFile.getUri(), "rw");
                    } catch (Exception ex) {
                        log.error(ex);
                    }
                } else {
                    // Without any document the target is written through java.io.
                    os = new FileOutputStream(targetFile.file);
                }

                if (os != null) {
                    // Copies in 8096-byte chunks until read returns 0 or -1.
                    byte[] bytes = new byte[8096];
                    int len;

                    try {
                        while ((len = is.read(bytes)) > 0) {
                            os.write(bytes, 0, len);
                        }
                    } finally {
                        os.close();
                    }

                    is.close();

                    // The source is removed through its document when one was given, otherwise
                    // through java.io; if no output stream could be opened, the source is kept and
                    // the result stays false.
                    if (srcDocument != null) {
                        result = srcDocument.delete();
                    } else {
                        result = src.delete();
                    }
                }
            } catch (Exception ex) {
                log.error(ex);
            }
        } else {
            log.debug("Moving dir: " + src.getName() + ">" + targetFile.file.getPath());
            // For a directory the target folder is created first, as a document under targetParent
            // if possible, else with mkdirs.
            if (!targetFile.file.exists()) {

                boolean exist = false;

                if (targetParent != null) {
                    targetFile.externalDocumentFile = targetParent.createDirectory(src.getName());

                    if (targetFile.externalDocumentFile != null) {
                        exist = true;
                    }
                }

                if (!exist) {
                    boolean created = targetFile.file.mkdirs();
                    log.debug("dst directory created: " + created);
                }

                // The new folder must also be visible as a java.io File, or the move stops with
                // false.
                if (!targetFile.file.exists()) {
                    log.debug("Cannot create dir");
                    return false;
                }
            }

            log.debug("Listing files");

            // A null listing, such as an unreadable folder, returns false before anything is
            // deleted.
            File[] contents = src.listFiles();
            if (contents != null) {
                for (int i = 0; i < contents.length; ++i) {
                    File f = contents[i];

                    DocumentFile c = null;
                    if (srcDocument != null) {
                        c = srcDocument.findFile(f.getName());
                    }
                    File dst = new File(targetFile.file, f.getName());
                    // When the target folder is a document, each child document is created here
                    // and passed on, with the target folder as the child's parent document.
                    if (targetFile.externalDocumentFile != null) {
                        DocumentFile doc;
                        if (f.isDirectory()) {
                            doc = targetFile.externalDocumentFile.createDirectory(f.getName());
                        } else {
                            String mime = getMimeType(f.getName());
                            doc = targetFile.externalDocumentFile.createFile(mime, f.getName());
                        }
                        // Each child is wrapped in a new AndroidFile with no FTP path; the first
                        // child that fails stops the loop and returns false.
                        if (!moveRecursive(context, f, c, new AndroidFile(context, user, doc, dst, null, storageRoots), targetFile.externalDocumentFile)) {
                            return false;
                        }
                    } else if (f.isDirectory()) {
                        // On plain storage a child folder is created with mkdir before recursing
                        // into it.
                        if (!dst.mkdir() || !moveRecursive(context, f, c, new AndroidFile(context, user, null, dst, null, storageRoots), null)) {
                            return false;
                        }
                    } else if (!moveRecursive(context, f, c, new AndroidFile(context, user, null, dst, null, storageRoots), null)) {
                        return false;
                    }
                }
            } else {
                return result;
            }

            // The source folder is removed only after all of its children have moved out.
            if (srcDocument != null) {
                result = srcDocument.delete();
            } else {
                result = src.delete();
            }
        }

        log.debug("Moving file end: " + result);
        return result;
    }

    /**
     * Set last modified time.
     */
    @Override
    public boolean setLastModified(long time) {
        if (file != null && time >= 0) {
            // On Android O and later NIO sets the time directly; on success nothing else runs.
            if (AndroidVersions.isAtLeast(Build.VERSION_CODES.O)) {
                Path pathObj = Paths.get(file.getAbsolutePath());
                try {
                    Files.setAttribute(pathObj, "lastModifiedTime", FileTime.fromMillis(time));
                    return true;
                } catch (Exception ignore) {
                }
            }

            // old way and new way can't modify last modified time?
            // Try another way
            if (touchThread != null) {
                // Interrupting the earlier thread means only the newest request in a quick burst
                // is applied once its delay ends.
                touchThread.interrupt();
            }
            // run a touch thread to throttle the too frequent command calls (we may be receiving a
            // string of such calls from the client anyway.)
            touchThread = new TouchThread(file, time);

            touchThread.start();
        }
        // Returns true even when the time is only queued on the thread, or when nothing is done
        // because file is null or time is negative.
        return true;
    }

    /**
     * Delete file.
     */
    @Override
    public boolean delete() {
        if (isWritable()) {
            if (isOutsideExternalStorage()) {
                ensureDocumentFile();
                // Outside external storage deletion needs the document; if none can be found the
                // result is false.
                return externalDocumentFile != null && externalDocumentFile.delete();
            } else {
                return file.delete();
            }
        } else
            return false;
    }

    private void ensureDocumentFile() {
        if (isOutsideExternalStorage() && externalDocumentFile == null) {
            // Looks up the document for the full FTP path once; it stays null for paths inside
            // external storage.
            externalDocumentFile = AccessPath.findDocumentFile(context, storageRoots, path);
        }
    }

    /**
     * True for non-virtual files outside the external storage directory; these
     * are the ones handled through documents.
     */
    public boolean isOutsideExternalStorage() {
        if (!virtual) {
            boolean result = false;
            try {
                // A plain prefix test on the absolute path, for example "/storage/sdcard1/x"
                // against "/storage/emulated/0" gives true; an exception gives false.
                result = !file.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
            } catch (Exception ignored) {
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Move this file to the given target.
     *
     * @param targetDir target file
     * @return true if moved
     */
    @Override
    public boolean move(FtpFile targetDir) {

        if (virtual) {
            return false;
        }
        log.debug("move: " + targetDir.getAbsolutePath());
        boolean result = false;
        // Moving needs a writable target root, a readable source, an AndroidFile target and a
        // target path that does not exist yet.
        if (targetDir.isRemovable()) {
            if (isReadable()) {
                File dst = null;

                if (targetDir instanceof AndroidFile) {
                    try {
                        dst = ((AndroidFile) targetDir).getPhysicalFile();
                    } catch (Exception ex) {
                        log.error(ex);
                    }
                }

                if (dst != null && !dst.exists()) {
                    final boolean srcOutsideExternal = isOutsideExternalStorage();
                    final boolean dstOutsideExternal = ((AndroidFile) targetDir).isOutsideExternalStorage();

                    // internal storage which has no permission problem here
                    if (!srcOutsideExternal && !dstOutsideExternal) {
                        // When both sides are on external storage a single java.io rename is
                        // enough.
                        result = file.renameTo(dst);
                    } else {
                        DocumentFile dstDocument = ((AndroidFile) targetDir).getParentDocumentFile();
                        // On Android N and later a provider-side move is tried first; it needs the
                        // source URI, the source parent URI and the target parent URI.
                        if (AndroidVersions.isAtLeast(Build.VERSION_CODES.N) && dstDocument != null) {
                            Uri parent = dstDocument.getUri();
                            Uri src = null;
                            Uri srcParentUri = null;
                            ensureDocumentFile();
                            // If the source is inside external storage, its document is looked up
                            // by name in its parent document.
                            if (!srcOutsideExternal) {
                                // ext source
                                DocumentFile srcParent = getParentDocumentFile();
                                if (srcParent != null) {
                                    DocumentFile srcDocRef = srcParent.findFile(getName());
                                    if (srcDocRef != null) {
                                        src = srcDocRef.getUri();
                                        srcParentUri = srcParent.getUri();
                                    }
                                }
                            } else if (!dstOutsideExternal) {
                                // If the source is outside and the target inside, the source
                                // document and its parent give the URIs.
                                src = externalDocumentFile.getUri();
                                srcParentUri = externalDocumentFile.getParentFile().getUri();
                            } else {
                                log.debug("Both ext");
                                DocumentFile srcParent = externalDocumentFile.getParentFile();
                                // When both sides are outside and share a parent folder, the move
                                // is only a rename to the target's name.
                                if (srcParent.getUri().getPath().equals(dstDocument.getUri().getPath())) {
                                    // rename is helpful here
                                    result = externalDocumentFile.renameTo(targetDir.getName());
                                } else {
                                    src = externalDocumentFile.getUri();
                                    srcParentUri = srcParent.getUri();
                                }
                            }
                            // DocumentsContract.moveDocument returns the new URI; a non-null value
                            // counts as success.
                            if (!result) {
                                if (src != null && srcParentUri != null && parent != null) {
                                    try {
                                        Uri movedDocUri = DocumentsContract.moveDocument(context
                                                        .getContentResolver(),
                                                src, srcParentUri, parent);
                                        result = movedDocUri != null;
                                    } catch (FileNotFoundException ex) {
                                        log.error(ex);
                                    }
                                }
                            }
                        }
                        // If no rename or provider move worked, the fallback copies and then
                        // deletes through moveRecursive.
                        if (!result) {
                            ensureDocumentFile();
                            AndroidFile dstFile = (AndroidFile) targetDir;
                            dstFile.ensureDocumentFile();
                            // The target document is looked up by name under the target parent
                            // when the storage roots did not resolve it.
                            if (dstFile.externalDocumentFile == null && dstDocument != null) {
                                dstFile.externalDocumentFile = dstDocument.findFile(targetDir.getName());
                            }
                            result = moveRecursive(context, file, externalDocumentFile, dstFile, dstDocument);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * List files.
     */
    @Override
    public List<FtpFile> listFiles() {
        if (virtual) {

            List<FtpFile> vec = new ArrayList<FtpFile>();

            // The root lists one directory per access path, with FTP path "/" plus the alias.
            for (AccessPath ap : storageRoots) {
                DocumentFile document = null;
                Uri treeUri = AccessPathPrefs.getTreeUri(context, ap.getPrefUriName());

                if (treeUri != null) {
                    // A saved tree URI gives the entry its document; without one the document
                    // stays null.
                    document = DocumentFile.fromSingleUri(context, treeUri);
                }

                AndroidFile subVirtualAndroidFile = new AndroidFile(context, user, document, new File(ap.getPath()), path.concat(ap.getAlias()), storageRoots);
                vec.add(subVirtualAndroidFile);
            }

            Collections.sort(vec, (FtpFile o1, FtpFile o2) -> compareFiles(o1, o2));
            return vec;
        } else {
            // Children come from java.io with the filter from getFileFilter; a null listing yields
            // an empty list.
            File[] files = this.file.listFiles(getFileFilter(user));

            if (files == null) {
                return new ArrayList<FtpFile>();
            }

            List<FtpFile> virtualFileList = new ArrayList<FtpFile>();
            int sz = files.length;

            for (int i = 0; i < sz; i++) {
                if (files[i] != null) {
                    // Entries named ".android_secure" are never listed.
                    if (".android_secure".equals(files[i].getName())) {
                        continue;
                    }
                    // Each child's FTP path is this path, a slash and the child's name.
                    AndroidFile vf = new AndroidFile(context, user, null, files[i], path.concat("/").concat(files[i].getName()), storageRoots);
                    virtualFileList.add(vf);
                }
            }

            Collections.sort(virtualFileList, (FtpFile o1, FtpFile o2) -> compareFiles(o1, o2));

            return virtualFileList;
        }
    }

    /**
     * Directories before files; two of a kind are ordered by name, ignoring case.
     */
    private static int compareFiles(FtpFile file1, FtpFile file2) {
        int result = 0;
        try {
            // If exactly one entry is a directory, it sorts first: a file compared with a
            // directory gives 1, and a directory compared with a file gives -1.
            if (file1.isDirectory() || file2.isDirectory()) {
                if (!file1.isDirectory()) {
                    return file2.isFile() ? -1 : 1;
                }

                if (!file2.isDirectory()) {
                    return file1.isFile() ? 1 : -1;
                }
            }

            if (file1.getName() != null && file2.getName() != null) {
                result = file1.getName().compareToIgnoreCase(file2.getName());
            }
        } catch (Exception ignored) {
        }

        // Two entries of the same kind compare by name without case; an exception or a null name
        // makes them equal.
        return result;
    }

    @Override
    public int getLinkCount() {
        // 3 for directories and 1 for files; this value is returned to callers through getLinkCount().
        return (isDirectory())? 3 : 1;
    }

    @Override
    public File getPhysicalFile() {
        // move relies on this to reach the target's File; it is null for the root.
        return (virtual)? null : file;
    }

    // Sets the modification time after a short delay; a newer request interrupts it
    private class TouchThread extends Thread {

        /**
         * Own flag because sleep's InterruptedException is swallowed in run, which clears the
         * thread's interrupt status.
         */
        boolean interrupted = false;
        File file;
        long modifiedTime;
        Logger log;

        TouchThread(File file, long time) {
            log = LogManager.getLogger(TouchThread.class.getSimpleName());
            this.file = file;
            modifiedTime = time;
        }

        @Override
        public void interrupt() {
            super.interrupt();
            // Setting the flag after the base call makes run skip the work whether the interrupt
            // arrives during the sleep or before the check.
            interrupted = true;
        }

        @Override
        public void run() {
            super.run();
            try {
                // The 500 ms delay leaves room for a newer request to cancel this one.
                sleep(500);
            } catch (Exception ignored) {
            }

            if (!interrupted) {

                // old way
                boolean changed = file.setLastModified(modifiedTime);
                // The File API is tried first; shell touch commands run afterwards in every case.
                log.debug(changed);

                // Yet another way
                Calendar modified = Calendar.getInstance();
                modified.setTimeInMillis(modifiedTime);

                // Each pair is tried in list order: the date is formatted with the pair's pattern,
                // put into its command, split on spaces, and the file path is appended as the last
                // argument.
                for (Pair<String, String> pair : TOUCH_COMMANDS) {
                    String output;
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat(pair.second, Locale.US);
                        String dateString = sdf.format(modified.getTime());
                        String cmdString = String.format(Locale.US, pair.first, dateString);
                        List<String> cmds = new ArrayList<>(Arrays.asList(cmdString.split(" ")));
                        // the target path goes last
                        cmds.add(file.getAbsolutePath());
                        output = ShellUtils.run(cmds).first;
                        // A null or empty first value from ShellUtils.run ends the loop; non-empty
                        // output or an exception moves on to the next form.
                        if (output == null) {
                            return;
                        }
                        if (output.isEmpty()) {
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Pairs of touch command template and date pattern, tried in order by TouchThread.
     */
    public static final List<Pair<String, String>> TOUCH_COMMANDS = new ArrayList<>();

    static {
        TOUCH_COMMANDS.add(new Pair<>("touch -d '%s'", "yyyy-MM-dd'T'HH:mm:ss"));
        TOUCH_COMMANDS.add(new Pair<>("touch -a -m -t %s", "yyyyMMddHHmm.ss"));
        TOUCH_COMMANDS.add(new Pair<>("touch -a -m -t %s", "yyyyMMdd.HHmmss"));
        TOUCH_COMMANDS.add(new Pair<>("touch -a -m -t %s", "yyyyMMddHHmm"));
        TOUCH_COMMANDS.add(new Pair<>("touch -a -m -t %s", "yyyyMMdd.HHmm"));
    }
}
