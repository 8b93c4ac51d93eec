/*
 * Implements a file connection over native file calls. openPrim decodes a "//host/path" URL and
 * splits it into host, root, parent path and name. Most public methods then check that the
 * connection is open and that the access mode allows the operation before passing the stored
 * fullpath to the native sys* methods. Directories are recognized by a trailing '/', and at most
 * one input and one output stream are tracked at a time; the package-level
 * read0/write0/seek0/length0/truncate0 wrappers expose descriptor-level operations. rename and
 * setFileConnection retarget the same object by closing its streams and reparsing the new path,
 * and a nested enumerator lists entries with '*' and '?' filtering.
 */
package com.siemens.icm.io.j2me.file;

import com.siemens.icm.io.file.ConnectionClosedException;
import com.siemens.icm.io.file.FileConnection;
import com.siemens.icm.io.file.IllegalModeException;
import com.siemens.imp.misc.NativeMem;
import com.sun.cldc.io.ConnectionBaseInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public class Protocol implements FileConnection, ConnectionBaseInterface {

    /**
     * True until openPrim succeeds and again after close(); checkOpen turns it into
     * ConnectionClosedException, while the stream openers throw a plain IOException instead.
     */
    private boolean bClosed;

    /**
     * Decoded path with the leading "//" and host removed, e.g. "C:/data/x.txt"; a trailing '/'
     * marks a directory. Every change must go through setPath so that root, name and parentPath
     * are reparsed.
     */
    String fullpath;

    /**
     * Last path component without its trailing slash, e.g. "data" for "C:/data/"; empty when the
     * path is only a root, which getName, rename and setFileConnection treat as the root case.
     */
    private String name;

    /**
     * Path up to and including the last separator, e.g. "C:/data/" for "C:/data/x.txt"; for a bare
     * root it is the root plus "/", or just "/".
     */
    private String parentPath;

    /**
     * Text between "//" and the first '/' of the URL; existsInternal rejects any non-empty value,
     * so only local URLs reach the existence check.
     */
    private String host;

    /**
     * First path component such as "C:", or "/" when the path begins empty; totalSize and
     * availableSize hand only its first character to the native layer.
     */
    private String root;

    /**
     * Non-null only while the single allowed input stream is open; cleared by
     * notifyInputStreamClosed and by close().
     */
    private PrivateInputStream inputStream = null;

    /**
     * Non-null only while the single allowed output stream is open; cleared by
     * notifyOutputStreamClosed and by close().
     */
    private PrivateOutputStream outputStream = null;

    protected boolean isDrmCheckEnabled = true;
    private static final char separatorChar = '\\';
    private static final String sReadOnlyConn = "Read-only connection";
    private static final String sWriteOnlyConn = "Write-only connection";
    private static final String sFileExists = "File exists";
    private static final String sDoesNotExist = "File does not exist";
    private static final String sConnClosed = "Connection closed";
    private static final String sNotYetImpl = "Not yet implemented";
    private static final String sDirExists = "Directory exists";
    private static final String sDirDoesNotExist = "Directory does not exist";
    private static final String sOpenFailed = "Open failed";
    private static final String sOpenDirAttempt = "Attempt to open directory";
    private static final String sNotDirectory = "Attempt to enumerate non-directory";
    private static final String sFileNotOpen = "File not open";
    private static final String sInvokeOnFile = "Try to invoked on a file";
    private static final String sInvokeOnDir = "Try to invoked on a directory";
    private static final String sNoOffset = "Not a correct Offset";
    private static final String sNoPath = "No path specification";
    private static final String sNotCorrectDir = "not a correct directory name";
    private static final String sFileNotNull = "File name must not be null";
    private static final String sInpStreamOpen = "Input stream is already open";
    private static final String sOutStreamOpen = "Output stream is already open";
    private static final String DRM_ERR = "DRM protected content not supported";

    private long fileSize = 0;

    private boolean isHidden = false;

    /**
     * Last value returned by lastModified(), in milliseconds.
     */
    private long lastModified = 0;

    /**
     * Cached result of the latest existsInternal call; delete sets it to false after a successful
     * removal.
     */
    private boolean exists = false;

    protected static final int INVALID_FD = -1;

    /**
     * Results of checkFileName: whether a path starts with the native storage location.
     */
    private static final int OUTSIDE_STORAGE_PATH = 0;
    private static final int INSIDE_STORAGE_PATH = 1;

    /**
     * One shared helper handed to every native directory listing.
     */
    private static NativeMem memHelper = new NativeMem();
    /**
     * Descriptor from the latest open or open_ReadOnly; it is reset to INVALID_FD only when the
     * native close reports a non-negative status.
     */
    private int theFileDescriptor = INVALID_FD;

    /**
     * Snapshot of one directory's entries taken at construction; later changes on disk are not
     * reflected.
     */
    class DirectoryEnumerator implements Enumeration {
        /**
         * Entry names with a trailing '/' on directories; null when the native listing failed.
         */
        String list[];

        /**
         * Index of the next entry nextElement will return.
         */
        int idx;

        /**
         * Lists dirname natively, tags subdirectories, then keeps only entries matching the
         * decoded wildcard filter if one is given. A native IOException yields an empty
         * enumeration instead of propagating.
         */
        DirectoryEnumerator(String dirname, String regexpr, boolean includeHidden) throws IOException {

            try {
                list = listInternal(dirname, includeHidden);
                if (list != null) {
                    idx = 0;
                    StringBuffer pathB = new StringBuffer();
                    // The directory test needs a full path, so dirname must end with '/' before an
                    // entry is appended: "C:/data" plus "x" becomes "C:/data/x".
                    dirname = (!dirname.endsWith("/") ? dirname.concat("/") : dirname);
                    for (int i = 0; i < list.length; i++) {
                        pathB.replace(0, pathB.length(), dirname);
                        // Each entry costs one extra native directory probe; a directory "sub" is
                        // stored as "sub/", so filters and callers must include that slash to
                        // match it.
                        if (sysIsDirectory(pathB.append(list[i]).toString()))
                            list[i] = list[i].concat("/");
                    }
                }
            } catch (IOException e) {
                // idx -1 together with a null list makes hasMoreElements return false at once.
                list = null;
                idx = -1;
            }

            if (list != null && regexpr != null) {
                // The filter arrives percent-encoded, so "a%20b*" is matched as "a b*".
                regexpr = Protocol.decode(regexpr);
                int counter = 0;
                // First pass nulls out misses and counts hits; second pass copies the survivors,
                // in original order, into an array of exactly that size.
                for (int i = 0; i < list.length; i++) {
                    if (!matches(list[i], regexpr)) {
                        list[i] = null;
                    } else
                        counter++;

                }
                String matchingEntries[] = new String[counter];
                int matchIdx = 0;
                for (int i = 0; i < list.length; i++) {
                    if (list[i] != null) {
                        matchingEntries[matchIdx] = list[i];
                        matchIdx++;
                    }
                }
                list = matchingEntries;
            }
        }

        /**
         * Glob match where '*' spans any run of characters and '?' exactly one; pos walks the
         * entry and rPos the pattern. Trace "abc.txt" with "*.txt": the leading star sets rPos 1
         * and afterStar, the rest has no wildcard, so ".txt" is found at 3 and 7-3 equals 5-1,
         * giving true.
         */
        private boolean matches(String entry, String regExpr) {
            boolean equals = true;
            int pos = 0;
            int rPos = 0;
            int len = regExpr.length();
            int eLen = entry.length();
            int newpos = -1;

            // the search flags are used if a star or a question mark exist
            boolean searchStar = false, searchQuestion = false, afterStar = false, directCompare = false;

            int diff;
            // Each pass consumes either a literal run up to the next wildcard or the wildcard
            // itself, until the pattern or entry is used up or a mismatch clears equals.
            do {
                searchStar = regExpr.indexOf('*', rPos) != -1;
                searchQuestion = regExpr.indexOf('?', rPos) != -1;
                // no star and no question mark, then the rest of the
                // regular expression is written into the substring
                // method
                if (!searchStar && !searchQuestion) {
                    // With no wildcards left, the remaining pattern must end the entry exactly;
                    // without a preceding star it must also start at pos, so "xabc" against "abc"
                    // fails because 4 differs from 3.
                    directCompare = true;
                    do {
                        // After a star the literal may sit anywhere later, so the search advances
                        // pos until a match is found whose distance to the entry end equals the
                        // pattern remainder.
                        newpos = entry.indexOf(regExpr.substring(rPos, len), pos);
                        if (newpos == -1) {
                            equals = false;
                        } else if (!afterStar && ((eLen - pos) != (len - rPos))) {
                            newpos = -1;
                            equals = false;
                        } else if (afterStar && ((eLen - newpos) != (len - rPos))) {
                            pos++;
                        } else if ((eLen - newpos) == (len - rPos)) {
                            break;
                        }

                    } while (newpos != -1);
                    break;
                }

                int starPosition = regExpr.indexOf('*', rPos);
                int questionPosition = regExpr.indexOf('?', rPos);
                // Literal text followed by a star: the text must appear at pos; after an earlier
                // star a mismatch only slides pos one step instead of failing.
                if (starPosition > rPos && (questionPosition == -1 || starPosition < questionPosition)) {
                    // a star exist and the parameter is before the question
                    // mark

                    diff = starPosition - rPos;
                    if ((diff + pos) > eLen)
                        return false;
                    if (entry.substring(pos, diff + pos).equals(regExpr.substring(rPos, starPosition))) {

                        pos += diff;
                        rPos = starPosition + 1;

                        afterStar = true;
                    } else if (!afterStar)
                        return false;
                    else
                        pos++;

                } else if (questionPosition > rPos && starPosition != rPos) {
                    // the question mark is before the star
                    diff = questionPosition - rPos;
                    // A literal before '?' needs at least one entry character after it for the '?'
                    // to consume, hence >= rather than >.
                    if ((diff + pos) >= eLen)
                        return false;
                    // After a star, the tail after the '?' is verified recursively so the literal
                    // is not accepted at a position where the rest cannot match. Trace "a1" with
                    // "a?": "a" matches, pos and rPos both become 2, loop ends, result true.
                    if (entry.substring(pos, diff + pos).equals(regExpr.substring(rPos, questionPosition))
                            && (!afterStar || matches(entry.substring(diff + pos + 1), regExpr.substring(questionPosition + 1)))) {
                        pos += diff + 1;
                        rPos = questionPosition + 1;
                        afterStar = false;
                    } else if (!afterStar) {
                        equals = false;
                        break;
                    } else
                        pos++;
                } else if (starPosition == rPos) {
                    // star directly at the current pattern position
                    if (starPosition == len - 1) {
                        // A star that ends the pattern accepts whatever is left, e.g. "ab*"
                        // against "abcdef".
                        return true;
                    }
                    // A star in mid-pattern only sets afterStar; the next literal decides where
                    // matching resumes.
                    rPos = starPosition + 1;
                    afterStar = true;
                } else if (questionPosition == rPos) {
                    // A '?' at the current position consumes one character; a one-character entry
                    // matches only if this '?' is the last pattern character.
                    afterStar = false;
                    if (questionPosition == len - 1 && eLen == 1)
                        return true;
                    else if (eLen == 1) {
                        equals = false;
                        break;
                    }
                    pos += 1;
                    rPos += 1;
                }
            } while (rPos < len && pos < eLen && equals);

            // When no direct comparison ran, any leftover on either side fails the match unless
            // the last token was a star.
            if (!directCompare && len != eLen && equals && !afterStar && (rPos < len || pos < eLen)) {
                equals = false;
            }
            // Leftover pattern other than a lone "*" means the entry ran out first, e.g. "ab"
            // against "ab?c" gives false.
            if (!directCompare && rPos < len && !regExpr.substring(rPos).equals("*")) {
                equals = false;
            }
            return equals;
        }

        /**
         * Empty or failed listings report no elements.
         */
        public boolean hasMoreElements() {
            if (list == null || list.length <= 0)
                return false;
            return idx < list.length;
        }

        /**
         * Returns entries in listing order and throws NoSuchElementException once exhausted.
         */
        public Object nextElement() {
            if (list == null || idx >= list.length)
                throw new NoSuchElementException();
            return list[idx++];
        }
    }

    /**
     * A new instance stays closed until openPrim assigns the path and access mode.
     */
    public Protocol() {

        bClosed = true;

        inputStream = null;
        outputStream = null;

    }

    /**
     * Opening goes through openPrim; this entry point always fails.
     */
    public void open(String host, int access, boolean timeout) throws IOException {
        throw new RuntimeException("'open' Should not be called, use openPrim");
    }

    public boolean isOpen() {
        return !bClosed;
    }

    /**
     * Connector.READ, WRITE or another mode given to openPrim; checkRead rejects only WRITE and
     * checkWrite rejects only READ.
     */
    private int iAccessMode;

    /**
     * Order matters: validatePath sets host and fullpath, and parseDirectory reads fullpath to
     * derive root, name and parentPath. The target is not required to exist; that is checked by
     * each operation.
     */
    public Connection openPrim(String name, int access, boolean timeout) throws IOException {

        iAccessMode = access;

        fullpath = validatePath(name);
        checkDRM(fullpath);
        bClosed = false;
        this.parseDirectory();
        return this;
    }

    /**
     * Checks run in order: open, not a directory, exists, no stream already open, read mode. Only
     * then is the stream created and remembered, so a second call fails until the first stream
     * reports its close.
     */
    public InputStream openInputStream() throws IOException {
        if (bClosed)
            throw new IOException(sConnClosed);
        if (isDirectoryInternal())
            throw new IOException(sOpenDirAttempt);

        if (!existsInternal()) {
            throw new IOException(sDoesNotExist);
        }
        if (inputStream != null)
            throw new IOException(sInpStreamOpen);

        checkRead();
        checkPermission();

        inputStream = new PrivateInputStream(this);

        return inputStream;

    }

    public DataInputStream openDataInputStream() throws IOException {
        // The wrapper shares the single-stream limit of openInputStream.
        return new DataInputStream(openInputStream());
    }

    /**
     * Unlike create, this does not make a missing file; the target must already exist and be a
     * regular file.
     */
    public OutputStream openOutputStream() throws IOException {
        if (bClosed)
            throw new IOException(sConnClosed);

        if (!existsInternal()) {
            throw new IOException(sDoesNotExist);
        } else if (isDirectoryInternal())
            throw new IOException(sOpenDirAttempt);
        if (outputStream != null)
            throw new IOException(sOutStreamOpen);

        checkWrite();
        checkPermission();

        outputStream = new PrivateOutputStream(this);

        return outputStream;

    }

    public OutputStream openOutputStream(long offset) throws IOException {
        if (offset < 0) {
            throw new IllegalArgumentException(sNoOffset);
        }

        OutputStream outpStream = openOutputStream();
        // openOutputStream has just stored the new stream in the field, so seeking through the
        // field positions the same object that is returned.
        outputStream.seek(offset);

        return outpStream;
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    /**
     * Lets a new input stream be opened after the current one closes.
     */
    protected synchronized void notifyInputStreamClosed() {
        inputStream = null;
    }

    /**
     * Lets a new output stream be opened after the current one closes.
     */
    protected synchronized void notifyOutputStreamClosed() {
        outputStream = null;
    }

    /**
     * Marks the connection closed and drops both stream references; the streams themselves are not
     * closed here.
     */
    public void close() throws IOException {
        bClosed = true;

        inputStream = null;
        outputStream = null;
    }

    /**
     * Used before delete, rename and setFileConnection so no stream stays tied to the old path;
     * the output stream is closed first.
     */
    private void closeAllStreams() throws IOException {
        if (outputStream != null) {
            outputStream.close();
        }
        if (inputStream != null) {
            inputStream.close();
        }
    }

    /**
     * Queries capacity of the volume named by the first character of root, e.g. 'C' for
     * "C:/data/".
     */
    public long totalSize() {
        checkOpen();
        checkReadPermission(root);
        checkRead();
        return sysGetTotalSize(root.charAt(0));

    }

    public long availableSize() {
        checkOpen();
        checkReadPermission(root);

        checkRead();

        return sysGetAvailableSize(root.charAt(0));

    }

    /**
     * Both sizes must be known, otherwise -1 results; with total 1000 and available 400 the result
     * is 600. The called methods repeat the open and mode checks.
     */
    public long usedSize() {
        checkOpen();
        checkReadPermission(root);
        checkRead();

        long totalSize = -1;
        long availableSize = -1;
        long usedSize = -1;
        totalSize = totalSize();
        availableSize = availableSize();

        if (totalSize != -1 && availableSize != -1) {
            usedSize = totalSize - availableSize;
        }
        return usedSize;
    }

    /**
     * Returns -1 when the target does not exist or existence cannot be determined; a regular file
     * is rejected.
     */
    public long directorySize(boolean includeSubdirs) throws IOException {
        boolean bExists = false;
        int size = -1;

        checkOpen();
        try {
            bExists = existsInternal();
        } catch (IOException ex) {
        }
        if (bExists) {
            if (!isDirectoryInternal()) {
                throw new IOException(sInvokeOnFile);
            }
            checkPermission();
            checkRead();

            size = sysGetDirectorySize(this.fullpath, includeSubdirs);
        }
        return size;
    }

    /**
     * Returns -1 when the target does not exist. While a stream is open its own size is used,
     * otherwise the native size of fullpath.
     */
    public long fileSize() throws IOException {
        boolean bExists = false;
        long size = -1;

        checkOpen();
        try {
            bExists = existsInternal();
        } catch (IOException ex) {
        }
        if (bExists) {
            if (isDirectoryInternal()) {
                throw new IOException(sInvokeOnDir);
            }
            checkPermission();
            checkRead();

            if (inputStream != null)
                size = inputStream.fileSize();
            else if (outputStream != null)
                size = outputStream.fileSize();
            else
                size = sysGetFileSize(fullpath);
        }
        return size;
    }

    /**
     * After the mode check, readability reduces to existence; a native failure reads as false.
     */
    public boolean canRead() {
        checkOpen();
        checkRead();

        try {
            return existsInternal();
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Native failures read as false rather than propagating.
     */
    public boolean canWrite() {

        checkOpen();
        checkPermission();
        checkRead();

        try {
            return sysCanWrite(fullpath);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Native failures read as false rather than propagating.
     */
    public boolean isHidden() {
        checkOpen();
        checkPermission();
        checkRead();

        try {
            return sysIsHidden(fullpath);
        } catch (IOException ex) {
            return false;
        }
    }

    public void setReadable(boolean readable) throws IOException {
        checkOpen();
        checkWrite();

        if (!existsInternal()) {
            throw new IOException("File does not exist: " + getURL());
        }
    }

    /**
     * The file must exist; the flag is then applied natively to fullpath.
     */
    public void setWritable(boolean writable) throws IOException {
        checkOpen();
        checkPermission();
        checkWrite();

        if (!existsInternal()) {
            throw new IOException("File does not exist: " + getURL());
        }

        sysSetWriteable(fullpath, writable);
    }

    /**
     * The file must exist; the flag is then applied natively to fullpath.
     */
    public void setHidden(boolean hidden) throws IOException {
        checkOpen();
        checkPermission();
        checkWrite();

        if (!existsInternal()) {
            throw new IOException("File does not exist: " + getURL());
        }

        sysSetHidden(fullpath, hidden);
    }

    /**
     * Lists visible entries only, unfiltered; subdirectories end in '/'.
     */
    public Enumeration list() throws IOException {
        checkOpen();
        if (!existsInternal()) {
            throw new IOException(sDirDoesNotExist);
        }

        if (!isDirectoryInternal()) {
            throw new IOException(sNotDirectory);
        }

        checkPermission();
        checkRead();

        return new DirectoryEnumerator(fullpath, null, false);
    }

    public Enumeration list(String filter, boolean includeHidden) throws IOException {
        checkOpen();

        if (!existsInternal()) {
            throw new IOException(sDirDoesNotExist);
        }

        if (!isDirectoryInternal()) {
            throw new IOException(sNotDirectory);
        }

        checkPermission();
        checkRead();

        if (filter == null) {
            throw new NullPointerException();
        }

        // Wildcards are swapped for a legal letter so only the remaining characters are validated:
        // "*.txt" passes as "a.txt", while "a/b*" fails on the '/'.
        if (!isValidFileName(filter.replace('*', 'a').replace('?', 'a'))) {
            throw new IllegalArgumentException("Invalid filter specification: " + filter);
        }
        return new DirectoryEnumerator(fullpath, filter, includeHidden);
    }

    /**
     * Creates an empty file by opening it natively and closing the descriptor at once; a negative
     * descriptor means failure.
     */
    public void create() throws IOException {
        checkOpen();
        checkPermission();

        checkWrite();
        // The directory test runs before the existence test, so an existing directory reports
        // "Directory exists".
        if (isDirectoryInternal())
            throw new IOException(sDirExists);

        if (existsInternal()) {
            throw new IOException(sFileExists);
        }

        if (fullpath.endsWith("/")) {
            throw new IOException(sInvokeOnDir);
        }

        if (open(fullpath) < 0)
            throw new IOException(sOpenFailed);
        close(theFileDescriptor);

    }

    /**
     * The path must end in '/' to name a directory, and nothing may exist there yet.
     */
    public void mkdir() throws IOException {
        checkOpen();
        checkPermission();

        if (!fullpath.endsWith("/"))
            throw new IOException(sInvokeOnFile);
        checkWrite();

        if (isDirectoryInternal()) {
            throw new IOException(sDirExists);
        }

        if (existsInternal()) {
            throw new IOException(sFileExists);
        }

        if (bClosed) {
            throw new IOException(sConnClosed);
        }

        sysMkdir(fullpath);
    }

    /**
     * Native failures are reported as false.
     */
    public boolean exists() {

        checkOpen();
        checkPermission();
        checkRead();

        try {
            return existsInternal();
        } catch (IOException ex) {
            return false;
        }

    }

    public boolean isDirectory() {

        checkOpen();
        checkRead();
        return isDirectoryInternal();
    }

    /**
     * Any native failure, including a missing path, counts as not a directory.
     */
    private boolean isDirectoryInternal() {
        try {

            return sysIsDirectory(fullpath);
        } catch (IOException ex) {
            return false;
        }
    }

    /*
     * also works when fullpath hasn't been created yet, like creating a dir: then only the trailing "/" decides
     */

    private boolean isDirectoryInternal1() {
        try {
            if (existsInternal()) {
                return isDirectoryInternal();
            } else {
                // fullpath is either a dir or a file which doesn't exist yet
                return fullpath.endsWith("/");
            }
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * The target must exist, and a directory must be empty, hidden entries included. Streams are
     * closed and the entry made writable before the native delete, which signals success with 1.
     */
    public void delete() throws IOException {
        checkOpen();
        checkPermission();
        checkWrite();

        if (!existsInternal()) {
            throw new IOException("Can not delete: " + getURL());
        }

        // The "*" filter plus includeHidden makes any entry at all count.
        if (isDirectoryInternal() && new DirectoryEnumerator(fullpath, "*", true).hasMoreElements()) {
            throw new IOException("Can not delete: " + getURL());
        }

        closeAllStreams();
        sysSetWriteable(fullpath, true); // make writeable before deleting

        if (sysDelete(fullpath) != 1)
            throw new IOException("Can not delete: " + getURL());
        exists = false;

    }

    /**
     * At a root, newName is used as the whole new path; otherwise it is a bare name placed in
     * parentPath. Streams are closed before the native rename, and setPath then points this
     * connection at the new location.
     */
    public void rename(String newName) throws IOException {
        String newPath;

        checkOpen();
        checkWrite();

        if (newName == null) {
            throw new NullPointerException(sFileNotNull);
        }

        if (!existsInternal()) {
            throw new IOException(sDoesNotExist);
        }

        newName = decode(newName);

        if (name.equals("")) {
            newPath = newName;
        } else {

            int sepPos = newName.indexOf('/');

            // A slash is allowed only as the last character and only when renaming a directory,
            // e.g. "new/" for "C:/old/".
            if (sepPos > -1 && (sepPos < newName.length() - 1 || !isDirectoryInternal())) {
                throw new IllegalArgumentException("No path specification: " + newName);
            }

            String tmpName;
            if (sepPos == -1) {
                tmpName = newName;
            } else {
                tmpName = newName.substring(0, sepPos);
            }
            if (!isValidFileName(tmpName)) {
                throw new IOException("newName contains an invalid character: " + newName);
            }

            // "C:/data/x.txt" renamed to "y.txt" gives "C:/data/y.txt".
            newPath = new StringBuffer().append(parentPath).append(newName).toString();

        }

        checkWritePermission(newPath);

        closeAllStreams();
        sysRename(fullpath, newPath);
        this.setPath(newPath);

    }

    /**
     * An offset beyond the current size returns without change. Otherwise pending output is
     * flushed and cut through the open stream, or a temporary output stream is opened and closed
     * around the cut.
     */
    public void truncate(long byteOffset) throws IOException {
        checkOpen();
        checkWrite();
        if (isDirectoryInternal())
            throw new IOException(sInvokeOnDir);
        if (!existsInternal()) {
            throw new IOException(sDoesNotExist);
        }
        if (byteOffset < 0) {
            throw new IllegalArgumentException(sNoOffset);
        }

        // The size comes from the open output stream when one exists, so its view of the file is
        // used.
        if (byteOffset > (outputStream != null ? outputStream.fileSize() : sysGetFileSize(fullpath)))
            return;

        try {
            if (outputStream != null)
                outputStream.flush();
        } catch (IOException ex) {
        }

        if (outputStream != null)
            outputStream.truncateFile(byteOffset);
        else {
            // This needs write mode and sets outputStream, which the next lines use; the finally
            // block closes it even if the cut fails.
            this.openOutputStream();
            try {
                outputStream.truncateFile(byteOffset);
            } finally {
                outputStream.close();
            }
        }

    }

    /**
     * Moves this connection to an entry of the current directory, or to the parent with "..". The
     * name must be a listed entry, so a subdirectory needs its trailing '/'. At a root ".." does
     * nothing.
     */
    public void setFileConnection(String fileName) throws IOException {
        checkOpen();

        if (fileName == null || fileName == "") {
            throw new NullPointerException(sFileNotNull);
        }
        checkPermission();

        // The name is rejected below when it contains a '/' anywhere but at its end; only the
        // first '/' is checked.
        boolean noSeparator = !(fileName.indexOf("/") != -1),
                separatorAtEnd = !(fileName.indexOf("/") != fileName.length() - 1);

        if (!separatorAtEnd & !noSeparator) {
            throw new IllegalArgumentException(sNoPath);
        }

        if (!isDirectoryInternal()) {
            throw new IOException(sInvokeOnFile);
        }

        String newPathW = null;
        // Entries are compared after decoding, with hidden ones included. From "C:/data/" with
        // name "data" and parentPath "C:/", "x.txt" becomes "C:/data/x.txt".
        if (!fileName.equals("..")) {
            fileName = decode(fileName);
            Enumeration en = new DirectoryEnumerator(fullpath, null, true);
            String next;
            while (en.hasMoreElements()) {
                next = (String) en.nextElement();

                if (next.equals(fileName)) {
                    if (name.equals(""))
                        newPathW = new StringBuffer().append(parentPath).append(fileName).toString();
                    else
                        newPathW = new StringBuffer().append(parentPath).append(name).append("/").append(fileName)
                                .toString();
                    break;
                }
            }
            if (newPathW == null) {
                throw new IOException("File is not in the directory: " + fileName);
            }
            checkDRM(newPathW);
        } else if (!name.equals(""))
            newPathW = parentPath;
        else
            return; // root

        closeAllStreams();
        this.setPath(newPathW);

    }

    /**
     * The search for '/' starts before the last character, so a directory keeps its slash:
     * "C:/data/" gives "data/", "C:/data/x.txt" gives "x.txt".
     */
    public String getName() {

        if (name.equals(""))
            return name;
        else {

            return this.fullpath.substring(fullpath.lastIndexOf('/', fullpath.length() - 2) + 1);
        }
    }

    /**
     * Prefixes parentPath with "/", e.g. "/C:/data/" for "C:/data/x.txt".
     */
    public String getPath() {
        return new StringBuffer().append("/").append(parentPath).toString();
    }

    public String getURL() {
        return new StringBuffer().append("file://").append(host).append("/").append(encode(fullpath)).toString();
    }

    /**
     * The native value is in seconds and is scaled to milliseconds, so 1000 becomes 1000000; 0
     * means the native query failed.
     */
    public long lastModified() {
        checkOpen();
        checkPermission();
        checkRead();

        try {
            lastModified = sysGetLastModified(fullpath) * 1000L;
        } catch (IOException ex) {
            return 0;
        }

        return lastModified;
    }

    /**
     * READ mode leads to the read check, any other mode to the write check.
     */
    private void checkPermission() {

        if (iAccessMode == Connector.READ) {
            checkReadPermission(fullpath);
        } else {
            checkWritePermission(fullpath);
        }

    }

    private void checkPermission(String path, int accessMode) {

        int filestate = checkFileName(path);

        if (filestate == INSIDE_STORAGE_PATH)
            return;

    }

    private void checkReadPermission(String fp) {

    }

    private void checkWritePermission(String fn) {

    }

    /**
     * Null or empty names throw IllegalArgumentException; otherwise the result is
     * INSIDE_STORAGE_PATH when the name starts with the native storage path, and
     * OUTSIDE_STORAGE_PATH otherwise or when that path cannot be obtained.
     */
    private static int checkFileName(String fileName) {
        int filestate = OUTSIDE_STORAGE_PATH;
        if (fileName == null) {
            throw new IllegalArgumentException("file name must not be null");
        }
        if (fileName.length() == 0) {
            throw new IllegalArgumentException("file name must not be empty");
        }

        String phoneStorageLocation = null;

        try {
            // The native storage path may use backslashes, so they become '/' before the prefix
            // test.
            phoneStorageLocation = getStoragePath().replace('\\', '/');
            if (fileName.startsWith(phoneStorageLocation)) {
                filestate = INSIDE_STORAGE_PATH;
            }
        } catch (IOException ioe) {
            filestate = OUTSIDE_STORAGE_PATH;
        }

        return filestate;
    }

    /**
     * Opens fullpath natively and keeps the descriptor in theFileDescriptor; create relies on this
     * to make the file.
     */
    final int open(String name) throws IOException {
        return theFileDescriptor = sysOpen(this.fullpath);
    }

    /**
     * Opens fullpath natively for reading and keeps the descriptor in theFileDescriptor.
     */
    final int open_ReadOnly(String name) throws IOException {
        return theFileDescriptor = sysOpenReadOnly(this.fullpath);
    }

    /**
     * A failed native close leaves theFileDescriptor unchanged.
     */
    final int close(int fd) throws IOException {
        int status = sysClose(fd);
        if (status >= 0) {
            theFileDescriptor = INVALID_FD; // make the file descriptor invalid
        }

        return status;
    }

    /**
     * Lists only visible entries, without the directory '/' tagging done by DirectoryEnumerator.
     */
    static String[] list(String name) throws IOException {

        return listInternal(name, false);
    }

    static String[] listInternal(String name, boolean includeHidden) throws IOException {
        return sysList(name, includeHidden, memHelper);
    }

    /**
     * The length is narrowed to int, so only values up to Integer.MAX_VALUE pass unchanged.
     */
    final int truncate0(int fd, long len) throws IOException {
        return truncate(fd, (int) len);
    }

    final int length0(int fd) throws IOException {
        return sysLength(fd);
    }

    final int write0(int fd, byte b[], int off, int len) throws IOException {
        return sysWrite(fd, b, off, len);
    }

    /**
     * The position is narrowed to int, so only values up to Integer.MAX_VALUE pass unchanged.
     */
    final int seek0(int fd, long pos) throws IOException {
        return sysSeek(fd, (int) pos);
    }

    final int read0(int fd, byte b[], int off, int len) throws IOException {
        return sysRead(fd, b, off, len);
    }

    /**
     * Runtime failure, so methods without a throws clause can still report a closed connection.
     */
    private final void checkOpen() {
        if (bClosed) {
            throw new ConnectionClosedException();
        }
    }

    private void checkRead() {
        if (iAccessMode == Connector.WRITE) {
            throw new IllegalModeException(sWriteOnlyConn);
        }
    }

    private void checkWrite() {
        if (iAccessMode == Connector.READ) {
            throw new IllegalModeException(sReadOnlyConn);
        }
    }

    /**
     * A non-empty host or invalid root throws, while a native failure reads as false; the result
     * is also cached in exists.
     */
    private boolean existsInternal() throws IOException {
        if (host.length() > 0) {
            throw new IOException("Unknown host: " + host);
        }

        if (!isValidRoot(root)) {
            throw new IOException("Invalid root: " + root);
        }

        try {
            exists = sysExists(fullpath) == 1;
        } catch (IOException ex) {
            return false;
        }
        return exists;

    }

    /**
     * Percent sequences in a row are gathered as bytes and converted together with the platform
     * default charset, so multi-byte characters survive; "a%20b" gives "a b".
     */
    static String decode(String dec) throws IOException {
        StringBuffer text = new StringBuffer(dec.length());
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i, digit1, digit2;
        char ch;

        for (i = 0; i < dec.length();) {
            ch = dec.charAt(i);

            if (ch == '%') {
                bo.reset();
                do {
                    // Each '%' needs two more characters, so "ab%2" throws.
                    if (i + 2 >= dec.length()) {
                        throw new IllegalArgumentException("Incomplete % sequence at: " + i);
                    }

                    digit1 = Character.digit(dec.charAt(i + 1), 16);
                    digit2 = Character.digit(dec.charAt(i + 2), 16);

                    if (digit1 == -1 || digit2 == -1) {
                        throw new IllegalArgumentException(new StringBuffer().append("Invalid % sequence (")
                                .append(dec.substring(i, i + 3)).append(") at: ").append(String.valueOf(i)).toString());
                    }

                    // The two hex digits form one byte, high nibble first.
                    bo.write((byte) ((digit1 << 4) + digit2));

                    i += 3;
                } while (i < dec.length() && dec.charAt(i) == '%');

                text.append(bo.toString());
            } else {
                text.append(ch);
                i++;
            }
        }

        return text.toString();
    }

    /**
     * Letters, digits and "-_.!~*'()/:" pass through; any other character is written as the %XX
     * form of each byte of its platform default encoding, so a space becomes "%20".
     */
    static String encode(String dec) {
        StringBuffer text = new StringBuffer(dec.length());
        char ch;
        String hexDigits = "0123456789ABCDEF";

        for (int i = 0; i < dec.length(); i++) {
            ch = dec.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || "-_.!~*'()//:".indexOf(ch) > -1) {
                text.append(ch);
            } else {
                byte[] bytes = new String(new char[] { ch }).getBytes();

                for (int j = 0; j < bytes.length; j++) {
                    text.append('%');
                    text.append(hexDigits.charAt((bytes[j] & 0xf0) >> 4));
                    text.append(hexDigits.charAt(bytes[j] & 0xf));
                }
            }
        }
        return text.toString();
    }

    /**
     * Checks for single points "." and related slash characters in the path, so that no relative path is accepted.
     */

    private String validatePath(String dec) throws IOException {
        // Decodes the URL, strips "//", and splits host from path. For "///C:/data/x.txt" the host
        // is "" and the result is "C:/data/x.txt"; backslashes and relative segments throw
        // IllegalArgumentException.
        dec = decode(dec);

        if (!dec.startsWith("//")) {
            throw new IllegalArgumentException("File connection url should start with 'file://': " + dec);
        }
        String path = dec.substring(2);

        if (path.indexOf('\\') != -1) {
            throw new IllegalArgumentException("File Connection url can not include the file separator: " + path);
        }

        String fullpath;

        int firstSlash = path.indexOf("/");
        if (firstSlash == -1) {
            throw new IllegalArgumentException(path);
        } else if (firstSlash == 0) {
            host = "";
            fullpath = path.substring(1, path.length());
        } else {
            int colonPos = path.indexOf(":");
            int ws = path.indexOf(" ");
            // A ':' or space before the first '/' means the part after "//" is not a valid host.
            if (colonPos != -1 && colonPos < firstSlash || ws != -1 && ws < firstSlash) {
                throw new IllegalArgumentException(path);
            }

            fullpath = path.substring(firstSlash + 1, path.length());
            host = path.substring(0, firstSlash);
        }

        int idx1 = path.indexOf("/../");
        int idx2 = path.indexOf("/./");
        int idx3 = path.indexOf("../");
        int idx4 = path.indexOf("./");
        int idx5 = path.indexOf("/..");
        int idx6 = path.indexOf("/.");

        // "/../" and "/./" are rejected anywhere, "../" and "./" only at the start, and "/.." and
        // "/." only at the end.
        if (idx1 != -1 || idx2 != -1 || idx3 == 0 || idx4 == 0 || idx5 != -1 && idx5 == path.length() - 3
                || idx6 != -1 && idx6 == path.length() - 2) {
            throw new IllegalArgumentException("File Connection URL can not have relative path: " + path);
        }

        return fullpath;
    }

    /**
     * Derives root, name and parentPath from fullpath. "C:/data/" gives root "C:", name "data" and
     * parentPath "C:/"; "C:/" gives name "" and parentPath "C:/".
     */
    private void parseDirectory() {

        String chkPath = this.fullpath;

        if (chkPath.endsWith("/")) {
            chkPath = chkPath.substring(0, chkPath.length() - 1);
        }

        // The root is cut from fullpath, not chkPath, so a path without any '/' is a root on its
        // own.
        int index = this.fullpath.indexOf("/");
        if (index == -1)
            index = this.fullpath.length();
        root = this.fullpath.substring(0, index);

        if (root.equals("")) {
            root = "/";
        }

        if (index == chkPath.length()) {
            name = "";

            if (root.equals("\\") || root.equals("/")) {
                parentPath = "/";
            } else {
                parentPath = root + "/";
            }

        } else {
            // Finds the last '/' of chkPath so name and parentPath split there.
            int begin = -1;
            while (chkPath.indexOf("/", begin + 1) != -1)
                begin = chkPath.indexOf("/", begin + 1);

            name = chkPath.substring(begin + 1, chkPath.length());
            parentPath = chkPath.substring(0, begin + 1);
        }
    }

    /**
     * Rejects null, characters below 31, and the reserved characters listed in the switch.
     */
    private boolean isValidFileName(String name) {
        if (name == null) {
            return false;
        }

        char c;
        int i;

        for (i = 0; i < name.length(); i++) {
            c = name.charAt(i);

            if (c < 31) {
                return false;
            }

            switch (c) {
            case '"':
            case '*':
            case '/':
            case ':':
            case '<':
            case '>':
            case '?':
            case '\\':
            case '|':
                return false;
            }
        }

        return true;
    }

    /**
     * Reparsing here keeps root, name and parentPath consistent with the new path.
     */
    private void setPath(String path) {
        this.fullpath = path;
        parseDirectory();
    }

    /**
     * Gives access to the current fullpath.
     */
    protected String getFullPath() {

        return this.fullpath;
    }

    private void checkDRM(String path) {

    }

    private static native int truncate(int fd, int length) throws IOException;

    private static native int sysOpen(String fp) throws IOException;

    private static native int sysOpenReadOnly(String fp) throws IOException;

    private static native int sysDebugOpen(String fp) throws IOException;

    /**
     * Result 1 is read as "exists"; any other value as absent.
     */
    private static native int sysExists(String fp) throws IOException;

    private static native int sysClose(int fd) throws IOException;

    private static native int sysRead(int fd, byte b[], int off, int len) throws IOException;

    private static native int sysWrite(int fd, byte b[], int off, int len) throws IOException;

    private static native int sysSeek(int fd, int pos) throws IOException;

    private static native int sysLength(int fd) throws IOException;

    /**
     * Result 1 is read as success by delete.
     */
    private static native int sysDelete(String fp) throws IOException;

    private static native int sysRename(String fp, String fp2) throws IOException;

    private static native boolean sysIsDirectory(String fp) throws IOException;

    /**
     * Entry names only; DirectoryEnumerator appends '/' to directories itself.
     */
    private static native String[] sysList(String fp, boolean hidden, NativeMem mem);

    private static native boolean sysMkdir(String fp) throws IOException;

    private static native char sysSetWriteable(String fp, boolean b) throws IOException;

    private static native char sysSetHidden(String fp, boolean b) throws IOException;

    private static native int sysGetDirectorySize(String fp, boolean includeSubdirs);

    private static native long sysGetFileSize(String fp);

    private static native long sysGetTotalSize(char chRootPath);

    private static native long sysGetAvailableSize(char chRootPath);

    /**
     * Result is in seconds; lastModified scales it to milliseconds.
     */
    private static native int sysGetLastModified(String fp) throws IOException;

    private static native boolean sysIsHidden(String fp) throws IOException;

    private static native boolean sysCanWrite(String fp) throws IOException;

    private static native int spaceAvailable() throws IOException;

    /**
     * May use backslash separators; checkFileName converts them before comparing.
     */
    private static native String getStoragePath() throws IOException;

    private static final native boolean needsSystemPermission(String fullpath);

    private static final native boolean isValidRoot(String root);

}
