package device.com.siemens.icm.io.file;

import device.Flash;

/**
 * Module stand-in for the natives of com.siemens.icm.io.file.FileSystemRegistry: the one root of
 * the flash file system of {@link Flash}.
 */
public class FileSystemRegistry {

    public static String[] getRoots() {
        return new String[] { Flash.getStoragePath() };
    }
}
