/*
 * Maps Unicode record store names to short system file names, formed as the prefix "RS@" plus a
 * 1-based entry number, using a table file "RMS_RC" kept per suite and vendor. The table is a
 * 4-byte big-endian entry count followed by fixed 66-byte entries: a valid byte, a length byte and
 * 32 chars stored as 64 big-endian bytes. Each package-level operation opens the table through
 * openConverterFile, works through the shared static descriptor and buffers, then calls
 * closeConverterFile, which rewrites the header only after a write. Any failed seek, read or write
 * sets converterError, and the public lookups then return null.
 */
package javax.microedition.rms;

import java.io.IOException;

final class Converter
{
  /**
   * Path of the table last opened; the cache check compares against it, so a cached mapping is
   * reused only for the same suite and vendor.
   */
  private static String converterFileName  = ""; 
  private static final String filePrefix         = "RS@";
  private static String cachedSystemName   = "";
  private static String cachedUnicodeName  = "";
  private static final boolean ConverterDebugOn  = false; 
  /**
   * Descriptor shared by every method between openConverterFile and closeConverterFile; -1 until
   * the first open.
   */
  private static int converterFileDescriptor = -1;
  /**
   * Reset by each openConverterFile and set by any failed step, so it reflects only the current
   * open-close cycle.
   */
  private static boolean converterError = false;
  private static final int CONVERTER_FILE_HEADER_LENGTH = 4;
  /**
   * 66 = one valid byte + one length byte + 32 chars of 2 bytes each.
   */
  private static final int TOTAL_NUMBER_OF_BYTES_PER_ENTRY = 66;
  private static final int ENTRY_HEADER_VALID_OFFSET = 0;
  private static final int ENTRY_HEADER_LENGTH_OFFSET = 1;
  private static final int ENTRY_HEADER_LENGTH = 2;
  private static final int AUTHMODE_PRIVATE = 0; 
  private static final int AUTHMODE_ANY = 1;
  private static final int AUTHMODE_ANY_RO = 2;
  private static final int NUMBER_OF_UNICODE_CHAR_PER_ENTRY = 32;
  /**
   * Entry count decoded from the header on open; searchFileName may raise it when appending, and
   * closeConverterFile writes it back to the header.
   */
  private static int numberOfStores = -1;
  /**
   * Zero-based index of the entry last returned by getNextStoreName; NEXT resumes after it.
   */
  private static int currentStore   = 0;
  public static final int FIRST = 1;
  public static final int NEXT = 2;
  
  private static final byte INVALID = 0;
  private static final byte VALID = 1;
  private static byte[] lengthByteArray = { 0 };
  /**
   * One zero byte written over an entry's valid flag to free the slot.
   */
  private static final byte[] byteArrayInvalid = { 0 };
  private static File converterFile = null; 
  /**
   * Scratch buffers reused by every call, so calls into this class must not overlap.
   */
  private static byte[] header = new byte[CONVERTER_FILE_HEADER_LENGTH];
  private static byte[] tableEntry = new byte[TOTAL_NUMBER_OF_BYTES_PER_ENTRY];
  /**
   * Set when anything was written since open; closeConverterFile rewrites the header only then and
   * clears it.
   */
  private static boolean modifiedFlag = false;


