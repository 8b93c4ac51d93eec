/*
 * Read-only view of a certificate's names, type, algorithm, serial number and validity period.
 */
package javax.microedition.pki;

/**
 * The common fields of a certificate.
 */
public interface Certificate
{
  public String getSubject();

  public String getIssuer();

  public String getType();

  public String getVersion();

  public String getSigAlgName();

  public long getNotBefore();

  public long getNotAfter();

  public String getSerialNumber();
}
