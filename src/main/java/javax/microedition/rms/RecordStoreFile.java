package javax.microedition.rms;

import java.io.IOException;
import java.util.Vector;

/**
 * Wraps one open db file; a descriptor of -1 means no file is open, and record store names reach
 * the file system only through the Converter mapping.
 */
class RecordStoreFile
{
    private String mySuite;
    private String myVendor;
    private static String myStoragePath;

    private int fileDescriptor = -1;
    private File dbFile = null;

    private final static String dbExtension = ".db";
    private final static boolean DebugOn = false;

    public RecordStoreFile(String vendor, String suite, String recordStoreName)
        throws IOException
    {
        //remember suite and vendor
        mySuite = suite;
        myVendor = vendor;
        //get the system name for the recordStoreName (encode it)
        String recordStoreSystemName = Converter.unicodeToSystem(recordStoreName, suite, vendor);
        //check for illegal recordStoreName
        if (recordStoreSystemName == null)
        {
            throw new IOException("ConverterFileError");
        }

        //build store path
        String path = buildPath(recordStoreSystemName, suite, vendor);

        //create a new file dummy if not already created
        if (dbFile == null)
        {
            dbFile = new File();
        }
        //now open the file
        fileDescriptor = dbFile.open(path);
        // File.open reports failure as -1, so no half-open object is returned.
        if (fileDescriptor == -1)
        {
            throw new IOException();
        }
    } //constructor - open db file

    static boolean exists(String recordStoreName, String suite, String vendor)
    {
        try
        {
            String recordStoreSystemName = 
                Converter.unicodeToSystem(recordStoreName, suite, vendor);
            // no file-system equivalent for recordStoreName
            if (recordStoreSystemName == null)
            {
                return false;
            }
            // does a file on the FileSystem that matches recordName exist
            if (File.exists(buildPath(recordStoreSystemName, suite, vendor)) != -1)
            {
                return true;
            }
            // file not exist, drop the stale name entry
            Converter.deleteEntry(recordStoreSystemName, suite, vendor);
            return false;
        }
        catch (Exception e)
        {
        } 
        return false;
    }

    static boolean deleteFile(String recordStoreName, String suite, String vendor)
    {
        try
        {
            String recordStoreSystemName = 
              Converter.unicodeToSystem(recordStoreName, suite, vendor);
            if (recordStoreSystemName == null)
            {
                return false;
            }
            // remove the name entry kept by the converter
            Converter.deleteEntry(recordStoreSystemName, suite, vendor);
            // now remove the db-file itself
            if (File.delete(buildPath(recordStoreSystemName, suite, vendor)) < 0)
            {
                return false;
            }
            // ok
            return true;
        }
        catch (IOException e)
        {
        }
        return false;
    } // delete file

    void seek(int start) throws IOException
    {
        dbFile.seek(fileDescriptor, start);
    }

    int length() throws IOException
    {
        return dbFile.length(fileDescriptor);
    }

    void write(byte[] src) throws IOException
    {
        dbFile.write(fileDescriptor, src, 0, src.length);
    }

    void write(byte[] src, int srcOffset, int srcLength) throws IOException
    {
        // Rejects a range past the array end, e.g. offset 4 and length 8 on a 10 byte array gives
        // 12 > 10; negative values are not checked here.
        if (srcLength + srcOffset > src.length)
        {
            throw new ArrayIndexOutOfBoundsException();
        }
        dbFile.write(fileDescriptor, src, srcOffset, srcLength);
    }

    int read(byte[] dest) throws IOException
    {
        return dbFile.read(fileDescriptor, dest, 0, dest.length);
    }

    int read(byte[] dest, int destOffset, int maxLength) throws IOException
    {
        // Same bound rule as write: destOffset plus maxLength must not pass dest.length.
        if (maxLength + destOffset > dest.length)
        {
            throw new ArrayIndexOutOfBoundsException();
        }
        return dbFile.read(fileDescriptor, dest, destOffset, maxLength);  
    }
    
    void close() throws IOException
    {
        // Closing twice does nothing; after close dbFile is null, so seek, read, write or truncate
        // throw NullPointerException.
        if (fileDescriptor != -1)
        {
            dbFile.close(fileDescriptor);
            dbFile = null;
            fileDescriptor = -1;
        }
    }

    public void truncate(int pos) throws IOException
    {
        dbFile.truncate(fileDescriptor, pos);
    }

    static String[] listRecordStores(String vendor, String suite)
    {
        Vector recordStores = new Vector();
        String recordStore;
        // get the first recordname from storage
        recordStore = Converter.getNextStoreName(Converter.FIRST, suite, vendor);
        if (recordStore != null)
        {
            recordStores.addElement(recordStore);
            // get the next till the end
            while ((recordStore = Converter.getNextStoreName(Converter.NEXT, suite, vendor)) != null)
            {
                recordStores.addElement(recordStore);
            }
        }
        // No stores gives null, not an empty array.
        if (recordStores.size() == 0)
        {
            return null;
        }
        String[] result = new String[recordStores.size()];
        recordStores.copyInto(result);
        recordStores = null;

        return result;
    } // list record stores

    static int spaceAvailable()
    {
        int availableSize = 0;
        try
        {
            availableSize = File.spaceAvailable(); // get free file space
        }
        catch (IOException e)
        {
        } 
        return availableSize;
    }
    
    static String buildPath(String fileName, String suite, String vendor)
    {
        try
        {
            // The storage path is looked up on every call, as each suite and vendor has its own.
            myStoragePath = File.getPath(suite, vendor);
            return myStoragePath + fileName + dbExtension;
        }
        catch (Exception e)
        {
        }
        return null;
    }
} //end class RecordStoreFile