  /**
   * Returns the system name for a Unicode name, creating a table entry when none matches. A hit in
   * the one-entry cache skips all file access. An empty name never uses the cache. Returns null on
   * an I/O error.
   */
  static String unicodeToSystem(String unicodeString, String suite, String vendor)
  {
    String systemName = null;
    if (unicodeString == null)
    {
      return null;
    }
    // A null cachedUnicodeName, set by deleteEntry or by a lookup in the table, disables the cache
    // until the next successful lookup; the cache holds only for the table of that lookup.
    if (cachedUnicodeName != null && 
        unicodeString.length() != 0 && 
        cachedUnicodeName.equals(unicodeString) &&
        converterFileName.equals(RecordStoreFile.buildPath("RMS_RC", suite, vendor)))
    { 
      return cachedSystemName;
    }
    try
    { 
      // Cleared before the lookup so that a lookup which fails or throws leaves no stale mapping
      // behind.
      cachedUnicodeName = null;
      openConverterFile(suite, vendor);
      systemName = searchFileName(unicodeString, suite, vendor); 
      closeConverterFile(suite, vendor); 
      // Only a lookup without error fills the cache.
      if (systemName != null && !converterError)
      {
        cachedUnicodeName = new String(unicodeString); 
        cachedSystemName = new String(systemName);
      }
      // A name already produced by searchFileName is still discarded if any step flagged an error.
      if (converterError)     
        systemName = null;    
      
      return systemName; }
    catch (IOException e) { return null; }
  }


  /**
   * Frees the entry named by a system name by zeroing its valid byte; for example "RS@3" is entry
   * 3 at offset 4 + 66 * 2 = 136. The count is not lowered, so searchFileName reuses the slot
   * later. The name must be the prefix followed by a decimal number, or parseInt throws
   * NumberFormatException.
   */
  static void deleteEntry(String name, String suite, String vendor) throws IOException
  {
    cachedUnicodeName = null;
    cachedSystemName = null;
    int status;
    openConverterFile(suite, vendor);
    int deleteEntryNr = Integer.parseInt(name.substring(filePrefix.length()));
    try
    {
      status = converterFile.seek(converterFileDescriptor, CONVERTER_FILE_HEADER_LENGTH + TOTAL_NUMBER_OF_BYTES_PER_ENTRY * (deleteEntryNr - 1)); 
      int bytesWritten = converterFile.write(converterFileDescriptor, byteArrayInvalid, 0, byteArrayInvalid.length);
      // Makes closeConverterFile rewrite the header after this write.
      modifiedFlag = bytesWritten > 0;
      if ((status < 0) || (bytesWritten != byteArrayInvalid.length))
      {
        File.debugWrite(RecordStoreFile.buildPath("RmsErrorLog.txt", suite, vendor), "IO-Error while executing deleteEntry (ConverterFile)");
        converterError = true;
      }
    }
    catch (IOException e) 
    {
      // Closes the table before rethrowing so the descriptor is not left open.
      closeConverterFile(suite, vendor);
      throw e;
    }
    closeConverterFile(suite, vendor); 
  }


  /**
   * Enumerates valid entries in table order, FIRST from index 0 and NEXT from the entry after
   * currentStore, and returns null when none remain or on error. Setting the cache to empty
   * strings disables it, because an empty name never passes the cache check.
   */
  static String getNextStoreName(int getMode, String suite, String vendor)
  {
    cachedUnicodeName = new String("");
    cachedSystemName = new String("");
    openConverterFile(suite, vendor); 
    int status;
    int startStore;
    if (getMode == FIRST)  
      startStore = 0;
    else                    
      startStore = currentStore+1;
    try 
    {
      for (int i = startStore; i < numberOfStores; i++)
      {
        // Entries are addressed by zero-based index here; for example i = 2 gives 4 + 66 * 2 =
        // 136.
        status = converterFile.seek(converterFileDescriptor, (CONVERTER_FILE_HEADER_LENGTH + TOTAL_NUMBER_OF_BYTES_PER_ENTRY*i));
        int bytesRead = converterFile.read(converterFileDescriptor, tableEntry, 0, TOTAL_NUMBER_OF_BYTES_PER_ENTRY);
        if ((status < 0) || (bytesRead != TOTAL_NUMBER_OF_BYTES_PER_ENTRY))
        {
          File.debugWrite(RecordStoreFile.buildPath("RmsErrorLog.txt", suite, vendor), "IO-Error while executing getNextStoreName (ConverterFile)");
          converterError = true;
        }
        if (tableEntry[ENTRY_HEADER_VALID_OFFSET] == VALID) 
        {
          // The length byte counts chars, so it is doubled to bytes; "abc" has 3, reads 6 bytes
          // and returns the name without its blank padding.
          String validString = new String(getString(tableEntry, ENTRY_HEADER_LENGTH, tableEntry[ENTRY_HEADER_LENGTH_OFFSET] *2));
          currentStore = i; 
          closeConverterFile(suite, vendor); 
          if (converterError)     
            validString = null;   
          return validString;
        } 
      }
      closeConverterFile(suite, vendor); 
      return null; }
    catch (java.io.IOException e) 
    {
      try 
      { 
        // Errors on close are swallowed, because the method already returns null.
        closeConverterFile(suite, vendor); 
      }
      catch (IOException j) 
      { }
      return null;
    }
  }


