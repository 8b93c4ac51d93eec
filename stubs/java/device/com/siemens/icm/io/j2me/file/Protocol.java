package device.com.siemens.icm.io.j2me.file;

import device.Flash;
import java.io.IOException;

/**
 * Module stand-in for the natives of com.siemens.icm.io.j2me.file.Protocol, the file:// connection:
 * the flash file system of {@link Flash}, with what is particular to this caller here.
 */
public class Protocol extends Flash {

    public static int sysOpen(String fp) {
        return open(fp, true);
    }

    public static int sysOpenReadOnly(String fp) {
        return open(fp, false);
    }

    /** FileConnection.mkdir drops the result, so a failure is an IOException. */
    public static boolean sysMkdir(String fp) throws IOException {
        if (!Flash.sysMkdir(fp)) {
            throw new IOException("cannot make directory " + fp);
        }
        return true;
    }

    public static int sysGetDirectorySize(String fp, boolean includeSubdirs) {
        return (int) bytes(host(fp), includeSubdirs);
    }

    public static long sysGetFileSize(String fp) {
        return bytes(host(fp), false);
    }

    public static boolean isValidRoot(String root) {
        return "a:".equalsIgnoreCase(root);
    }
}
