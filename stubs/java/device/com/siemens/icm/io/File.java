package device.com.siemens.icm.io;

import device.Flash;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Module stand-in for the natives of com.siemens.icm.io.File: the flash file system of
 * {@link Flash}, with what is particular to this caller here.
 */
public class File extends Flash {

    /** Copies a file; a directory, or a name off drive a:, is refused. */
    public static int sysCopy(String src, String dest) throws IOException {
        Path from = existing(src);
        Path to = host(dest);
        if (to == null || !Files.isRegularFile(from)) {
            return -1;
        }
        Files.copy(from, to);
        return 1;
    }

    /** Bytes of the files in the directory and all below it. */
    public static int sysGetDirectorySize(String path) {
        return (int) bytes(host(path), true);
    }
}