  /**
   * Expects the table to be open. It reads the entries one after another from offset 4 and
   * compares each stored name with the padded name; a match returns the prefix plus the 1-based
   * index. Otherwise it writes a new entry into the lowest free slot, or appends one, and returns
   * its name.
   */
  private static String searchFileName(String unicodeString, String suite, String vendor)

  {
    String fileNameString = null;
    int unicodeStringLength = unicodeString.length();
    // Names longer than 32 chars get no padding; the lookup can never match them, and storing one
    // throws ArrayIndexOutOfBoundsException, as an entry holds only 32 chars.
    int addWhitespace = NUMBER_OF_UNICODE_CHAR_PER_ENTRY - unicodeStringLength;
    // entries store the name padded with blanks to a fixed width
    StringBuffer unicodeStringBuffer = new StringBuffer(unicodeString);
    int i;
    for (i= 0; i < addWhitespace; i++)
    {
      unicodeStringBuffer.append(' '); 
    }
    int status;
    // A value past the last entry means no free slot has been seen yet.
    int freeEntry = numberOfStores + 1;
    try 
    {
      // With no entries there is nothing to read, so the seek is skipped.
      if ((numberOfStores != 0) && (0 > converterFile.seek(converterFileDescriptor, CONVERTER_FILE_HEADER_LENGTH)))
      {
        File.debugWrite(RecordStoreFile.buildPath("RmsErrorLog.txt", suite, vendor), "IO-Error while executing searchFileName1 (ConverterFile)");
        converterError = true;
      }
      for (i = 1; i <= numberOfStores; i++)
      {
        // There is no seek per entry; each read advances the file position by 66 bytes to the next
        // entry.
        if (TOTAL_NUMBER_OF_BYTES_PER_ENTRY != converterFile.read(converterFileDescriptor, tableEntry, 0, TOTAL_NUMBER_OF_BYTES_PER_ENTRY))
        {
          File.debugWrite(RecordStoreFile.buildPath("RmsErrorLog.txt", suite, vendor), "IO-Error while executing searchFileName2 (ConverterFile)");
          converterError = true;
        }
        if (tableEntry[ENTRY_HEADER_VALID_OFFSET] == INVALID)
        {
          // Only the first invalid entry is kept, because every later i is larger than it; the
          // lowest free slot is reused.
          if (i <= freeEntry) 
            freeEntry = i;
        }
        else
        {
          String entryString = new String(getString(tableEntry, ENTRY_HEADER_LENGTH, 2 * NUMBER_OF_UNICODE_CHAR_PER_ENTRY));
          if (entryString.equals(unicodeStringBuffer.toString()))
            return new StringBuffer().append(filePrefix).append(i).toString();
        }
      }
      // no free slot found: append a new entry at the end
      if (freeEntry > numberOfStores) 
      {
        numberOfStores++;     
        freeEntry = numberOfStores; 
      }
      tableEntry[ENTRY_HEADER_VALID_OFFSET] = VALID; 
      // Stores the unpadded length, so enumeration returns the name without blanks, while all 64
      // name bytes, padding included, are written.
      tableEntry[ENTRY_HEADER_LENGTH_OFFSET] = (byte) unicodeString.length(); 
      getByteArray(unicodeStringBuffer.toString(), tableEntry, ENTRY_HEADER_LENGTH); 
      fileNameString = new StringBuffer().append(filePrefix).append(freeEntry).toString();
      
      // freeEntry is 1-based; appending a 4th entry seeks to 4 + 3 * 66 = 202.
      status = converterFile.seek(converterFileDescriptor, CONVERTER_FILE_HEADER_LENGTH + ((freeEntry - 1) * TOTAL_NUMBER_OF_BYTES_PER_ENTRY) + ENTRY_HEADER_VALID_OFFSET);
      int bytesWritten = converterFile.write(converterFileDescriptor, tableEntry, 0, TOTAL_NUMBER_OF_BYTES_PER_ENTRY);
      modifiedFlag = bytesWritten > 0;
      try
      {
        String fullPath = RecordStoreFile.buildPath(fileNameString, suite, vendor);
        // Removes any store file left under this system name by an earlier owner of the slot; the
        // error when none exists is ignored.
        File.delete(fullPath);
      }
      catch(java.io.IOException e) 
      {
      }
      if ((status < 0) || (bytesWritten != TOTAL_NUMBER_OF_BYTES_PER_ENTRY))
      {
        File.debugWrite(RecordStoreFile.buildPath("RmsErrorLog.txt", suite, vendor), "IO-Error while executing searchFileName3 (ConverterFile)");
        converterError = true;
      }
    }
    catch (java.io.IOException e) 
    {
      return null;
    }
    return fileNameString;
  }


