package device;

import com.siemens.imp.misc.NativeMem;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * Module stand-in for the module's flash file system, one for all its users: the natives of
 * com.siemens.icm.io.File, com.siemens.icm.io.j2me.file.Protocol and javax.microedition.rms.File
 * are served by the stand-in classes of those names, which extend this class and so find here,
 * by name, every native that works alike for them.
 * <p>
 * Drive a: (either case, '/' or '\' as separator) is the host directory module.flash (default
 * "flash", created on demand); its capacity is module.flashSize (default 1048576) bytes, less the
 * bytes of the files under it. Open files are descriptors (1, 2, ...). Results are what the Java
 * callers test for: 1 for success, negative for failure, 0 from a read at end of file. Attributes
 * are the bits {@link #READABLE}, {@link #WRITABLE}, {@link #HIDDEN} and {@link #DIRECTORY}; the
 * hidden flag is kept here, the others are the host file's owner permissions.
 */
public class Flash {

    public static final char READABLE = 1, WRITABLE = 2, HIDDEN = 4, DIRECTORY = 8;

    private static final Map<Integer, RandomAccessFile> files = new ConcurrentHashMap<>();
    private static final AtomicInteger descriptors = new AtomicInteger();
    private static final Set<Path> hidden = ConcurrentHashMap.newKeySet();

    protected static Path root() {
        Path root = Path.of(System.getProperty("module.flash", "flash")).toAbsolutePath().normalize();
        try {
            Files.createDirectories(root);
        } catch (IOException e) {
            throw new IllegalStateException("module.flash: " + e, e);
        }
        return root;
    }

    /** The host path of a name on drive a:, or null for any other name. */
    protected static Path host(String fp) {
        if (fp == null || fp.length() < 2 || Character.toLowerCase(fp.charAt(0)) != 'a' || fp.charAt(1) != ':') {
            return null;
        }
        Path root = root();
        Path p = root.resolve(fp.substring(2).replace('\\', '/').replaceFirst("^/+", "")).normalize();
        return p.startsWith(root) ? p : null;
    }

    protected static Path existing(String fp) throws IOException {
        Path p = host(fp);
        if (p == null || !Files.exists(p)) {
            throw new NoSuchFileException(fp);
        }
        return p;
    }

    protected static long capacity() {
        return Long.getLong("module.flashSize", 1048576);
    }

    /** Bytes of the files under p (only those right in it unless deep), -1 when p is missing. */
    protected static long bytes(Path p, boolean deep) {
        if (p == null || !Files.exists(p)) {
            return -1;
        }
        try (Stream<Path> walk = Files.walk(p, deep ? Integer.MAX_VALUE : 1)) {
            return walk.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum();
        } catch (IOException e) {
            return -1;
        }
    }

    /** A descriptor for the file fp, created when missing if writing; -1 when it cannot be opened. */
    protected static int open(String fp, boolean write) {
        Path p = host(fp);
        if (p == null || Files.isDirectory(p) || !write && !Files.exists(p)) {
            return -1;
        }
        try {
            boolean rw = write && (!Files.exists(p) || Files.getPosixFilePermissions(p).contains(PosixFilePermission.OWNER_WRITE));
            int fd = descriptors.incrementAndGet();
            files.put(fd, new RandomAccessFile(p.toFile(), rw ? "rw" : "r"));
            return fd;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int sysOpen(Object file, String fp) {
        return open(fp, true);
    }

    public static int sysDebugOpen(String fp) {
        return open(fp, true);
    }

    public static int sysClose(int fd) throws IOException {
        RandomAccessFile f = files.remove(fd);
        if (f == null) {
            return -1;
        }
        f.close();
        return 1;
    }

    /** Closes the descriptor that a file object, no longer reachable, still holds. */
    public static void finalize(Object file) {
        try {
            Field fd = file.getClass().getDeclaredField("theFileDescriptor");
            fd.setAccessible(true);
            sysClose(fd.getInt(file));
        } catch (ReflectiveOperationException | IOException e) {
            // nothing left open
        }
    }

    public static int sysRead(int fd, byte[] b, int off, int len) throws IOException {
        RandomAccessFile f = files.get(fd);
        return f == null ? -1 : Math.max(0, f.read(b, off, len));
    }

    public static int sysWrite(int fd, byte[] b, int off, int len) throws IOException {
        RandomAccessFile f = files.get(fd);
        if (f == null) {
            return -1;
        }
        f.write(b, off, len);
        return len;
    }

    /** Moves to pos, but not beyond the end of the file; gives the position reached. */
    public static int sysSeek(int fd, int pos) throws IOException {
        RandomAccessFile f = files.get(fd);
        if (f == null || pos < 0) {
            return -1;
        }
        f.seek(Math.min(pos, f.length()));
        return (int) f.getFilePointer();
    }

    public static int sysLength(int fd) throws IOException {
        RandomAccessFile f = files.get(fd);
        return f == null ? -1 : (int) f.length();
    }

    public static int truncate(int fd, int length) throws IOException {
        RandomAccessFile f = files.get(fd);
        if (f == null || length < 0) {
            return -1;
        }
        f.setLength(Math.min(length, f.length()));
        return (int) f.length();
    }

    public static int sysExists(String fp) {
        Path p = host(fp);
        return p != null && Files.exists(p) ? 1 : -1;
    }

    public static boolean sysIsDirectory(String fp) {
        Path p = host(fp);
        return p != null && Files.isDirectory(p);
    }

    public static boolean sysMkdir(String fp) throws IOException {
        Path p = host(fp);
        try {
            return p != null && Files.createDirectory(p) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** Deletes a file or an empty directory. */
    public static int sysDelete(String fp) {
        try {
            Path p = existing(fp);
            Files.delete(p);
            hidden.remove(p);
            return 1;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int sysRename(String fp, String fp2) throws IOException {
        Path from = existing(fp);
        Path to = host(fp2);
        if (to == null) {
            throw new NoSuchFileException(fp2);
        }
        Files.move(from, to);
        if (hidden.remove(from)) {
            hidden.add(to);
        }
        return 1;
    }

    /** The names in directory fp, without a trailing '/', hidden ones only when asked. */
    public static String[] sysList(String fp, boolean withHidden, NativeMem mem) {
        Path p = host(fp);
        if (p == null || !Files.isDirectory(p)) {
            return null;
        }
        try (Stream<Path> names = Files.list(p)) {
            return names.filter(f -> withHidden || !hidden.contains(f))
                    .map(f -> f.getFileName().toString()).sorted().toArray(String[]::new);
        } catch (IOException e) {
            return null;
        }
    }

    public static char sysGetAttributes(String fp) throws IOException {
        Path p = existing(fp);
        Set<PosixFilePermission> perms = Files.getPosixFilePermissions(p);
        return (char) ((perms.contains(PosixFilePermission.OWNER_READ) ? READABLE : 0)
                | (perms.contains(PosixFilePermission.OWNER_WRITE) ? WRITABLE : 0)
                | (hidden.contains(p) ? HIDDEN : 0) | (Files.isDirectory(p) ? DIRECTORY : 0));
    }

    /** Sets or clears one attribute bit and gives the attributes then. */
    protected static char attribute(String fp, char bit, boolean on) throws IOException {
        Path p = existing(fp);
        if (bit == HIDDEN) {
            if (on) {
                hidden.add(p);
            } else {
                hidden.remove(p);
            }
        } else if (!(bit == READABLE ? p.toFile().setReadable(on) : p.toFile().setWritable(on))) {
            throw new IOException("cannot change " + fp);
        }
        return sysGetAttributes(fp);
    }

    public static char sysSetReadable(String fp, boolean on) throws IOException {
        return attribute(fp, READABLE, on);
    }

    public static char sysSetWriteable(String fp, boolean on) throws IOException {
        return attribute(fp, WRITABLE, on);
    }

    public static char sysSetHidden(String fp, boolean on) throws IOException {
        return attribute(fp, HIDDEN, on);
    }

    public static boolean sysCanRead(String fp) throws IOException {
        return (sysGetAttributes(fp) & READABLE) != 0;
    }

    public static boolean sysCanWrite(String fp) throws IOException {
        return (sysGetAttributes(fp) & WRITABLE) != 0;
    }

    public static boolean sysIsHidden(String fp) throws IOException {
        return (sysGetAttributes(fp) & HIDDEN) != 0;
    }

    /** Seconds since 1970. */
    public static int sysGetLastModified(String fp) throws IOException {
        return (int) (Files.getLastModifiedTime(existing(fp)).toMillis() / 1000);
    }

    public static long sysGetTotalSize(char drive) {
        return Character.toLowerCase(drive) == 'a' ? capacity() : -1;
    }

    public static long sysGetAvailableSize(char drive) {
        return Character.toLowerCase(drive) == 'a' ? Math.max(0, capacity() - bytes(root(), true)) : -1;
    }

    public static int spaceAvailable() {
        return (int) Math.min(Integer.MAX_VALUE, sysGetAvailableSize('a'));
    }

    public static String getStoragePath() {
        return "a:/";
    }

    public static boolean needsSystemPermission(String fp) {
        return false;
    }
}
