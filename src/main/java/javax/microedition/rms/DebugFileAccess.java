/*
 * Writes debug text to the fixed file RmsDebug.txt through another package's debugWrite.
 */
package javax.microedition.rms;

import java.io.IOException;

class DebugFileAccess
{
  
  private static final String rmsDebugFile = "RmsDebug.txt";
  
  public static void write(String lineToWrite) throws IOException
  {
    com.siemens.icm.io.File.debugWrite(rmsDebugFile, lineToWrite);
  }
}
