package com.siemens.icm.io;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
* This class implements the output ports.<br>
* An output port is a set of output pins. The constructor of this class has to be
* initialized with a {@link java.util.Vector Vector} of the pins which should generate
* the output port. Their count or sequence dictates the bit allocation.
*/

public class OutPort
{
  /**
   * Native handle from openOutPort; set to -1 after release.
   */
  private int port = -1;
  private Vector pinsOfPort;

  /**
  * Definition of contructor for class OutPort
  *@param pins  A vector containing the names of the output pins
  *@param init   A vector containing the initial value for the output pins.
  * The values have to correspond with the elements of pins. The number of elements in init must correspond with
  * the number of elments in pins.
  */
  public OutPort(Vector pins, Vector init) throws IOException
  {
    Enumeration en;
    String     pinName;
    int        size, i, initSize;
    int [] pinsArray, initArray;

    // Pins and init must both be non-null, non-empty and of equal size; each init element must be
    // an Integer, otherwise a ClassCastException is thrown instead of an IOException.
    if (pins != null)
    {
      size = pins.size();
      if (size <= 0)
      {
        throw new IOException("Size of vector of pins not valid");
      }
      if (init != null)
      {
        initSize = init.size();
        if (initSize <= 0)
        {
          throw new IOException("Size of vector of pins not valid");
        }
        if (initSize != size)
        {
          throw new IOException("Number of pins and values not equal");
        }
        // The caller's Vector is kept as is, so getPins returns that same object and later changes
        // to it show through.
        pinsOfPort = pins;
        pinsArray = new int[size];
        initArray = new int[size];
        i = 0;
        for (en = pins.elements() ; en.hasMoreElements() ; i++)
        {
          pinName = (String)en.nextElement();
          // Only the names GPIO1 to GPIO10 are accepted, mapped to indexes 0 to 9; GPIO3 gives 2.
          // Any other name throws before the native port is opened.
          if (pinName.compareTo("GPIO1")==0)
          {
            pinsArray[i] = 0;
          }
          else if (pinName.compareTo("GPIO2")==0)
          {
            pinsArray[i] = 1;
          }
          else if (pinName.compareTo("GPIO3")==0)
          {
            pinsArray[i] = 2;
          }
          else if (pinName.compareTo("GPIO4")==0)
          {
            pinsArray[i] = 3;
          }
          else if (pinName.compareTo("GPIO5")==0)
          {
            pinsArray[i] = 4;
          }
          else if (pinName.compareTo("GPIO6")==0)
          {
            pinsArray[i] = 5;
          }
          else if (pinName.compareTo("GPIO7")==0)
          {
            pinsArray[i] = 6;
          }
          else if (pinName.compareTo("GPIO8")==0)
          {
            pinsArray[i] = 7;
          }
          else if (pinName.compareTo("GPIO9")==0)
          {
            pinsArray[i] = 8;
          }
          else if (pinName.compareTo("GPIO10")==0)
          {
            pinsArray[i] = 9;
          }
          else
          {
            throw new IOException("pin name "+pinName+" not valid");
          }
          initArray[i] = ((Integer)(init.elementAt(i))).intValue();
        }

        // The pin order in the vector sets the bit order that setValue and getValue use.
        port = openOutPort(pinsArray, initArray, size);
      }
      else
      {
        throw new IOException("Vector of pins not valid");
      }
    }
    else
    {
      throw new IOException("Vector of pins not valid");
    }
  }

  /**
  * Frees the output port
  */
  public void release() throws IOException
  {
    closeOutPort(port);
    port = -1;
  }

  /**
  * Sets the output port values. With size of vector of pins number of values possible.
  *@param value  Integer containing the values to set. Sequence of lower to higher pins is reverted
  * to the bit allocation of the integer.
  */
  public void setValue(int value) throws IOException
  {
    setOutPortValue(port, value);
  }

  /**
  * Returns current value of the output port<br>
  * Sequence of pins to bit is the same as setValue
  *@return  Integer containing the values of the port.
  */
  public int getValue() throws IOException
  {
    return(getOutPortValue(port));
  }

  public Vector getPins()
  {
    return(pinsOfPort);
  }

  private static native int openOutPort(int[] pins, int[] init, int pinCount) throws IOException;

  private static native void closeOutPort(int port) throws IOException;

  private static native void setOutPortValue(int port, int value) throws IOException;

  private static native int getOutPortValue(int port) throws IOException;

  protected native void finalize();
}
