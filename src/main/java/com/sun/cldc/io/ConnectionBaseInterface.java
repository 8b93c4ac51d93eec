package com.sun.cldc.io;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * What every protocol class offers Connector: open the part of the URL after the scheme.
 */
public interface ConnectionBaseInterface
{
  /**
   * name is the URL without its scheme and colon, as Connector passes it.
   */
  public Connection openPrim(String name, int mode, boolean timeouts) throws IOException;
}
