/*
 * Exercises RecordStoreFile on drive a: files. It covers writing, seeking, reading and truncating
 * a store, listing and deleting names per vendor and suite, and the failure of an open when the
 * suite's name table cannot be written. Store and suite names carry System.nanoTime, so stores
 * from other tests or runs in the same flash directory do not clash. The last test checks that
 * DebugFileAccess appends to RmsDebug.txt.
 */
package javax.microedition.rms;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** The files under the record stores: their name table, data files and debug file. */
public class RecordStoreFileTest {

    private static final String VENDOR = "Test Vendor";
    private static final String SUITE = "Test Suite";

    private final String alpha = "alpha" + System.nanoTime();
    private final String beta = "beta" + System.nanoTime();

    /**
     * listRecordStores can return null, which is read as no stores.
     */
    private static List stores() {
        String[] names = RecordStoreFile.listRecordStores(VENDOR, SUITE);
        return names == null ? Arrays.asList() : Arrays.asList(names);
    }

    @Test
    public void storesAreWrittenListedAndDeleted() throws Exception {
        RecordStoreFile a = new RecordStoreFile(VENDOR, SUITE, alpha);
        a.write("0123456789".getBytes());
        // After ten bytes are written, seeking to 4 and reading three gives "456"; truncating to 6
        // leaves "012345", so the length is 6.
        a.seek(4);
        byte[] b = new byte[3];
        assertEquals(3, a.read(b));
        assertEquals("456", new String(b));
        a.truncate(6);
        assertEquals(6, a.length());
        a.close();
        new RecordStoreFile(VENDOR, SUITE, beta).close();
        // exists and deleteFile take name, suite, vendor, which is the reverse of the
        // constructor's order.
        assertTrue(RecordStoreFile.exists(alpha, SUITE, VENDOR));
        assertTrue(stores().containsAll(Arrays.asList(alpha, beta)));
        // as in the next run of the VM, where the list may come first
        Field path = RecordStoreFile.class.getDeclaredField("myStoragePath");
        path.setAccessible(true);
        // With the cached path cleared, the listing below must find the stores before any
        // RecordStoreFile is opened.
        path.set(null, null);
        assertTrue(stores().containsAll(Arrays.asList(alpha, beta)));
        a = new RecordStoreFile(VENDOR, SUITE, alpha);
        assertEquals(6, a.length());
        a.close();
        assertTrue(RecordStoreFile.deleteFile(alpha, SUITE, VENDOR));
        assertTrue(RecordStoreFile.deleteFile(beta, SUITE, VENDOR));
        assertFalse(RecordStoreFile.exists(alpha, SUITE, VENDOR));
        assertFalse(stores().contains(beta));
        assertTrue(RecordStoreFile.spaceAvailable() > 0);
    }

    @Test
    public void missingStoresLeaveNoName() {
        assertFalse(RecordStoreFile.exists(alpha, SUITE, VENDOR));
        // Deleting a store that was never created returns false.
        assertFalse(RecordStoreFile.deleteFile(beta, SUITE, VENDOR));
        assertFalse(stores().contains(alpha));
        assertFalse(stores().contains(beta));
    }

    @Test
    public void storesOfTwoSuitesAreKeptApart() throws Exception {
        String a = "A" + System.nanoTime(), b = "B" + System.nanoTime();
        RecordStoreFile f = new RecordStoreFile(VENDOR, b, beta);
        f.write("beta".getBytes());
        f.close();
        new RecordStoreFile(VENDOR, a, alpha).close();
        f = new RecordStoreFile(VENDOR, b, alpha);
        assertEquals(0, f.length());
        f.close();
        // Suite a lists only alpha, although beta was written under the same vendor in suite b.
        assertEquals(Arrays.asList(alpha), Arrays.asList(RecordStoreFile.listRecordStores(VENDOR, a)));
    }

    @Test
    public void readOnlyNameTableFailsTheOpen() throws Exception {
        String suite = "R" + System.nanoTime(), other = "O" + System.nanoTime();
        RecordStoreFile f = new RecordStoreFile(VENDOR, suite, alpha);
        f.write("alpha".getBytes());
        f.close();
        new RecordStoreFile(VENDOR, other, beta).close();
        new RecordStoreFile(VENDOR, other, alpha).close();
        // buildPath gives the drive-prefixed name of the suite's RMS_RC table; without its first
        // three characters it is the path relative to the module.flash directory.
        String table = RecordStoreFile.buildPath("RMS_RC", suite, VENDOR);
        java.io.File host = new java.io.File(System.getProperty("module.flash"), table.substring(3));
        host.setReadOnly();
        try {
            // Adding a new name needs a write to the read-only table, so the open fails with
            // IOException. The finally block restores write access for the rest of the test and
            // later runs.
            new RecordStoreFile(VENDOR, suite, beta);
            fail();
        } catch (IOException expected) {
        } finally {
            host.setWritable(true);
        }
        // With the table writable again, the existing store opens with the five bytes written
        // before.
        f = new RecordStoreFile(VENDOR, suite, alpha);
        assertEquals(5, f.length());
        f.close();
    }

    @Test
    public void debugLinesAreAppended() throws IOException {
        // The file is removed first, so the content check sees only this test's two writes.
        if (com.siemens.icm.io.File.exists("RmsDebug.txt")) {
            com.siemens.icm.io.File.delete("RmsDebug.txt");
        }
        DebugFileAccess.write("first;");
        DebugFileAccess.write("second;");
        com.siemens.icm.io.File f = new com.siemens.icm.io.File();
        f.open("a:/RmsDebug.txt");
        byte[] b = new byte[f.length()];
        f.read(b, 0, b.length);
        f.close();
        assertEquals("first;second;", new String(b));
    }
}
