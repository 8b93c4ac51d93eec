/*
 * Checks that the file system registry lists exactly one root, a:/. Adding a listener returns
 * true, and removing it returns true the first time and false the second time.
 */
package com.siemens.icm.io.file;

import static org.junit.Assert.*;

import java.util.Enumeration;
import org.junit.Test;

public class FileSystemRegistryTest {

    @Test
    public void rootIsDriveAAndListenersComeAndGo() {
        Enumeration roots = FileSystemRegistry.listRoots();
        assertEquals("a:/", roots.nextElement());
        assertFalse(roots.hasMoreElements());
        FileSystemListener l = new FileSystemListener() {
            public void rootChanged(int state, String root) {
            }
        };
        assertTrue(FileSystemRegistry.addFileSystemListener(l));
        assertTrue(FileSystemRegistry.removeFileSystemListener(l));
        assertFalse(FileSystemRegistry.removeFileSystemListener(l));
    }
}
