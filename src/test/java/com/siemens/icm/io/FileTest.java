/*
 * Runs the module file API on drive a: inside a directory named from System.nanoTime, so runs
 * don't collide. read opens a file, takes up to 64 bytes and asserts that a second read gives 0,
 * which is how end of file shows here.
 */
package com.siemens.icm.io;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;

/** The module's own file API on flash drive a:. */
public class FileTest {

    private final String dir = "ft" + System.nanoTime();

    private static String read(String name) throws IOException {
        File f = new File();
        f.open(name);
        byte[] b = new byte[64];
        int n = f.read(b, 0, b.length);
        assertEquals(0, f.read(b, 0, b.length));
        f.close();
        return new String(b, 0, n);
    }

    @Test
    public void filesAreWrittenListedCopiedAndDeleted() throws IOException {
        assertTrue(File.mkdir(dir));
        File f = new File();
        f.open(dir + "/a.txt");
        assertEquals(6, f.write("abcdef".getBytes(), 0, 6));
        // seek returns the new position, 2.
        assertEquals(2, f.seek(2));
        byte[] b = new byte[2];
        assertEquals(2, f.read(b, 0, 2));
        assertEquals("cd", new String(b));
        // Cuts "abcdef" to "abcd", which the copy later shows.
        f.truncate(4);
        assertEquals(4, f.length());
        f.close();
        assertFalse(f.isOpen());
        // "A:\" with backslashes and "a:/" name the same file as the relative name.
        assertTrue(File.exists("A:\\" + dir + "\\a.txt"));
        File.copy(dir + "/a.txt", "a:/" + dir + "/b.txt");
        File.rename(dir + "/b.txt", dir + "/c.txt");
        assertEquals("abcd", read(dir + "/c.txt"));
        // list gives bare names, and hidden files drop out once set.
        assertEquals("[a.txt, c.txt]", Arrays.asList(File.list(dir)).toString());
        File.setHidden(dir + "/c.txt", true);
        assertTrue(File.getIsHidden(dir + "/c.txt"));
        assertEquals("[a.txt]", Arrays.asList(File.list(dir)).toString());
        File.setWriteable(dir + "/a.txt", false);
        assertFalse(File.getCanWrite(dir + "/a.txt"));
        assertTrue(File.getCanRead(dir + "/a.txt"));
        File.setWriteable(dir + "/a.txt", true);
        assertTrue(File.isDirectory(dir));
        // 8 bytes is the two 4-byte files.
        assertEquals(8, File.getDirectorySize(dir));
        // The drive holds 1048576 bytes, and free space is at most that minus the 8 used.
        assertEquals(1048576, File.getTotalSize("A:" + dir));
        assertTrue(File.spaceAvailable() <= 1048576 - 8);
        assertTrue(Math.abs(File.getLastModified(dir + "/a.txt") - System.currentTimeMillis()) < 5000);
        File.delete(dir + "/a.txt");
        File.delete(dir + "/c.txt");
        File.delete(dir);
        assertFalse(File.exists(dir));
    }

    @Test
    public void debugWriteAppends() throws IOException {
        String log = dir + ".log";
        // debugWrite creates the file, then appends, with or without the a:/ prefix.
        File.debugWrite(log, "one ");
        File.debugWrite("a:/" + log, "two");
        assertEquals("one two", read(log));
        File.delete(log);
    }

    @Test
    public void refusedNamesAndFiles() throws IOException {
        // Parent references, leading or trailing slashes and empty names throw
        // IllegalArgumentException.
        String[] names = { "..", "x/../y", "/x", "x/", "" };
        for (int i = 0; i < names.length; i++) {
            try {
                File.exists(names[i]);
                fail(names[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
        String jar = dir + ".jar";
        File f = new File();
        f.open(jar);
        f.write(new byte[3], 0, 3);
        f.seek(0);
        try {
            // A .jar file can be written but reading it back throws IOException, and copying it is
            // refused too.
            f.read(new byte[3], 0, 3);
            fail();
        } catch (IOException expected) {
        }
        try {
            // f is still open here, and opening it again throws.
            f.open(jar);
            fail();
        } catch (IOException expected) {
        }
        f.close();
        try {
            File.copy(jar, dir + ".bin");
            fail();
        } catch (IOException expected) {
        }
        File.delete(jar);
        try {
            // A second close, length on a closed File, and a second delete all throw IOException.
            f.close();
            fail();
        } catch (IOException expected) {
        }
        try {
            f.length();
            fail();
        } catch (IOException expected) {
        }
        try {
            File.delete(jar);
            fail();
        } catch (IOException expected) {
        }
        try {
            // Drive b: is refused.
            f.open("b:/" + dir);
            fail();
        } catch (IOException expected) {
        }
    }
}
