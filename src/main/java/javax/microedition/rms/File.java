/*
 * Wraps native file calls. Instance methods take an explicit handle, and static ones work by file
 * name. Most methods return native status codes that callers treat as failure when negative.
 * debugWrite opens, writes and closes a debug file on every call.
 */
package javax.microedition.rms;

import com.siemens.imp.misc.NativeMem;

import java.io.IOException;

final class File
{
  /**
   * Offset of the next debug write, shared by every file written through debugWrite and held only
   * in memory, so it starts at 0 each time the class loads.
   */
  private static int debugPosition = 0;

  private static final int INVALID_FD = -1;
  private static NativeMem memHelper = new NativeMem();
  /**
   * Only close writes this field, resetting it to INVALID_FD when the native close returns a
   * non-negative value.
   */
  private int theFileDescriptor = INVALID_FD;

  final int open(final String fileName) throws IOException
  {
    return sysOpen(fileName);
  }

  /**
   * Turns an IOException into -1, so callers see it as a missing file.
   */
  static final int exists(final String fileName)
  {
    try
    {
      return sysExists(fileName);
    }
    catch (IOException e)
    {
      return -1;
    }
  }

  final int seek(final int fileHandle, final int seekPosition) throws IOException
  {
    return sysSeek(fileHandle, seekPosition);
  }

  final int length(final int fileHandle) throws IOException
  {
    return sysLength(fileHandle);
  }

  final int close(final int fileHandle) throws IOException
  {
    final int returnValue = sysClose(fileHandle);
    if (returnValue >= 0)
    {
      theFileDescriptor = INVALID_FD;
    }
    return returnValue;
  }

  final int write(final int fileHandle, final byte[] bufferArray, final int offset, final int length) throws IOException
  {
    return sysWrite(fileHandle, bufferArray, offset, length);
  }

  final int read(final int fileHandle, final byte[] bufferArray, final int offset, final int length) throws IOException
  {
    return sysRead(fileHandle, bufferArray, offset, length);
  }

  static final int delete(final String fileName) throws IOException
  {
    return sysDelete(fileName);
  }

  static final native int spaceAvailable() throws IOException;

  /**
   * With both suite and vendor null it returns the storage path, and otherwise the shared path for
   * them. A null path throws IllegalArgumentException, and an IOException becomes a
   * NullPointerException.
   */
  static final String getPath(final String suite, final String vendor)
  {
    String absolutePath;
    try
    {
      if (suite == null & vendor == null)
      {
        absolutePath = getStoragePath();
      }
      else
      {
        absolutePath = getSharedPath(suite, vendor);
      }
      if (absolutePath == null)
      {
        throw new IllegalArgumentException("Filename null");
      }
      return absolutePath;
    }
    catch (IOException e)
    {
      throw new NullPointerException("getSharedPath failed");
    }
  }

  /**
   * Opens the file, seeks to debugPosition, writes the line's default-charset bytes, advances
   * debugPosition by their count and closes the file. Returns -1 on a native failure, 0 on any
   * exception, and otherwise the line's char count.
   */
  static final int debugWrite(final String rmsDebugFile, final String lineToWrite)
  {
    try
    {
      final int theFileDescriptor;
      if ((theFileDescriptor = File.sysDebugOpen(rmsDebugFile)) < 0)
      {
        return -1;
      }
      final byte[] bufferArray = lineToWrite.getBytes();
      // Seeking to the stored offset makes successive calls follow one another rather than
      // overwrite earlier lines.
      if (sysSeek(theFileDescriptor, File.debugPosition) < 0)
      {
        File.sysClose(theFileDescriptor);
        return -1;
      }
      if (sysWrite(theFileDescriptor, bufferArray, 0, bufferArray.length) < 0)
      {
        File.sysClose(theFileDescriptor);
        return -1;
      }
      File.debugPosition += bufferArray.length;
      if (File.sysClose(theFileDescriptor) < 0)
      {
        return -1;
      }
      return lineToWrite.length();
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  static final native int truncate(int theFD, int requestedLength) throws IOException;

  private static final native String getSharedPath(String path, String filename) throws IOException;

  private static final native String getStoragePath() throws IOException;

  private final native int sysOpen(String fileName) throws IOException;

  private static final native int sysDebugOpen(String fileName) throws IOException;

  private static final native int sysExists(String fileName) throws IOException;

  private static final native int sysClose(int fileHandle) throws IOException;

  private static final native int sysRead(int fileHandle, byte[] bufferArray, int offset, int length) throws IOException;

  private static final native int sysWrite(int fileHandle, byte[] bufferArray, int offset, int length) throws IOException;

  private static final native int sysSeek(int fileHandle, int seekPosition) throws IOException;

  private static final native int sysLength(int fileHandle) throws IOException;

  private static final native int sysDelete(String fileName) throws IOException;

  protected final native void finalize();
}