  /**
   * Builds the table path and resets the error flag, and creates an empty table when none exists.
   * Otherwise it opens the table, decodes the entry count from the 4-byte header and checks that
   * the file length equals 4 + 66 * count. For example, header bytes 00 00 01 02 give 258 entries,
   * so the file must be 17032 bytes long.
   */
  private static void openConverterFile(String suite, String vendor)
  {
    converterFileName = RecordStoreFile.buildPath("RMS_RC", suite, vendor);
    converterError = false;
    
    if (File.exists(converterFileName) < 0) 
    {
      createConverterFile(suite, vendor);
      return; 
    }
    try 
    {
      if (converterFile == null)  
        converterFile = new File();  
      converterFileDescriptor = converterFile.open(converterFileName);
      
      if ((converterFileDescriptor == -1) ||
          (converterFile.read(converterFileDescriptor, header, 0, CONVERTER_FILE_HEADER_LENGTH) != CONVERTER_FILE_HEADER_LENGTH))
      {
        File.debugWrite(RecordStoreFile.buildPath("RmsErrorLog.txt", suite, vendor), "IO-Error while executing openConverterFile");
        converterError = true;
      }
      
      // header holds the number of entries as a big-endian int
      numberOfStores = 0; 
      for (int i = 0, shift = CONVERTER_FILE_HEADER_LENGTH - 1; i < CONVERTER_FILE_HEADER_LENGTH; i++, shift--)
      {
        int unsignedByte;
        if (header[i] < 0) 
        {
          // Turns a negative byte into its unsigned value: byte -1 becomes 127 after the mask,
          // then 127 + 128 = 255.
          header[i] = (byte)(header[i] & 0x7f);
          unsignedByte = header[i] + 128;
        }
        else
          unsignedByte = header[i];
        numberOfStores += unsignedByte << (shift * 8);
      }
      
      if ((converterFile.length(converterFileDescriptor) - CONVERTER_FILE_HEADER_LENGTH) != 
          (TOTAL_NUMBER_OF_BYTES_PER_ENTRY * numberOfStores)) 
      {
        File.debugWrite(RecordStoreFile.buildPath("RmsErrorLog.txt", suite, vendor), "Unplausible length of ConverterFile");
        converterFile.close(converterFileDescriptor);
        // A length that does not match the count discards the whole table, and with it every name
        // mapping, then starts an empty one.
        File.delete(converterFileName); 
        createConverterFile(suite, vendor);
        converterError = true;
      }
    }
    catch (java.io.IOException e)
    { 
      converterError = true;
    } 
  }


