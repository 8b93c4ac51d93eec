package device.javax.microedition.rms;

import device.Flash;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Module stand-in for the natives of javax.microedition.rms.File, the record store files: the
 * flash file system of {@link Flash}, with the record store folder of a suite here.
 */
public class File extends Flash {

    /** "a:/rms/VENDOR/SUITE/", the folder of one suite's record stores, made on demand. */
    public static String getSharedPath(String suite, String vendor) throws IOException {
        String path = "a:/rms/" + folder(vendor) + "/" + folder(suite) + "/";
        Files.createDirectories(host(path));
        return path;
    }

    private static String folder(String name) {
        return String.valueOf(name).replaceAll("[^\\w.-]", "_");
    }
}
