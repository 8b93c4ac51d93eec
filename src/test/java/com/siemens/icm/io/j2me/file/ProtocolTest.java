package com.siemens.icm.io.j2me.file;

import static org.junit.Assert.*;

import com.siemens.icm.io.file.ConnectionClosedException;
import com.siemens.icm.io.file.FileConnection;
import com.siemens.icm.io.file.IllegalModeException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.io.Connector;
import org.junit.After;
import org.junit.Test;

/** file:/// connections to the flash drive a:. */
public class ProtocolTest {

    /**
     * The time in the name gives each test its own directory.
     */
    private final String dir = "file:///a:/fc" + System.nanoTime() + "/";

    @After
    public void removeDir() throws IOException {
        Path p = Path.of(System.getProperty("module.flash"), dir.substring(11));
        if (Files.exists(p)) {
            // Reverse order deletes children before the directories that hold them.
            Files.walk(p).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    private static FileConnection open(String url, int mode) throws IOException {
        return (FileConnection) Connector.open(url, mode);
    }

    private static String read(FileConnection fc) throws IOException {
        InputStream in = fc.openInputStream();
        byte[] b = new byte[64];
        // One read must return the whole file, so files read here stay under 64 bytes.
        int n = in.read(b);
        assertEquals(-1, in.read());
        in.close();
        return new String(b, 0, n);
    }

    private static Vector names(Enumeration e) {
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        return v;
    }

    @Test
    public void fileIsWrittenReadCutRenamedAndDeleted() throws IOException {
        FileConnection d = open(dir, Connector.READ_WRITE);
        d.mkdir();
        FileConnection f = open(dir + "f.txt", Connector.READ_WRITE);
        f.create();
        OutputStream out = f.openOutputStream();
        out.write("hello world".getBytes());
        out.close();
        assertEquals("hello world", read(f));
        assertEquals(11, f.fileSize());
        // Writing from offset 6 overwrites in place and keeps the length at 11.
        out = f.openOutputStream(6);
        out.write("WORLD".getBytes());
        out.close();
        assertEquals("hello WORLD", read(f));
        InputStream in = f.openInputStream();
        in.read(new byte[2]);
        // After 2 bytes are read, skip 3 stops at offset 5, the space.
        assertEquals(3, in.skip(3));
        assertEquals(' ', in.read());
        // Only the 5 bytes after the space remain, so a larger skip returns 5.
        assertEquals(5, in.skip(Integer.MAX_VALUE));
        in.close();
        // A write-only connection can truncate too: 11 bytes to 7, then 5 below.
        open(dir + "f.txt", Connector.WRITE).truncate(7);
        f.truncate(5);
        assertEquals("hello", read(f));
        // The renamed connection now points at g.txt.
        f.rename("g.txt");
        assertEquals("g.txt", f.getName());
        assertEquals(dir + "g.txt", f.getURL());
        assertFalse(open(dir + "f.txt", Connector.READ).exists());
        long now = System.currentTimeMillis();
        assertTrue(Math.abs(f.lastModified() - now) < 5000);
        assertEquals(5, d.directorySize(false));
        f.delete();
        assertFalse(f.exists());
        open(dir, Connector.WRITE).delete();
        assertFalse(d.exists());
        f.close();
        d.close();
    }

    @Test
    public void directoryIsListedSizedAndWalked() throws IOException {
        FileConnection d = open(dir, Connector.READ_WRITE);
        d.mkdir();
        open(dir + "sub/", Connector.READ_WRITE).mkdir();
        String[] files = { "a.txt", "b.log", "sub/c.txt" };
        for (int i = 0; i < files.length; i++) {
            FileConnection f = open(dir + files[i], Connector.READ_WRITE);
            f.create();
            OutputStream out = f.openOutputStream();
            out.write("1234".getBytes());
            out.close();
        }
        // Directories are listed with a trailing '/'.
        assertEquals("[a.txt, b.log, sub/]", names(d.list()).toString());
        assertEquals("[a.txt]", names(d.list("*.txt", false)).toString());
        // A pattern must match the whole name, with ? standing for one character.
        assertEquals("[a.txt]", names(d.list("*tx?", false)).toString());
        // "sub/" does not match, because it has no '.'.
        assertEquals("[a.txt, b.log]", names(d.list("?.*", false)).toString());
        assertEquals("[a.txt]", names(d.list("*a*", false)).toString());
        FileConnection b = open(dir + "b.log", Connector.READ_WRITE);
        b.setHidden(true);
        assertTrue(b.isHidden());
        // Hidden files are left out unless the second list argument is true.
        assertEquals("[a.txt, sub/]", names(d.list()).toString());
        assertEquals("[a.txt, b.log, sub/]", names(d.list("*", true)).toString());
        // 8 is a.txt plus the hidden b.log at 4 bytes each, and 12 adds sub/c.txt.
        assertEquals(8, d.directorySize(false));
        assertEquals(12, d.directorySize(true));
        assertEquals(1048576, d.totalSize());
        assertEquals(d.totalSize() - d.availableSize(), d.usedSize());
        assertTrue(d.usedSize() >= 12);
        // The path names the parent directory, without the connection's own name.
        assertEquals("/a:/", d.getPath());
        open(dir + "sub/x.tx.txt", Connector.READ_WRITE).create();
        open(dir, Connector.WRITE).setFileConnection("sub/");
        d.setFileConnection("sub/");
        assertEquals("sub/", d.getName());
        // * can span dots, so x.tx.txt matches as well as c.txt.
        assertEquals("[c.txt, x.tx.txt]", names(d.list("*.t?t", false)).toString());
        assertEquals(dir + "sub/", d.getURL());
        // ".." moves the connection back to dir.
        d.setFileConnection("..");
        open(dir, Connector.READ).setFileConnection("b.log");
        // A connection moved onto a file can read it.
        d.setFileConnection("a.txt");
        assertEquals(dir + "a.txt", d.getURL());
        assertEquals("1234", read(d));
        d.close();
    }

    @Test
    public void refusals() throws IOException {
        FileConnection d = open(dir, Connector.READ_WRITE);
        d.mkdir();
        FileConnection r = open(dir + "r.txt", Connector.READ);
        try {
            // A read-only connection throws IllegalModeException on create.
            r.create();
            fail();
        } catch (IllegalModeException expected) {
        }
        FileConnection f = open(dir + "r.txt", Connector.READ_WRITE);
        try {
            f.openInputStream();
            fail();
        } catch (IOException expected) {
        }
        f.create();
        try {
            // create fails when the parent directory does not exist.
            open(dir + "no/r.txt", Connector.READ_WRITE).create();
            fail();
        } catch (IOException expected) {
        }
        try {
            // create refuses a file that already exists.
            f.create();
            fail();
        } catch (IOException expected) {
        }
        f.setWritable(false);
        try {
            f.truncate(0);
            fail();
        } catch (IOException expected) {
        }
        f.setWritable(true);
        f.openOutputStream().close();
        f.close();
        try {
            // Every call on a closed connection throws ConnectionClosedException.
            f.exists();
            fail();
        } catch (ConnectionClosedException expected) {
        }
        try {
            // ".." is refused in a URL passed to open, though setFileConnection accepts it.
            open("file:///a:/x/../y", Connector.READ);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(open("file:///", Connector.READ).exists());
        // Any host other than the empty one finds no file and can create none.
        FileConnection other = open("file://host/a:/r.txt", Connector.READ_WRITE);
        assertFalse(other.exists());
        try {
            other.create();
            fail();
        } catch (IOException expected) {
        }
    }
}