  /**
   * Writes a header with a zero count and sets numberOfStores to 0. It relies on converterFileName
   * having been set by openConverterFile. modifiedFlag makes the later close rewrite the header.
   */
  private static void createConverterFile(String suite, String vendor)
  {
    header[0] = header[1] = header[2] = header[3] = (byte)0x00;
    numberOfStores = 0; 
    if (converterFile == null)  
      converterFile = new File();  
    try
    {
      converterFileDescriptor = converterFile.open(converterFileName);
      converterFile.write(converterFileDescriptor, header, 0, CONVERTER_FILE_HEADER_LENGTH);
      modifiedFlag = true;
    }
    catch (java.io.IOException e)
    {
      File.debugWrite(RecordStoreFile.buildPath("RmsErrorLog.txt", suite, vendor), "IO-Error while executing createConverterFile");
      converterError = true;
    }
  }


  /**
   * Encodes numberOfStores big-endian into the header (258 gives 00 00 01 02), writes it at offset
   * 0 only if something was modified, then closes the descriptor. If the write throws, it closes
   * and clears the flag before rethrowing.
   */
  private static void closeConverterFile(String suite, String vendor) throws IOException
  {
    int status;
    header[3] = (byte)(numberOfStores & 0xff);
    header[2] = (byte)(numberOfStores >> 8 & 0xff);
    header[1] = (byte)(numberOfStores >> 16 & 0xff); 
    header[0] = (byte)(numberOfStores >> 24 & 0xff); 
    if (modifiedFlag)         
    {
      try 
      {
        status = converterFile.seek(converterFileDescriptor, 0); 
        int bytesWritten = converterFile.write(converterFileDescriptor, header, 0, CONVERTER_FILE_HEADER_LENGTH);
        if ((status < 0) || (bytesWritten != CONVERTER_FILE_HEADER_LENGTH))
        {
          File.debugWrite(RecordStoreFile.buildPath("RmsErrorLog.txt", suite, vendor), "IO-Error while executing closeConverterFile");
          converterError = true;
        }
      }
      catch (java.io.IOException e)
      {
        converterFile.close(converterFileDescriptor);
        modifiedFlag = false;
        throw e;
      }
    }
    // Cleared so the next open-close cycle starts unmodified.
    modifiedFlag = false;
    if (converterFile.close(converterFileDescriptor) == -1)
    {
      File.debugWrite(RecordStoreFile.buildPath("RmsErrorLog.txt", suite, vendor), "IO-Error while executing closeConverterFile");
      converterError = true;
    }
  }


  /**
   * Writes each char as two bytes, high byte first, at offset + 2 * index; 'A' (0x0041) becomes 00
   * 41. The caller must leave room: 32 chars fill 64 bytes after offset 2 in an entry.
   */
  private static void getByteArray(String unicodeString, byte[] byteBuffer, int offset) throws IOException
  {
    int unicodeStrLen = unicodeString.length();
    int byteIndex, stringIndex;
    for (stringIndex = 0; stringIndex < unicodeStrLen; stringIndex++)
    {
      byteIndex = 2 * stringIndex + offset; 
      byteBuffer[byteIndex] =   (byte) (unicodeString.charAt(stringIndex) >> 8); 
      byteBuffer[byteIndex+1] = (byte) (unicodeString.charAt(stringIndex) & 0xff); 
    }
  }


  /**
   * Reverses getByteArray; len is in bytes, and masking with 0xff stops sign extension from
   * corrupting the char.
   */
  private static String getString(byte[] byteBuffer, int offset, int len)
  {
    StringBuffer unicodeStringBuffer = new StringBuffer(len/2);
    char unicodeChar;
    for (int i = 0; i < len; i+=2)
    {
      unicodeChar = (char)(((byteBuffer[offset + i] & 0xff)<<8) + (byteBuffer[offset + i + 1] & 0xff));
      unicodeStringBuffer.append(unicodeChar);
    }
    return unicodeStringBuffer.toString();
  }

}
