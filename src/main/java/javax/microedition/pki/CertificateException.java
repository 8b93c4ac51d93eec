/*
 * Holds certificate failure reason codes as byte constants, and the values are not contiguous: 5,
 * 7 and 12 are unused. No constructor is declared, so only the no-argument default exists, and the
 * exception carries no code itself.
 */
package javax.microedition.pki;

import java.io.IOException;

/**
 * A certificate failed; the reason codes are those X509Certificate.CertMan2certException returns.
 */
public class CertificateException extends IOException
{
  public static final byte BAD_EXTENSIONS = 1;
  public static final byte CERTIFICATE_CHAIN_TOO_LONG = 2;
  public static final byte EXPIRED = 3;
  public static final byte UNAUTHORIZED_INTERMEDIATE_CA = 4;
  public static final byte NOT_YET_VALID = 6;
  public static final byte UNRECOGNIZED_ISSUER = 8;
  public static final byte UNSUPPORTED_SIGALG = 9;
  public static final byte INAPPROPRIATE_KEY_USAGE = 10;
  public static final byte BROKEN_CHAIN = 11;
  public static final byte UNSUPPORTED_PUBLIC_KEY_TYPE = 13;
  public static final byte VERIFICATION_FAILED = 14;
}
