package javax.microedition.io;

import javax.microedition.pki.Certificate;

/**
 * Describes the security of a secure connection.
 */
public interface SecurityInfo
{
  public Certificate getServerCertificate();

  public boolean isSecure();

  public String getProtocolVersion();

  public String getProtocolName();

  public String getCipherSuite();
}
