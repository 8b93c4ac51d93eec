/*
 * Holds the parsed fields of one X.509 certificate and exposes them through the MIDP `Certificate`
 * interface, plus two helpers for reporting chain-verification results. The fields are
 * package-private and have no setters, so apart from the constructor defaults they can only be
 * filled by direct assignment from the same package. A verification outcome is kept as a
 * certificate-manager code in `chainVerif`. `CertMan2certException` turns that code into a
 * `CertificateException` reason, and `certException2String` turns a reason into its name.
 * `toString` builds its text from the same getters that callers use, so each getter's unit
 * conversion also applies to the printed form.
 */
package com.siemens.imp.io.tls;

import com.siemens.debug.Debug;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.pki.Certificate;
import javax.microedition.pki.CertificateException;

public class X509Certificate implements Certificate
{

   static final boolean DebugTls=false;

   /**
    * Set to "X.509" by the constructor and returned unchanged by `getType`.
    */
   String type;    // X.509
   /**
    * Zero-based, so 0 means version 1; `getVersion` adds one when it reports it.
    */
   int version=0; // 0
   String serialNumber;
   int sigAlg;
   String subject;
   String issuer;
   /**
    * Both bounds are kept in seconds; `getNotBefore` and `getNotAfter` scale them to milliseconds.
    */
   long from=0L;
   long until=0L;
   String versionStr;
   String sigAlgName;
   String fromStr;
   String untilStr;

   /**
    * Holds one of the CM_ codes below; it starts as `CM_OK` and is read only by
    * `CertMan2certException`.
    */
   int chainVerif;  /* Cert Manager return code (internal use only) */

   /* Cert Manager return codes */
   public static final byte CM_OK =                             (byte) 0;
   /**
    * These codes serve as `case` labels in `CertMan2certException`, so they must stay distinct
    * compile-time constants, because duplicate labels do not compile.
    */
   public static final byte CM_ERR_NULL =                       (byte) 1;
   public static final byte CM_ERR_CORRUPT_CERT =               (byte) 2;
   public static final byte CM_ERR_UNSUPPORTED_SIG_ALG =        (byte) 3;
   public static final byte CM_ERR_VERIFICATION_FAILED =        (byte) 4;
   public static final byte CM_ERR_BAD_EXTENSIONS =             (byte) 5;
   public static final byte CM_ERR_NOT_YET_VALID=               (byte) 6;
   public static final byte CM_ERR_EXPIRED=                     (byte) 7;
   public static final byte CM_ERR_NOTFOUND=                    (byte) 8;
   public static final byte CM_ERR_UNRECOGNIZED_ISSUER=         (byte) 9;
   public static final byte CM_ERR_INITHASH =                   (byte) 10;
   public static final byte CM_ERR_UPDATEHASH =                 (byte) 11;
   public static final byte CM_ERR_FINALIZEHASH =               (byte) 12;
   public static final byte CM_ERR_CORRUPT_TIME =               (byte) 13;
   public static final byte CM_ERR_UNKNOWN_ENCODING =           (byte) 14;
   public static final byte CM_ERR_NO_MEM =                     (byte) 15;
   public static final byte CM_ERR_CORRUPT_PUBLIC_KEY=          (byte) 16;
   public static final byte CM_ERR_EXTERNAL=                    (byte) 17;
   public static final byte CM_ERR_CERTIFICATE_CHAIN_TOO_LONG = (byte) 18;
   public static final byte CM_ERR_INAPPROPRIATE_KEY_USAGE =    (byte) 19;
   public static final byte CM_ERR_UNSUPPORTED_PUBLIC_KEY_TYPE=(byte) 20;
   public static final byte CM_ERR_UNAUTHORIZED_INTERMEDIATE_CA=(byte) 21;
   public static final byte CM_ERR_BROKEN_CHAIN=                (byte) 22;
   public static final byte CM_ERR_TIMEOUTOFRANGE_TIME=         (byte) 23;
   public static final byte CM_ERR_UNSUPPORTED_KEY_SIZE=        (byte) 24;
   public static final byte CM_ERR_CHAINVALID_BUTEXPIRED=       (byte) 25;
   public static final byte CM_ERR_CHAINVALID_BUTSELFSIGNED=    (byte) 26;
   public static final byte CM_ERR_CHAINVALID_BUTSELFANDEXPIRED=(byte) 27;
   public static final byte CM_ERR_EXTENSION_NOT_FOUND=         (byte) 28;

   /**
    * Every other field keeps its Java default: strings null, `version` 0 and times 0. A fresh
    * instance therefore prints null names and a start and end of epoch zero.
    */
   public X509Certificate()
   {
      this.type = "X.509";
      this.chainVerif = CM_OK;
   }

   String subjectAltName;

   /**
    *  Returns the subject alternative name.
    *  @return  subject alternative name string
    */
   public String getSubjectAltName()
   {
      // Returns null unless the field was assigned after construction.
      Debug.Sec("J: X509Certificate.getSubjectAltName() = " + subjectAltName + "\n\r");
      return subjectAltName;
   }

   /** Converts from java.util.Date to String describing valid time
    *  for the certificate
    *  @param   date  java.util.Date object
    *  @return  String with date formatted
    */
   private static String date2str(Date date)
   {
      // Uses the default time zone. `Calendar.MONTH` is zero-based, hence the +1 below. Fields are
      // not zero-padded, so March 5, 2004 at 09:07:03 comes out as "3/5/2004 9:7:3".
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      StringBuffer buf = new StringBuffer();
      buf.append(c.get(Calendar.MONTH)+1);
      buf.append("/");
      buf.append(c.get(Calendar.DATE));
      buf.append("/");
      buf.append(c.get(Calendar.YEAR));
      buf.append(" ");
      buf.append(c.get(Calendar.HOUR_OF_DAY));
      buf.append(":");
      buf.append(c.get(Calendar.MINUTE));
      buf.append(":");
      buf.append(c.get(Calendar.SECOND));
      return buf.toString();
   }

/**
 * Maps `chainVerif` onto a `CertificateException` reason byte. Several manager codes collapse into
 * one reason, and `CM_OK` yields 0, which `certException2String` reports as "UNKNOWN".
 */
public byte CertMan2certException()
{
   Debug.Sec("J: X509Certificate.CertMan2certException() chainVerif = " + this.chainVerif + "\n\r");

   switch (this.chainVerif)
   {
      case CM_OK:
         return (byte) 0;

      case CM_ERR_CHAINVALID_BUTEXPIRED:
         return CertificateException.EXPIRED;

      // A chain that verified but ends in a self-signed certificate, whether expired or not, is
      // reported the same as an unknown issuer. The expiry is not reported here, whereas
      // `CM_ERR_CHAINVALID_BUTEXPIRED` above maps to `EXPIRED`.
      case CM_ERR_UNRECOGNIZED_ISSUER:
      case CM_ERR_CHAINVALID_BUTSELFANDEXPIRED:
      case CM_ERR_CHAINVALID_BUTSELFSIGNED:
         return CertificateException.UNRECOGNIZED_ISSUER;

      case CM_ERR_NOT_YET_VALID:
         return CertificateException.NOT_YET_VALID;

      case CM_ERR_EXPIRED:
         return CertificateException.EXPIRED;

      case CM_ERR_UNSUPPORTED_SIG_ALG:
         return CertificateException.UNSUPPORTED_SIGALG;

      case CM_ERR_CERTIFICATE_CHAIN_TOO_LONG:
         return CertificateException.CERTIFICATE_CHAIN_TOO_LONG;

      case CM_ERR_UNAUTHORIZED_INTERMEDIATE_CA:
         return CertificateException.UNAUTHORIZED_INTERMEDIATE_CA;

      case CM_ERR_INAPPROPRIATE_KEY_USAGE:
         return CertificateException.INAPPROPRIATE_KEY_USAGE;

      case CM_ERR_BROKEN_CHAIN:
         return CertificateException.BROKEN_CHAIN;

      case CM_ERR_BAD_EXTENSIONS:
      case CM_ERR_EXTENSION_NOT_FOUND:
         return CertificateException.BAD_EXTENSIONS;

      // Both key-size and corrupt-key failures are reported as an unsupported key type, because no
      // separate reason is returned for them.
      case CM_ERR_UNSUPPORTED_PUBLIC_KEY_TYPE:
      case CM_ERR_UNSUPPORTED_KEY_SIZE:
      case CM_ERR_CORRUPT_PUBLIC_KEY:
         return CertificateException.UNSUPPORTED_PUBLIC_KEY_TYPE;

      // Every code not listed falls here, including `CM_ERR_NULL`, `CM_ERR_CORRUPT_CERT`, the hash
      // and time errors, `CM_ERR_NO_MEM`, and any value outside 0–28.
      default:
         return CertificateException.VERIFICATION_FAILED;
   }
}
   /**
    *  Converts exception code of <code>CertificateException</code> to string
    *  @param reason   exception code (<code>CertificateException.EXPIRED</code>) etc.
    *  @see    javax.microedition.pki.CertificateException
    */

public String certException2String(byte reason)
{

   Debug.Sec("J: X509Certificate.certException2String() zz = " + reason +"\n\r");

   // Any byte without a matching case, such as the 0 produced for `CM_OK`, returns "UNKNOWN"
   // instead of throwing.
   switch (reason) {
   case CertificateException.BROKEN_CHAIN: return "BROKEN_CHAIN";
   case CertificateException.CERTIFICATE_CHAIN_TOO_LONG: return "CERTIFICATE_CHAIN_TOO_LONG";
   case CertificateException.EXPIRED:    return "EXPIRED";
   case CertificateException.INAPPROPRIATE_KEY_USAGE: return "INAPPROPRIATE_KEY_USAGE";
   case CertificateException.NOT_YET_VALID: return "NOT_YET_VALID";
   case CertificateException.UNSUPPORTED_PUBLIC_KEY_TYPE: return "UNSUPPORTED_PUBLIC_KEY_TYPE";
   case CertificateException.UNAUTHORIZED_INTERMEDIATE_CA: return "UNAUTHORIZED_INTERMEDIATE_CA";
   case CertificateException.UNRECOGNIZED_ISSUER: return "UNRECOGNIZED_ISSUER";
   case CertificateException.UNSUPPORTED_SIGALG: return "UNSUPPORTED_SIGALG";
   case CertificateException.VERIFICATION_FAILED: return "VERIFICATION_FAILED";
   case CertificateException.BAD_EXTENSIONS: return "BAD_EXTENSIONS";
   default: return "UNKNOWN";
   }
}


   /**
    *  Returns the subject's distinguished name from the certificate.
    *  @return  DN string.
    */
   public String getSubject()
   {
      Debug.Sec("J: X509Certificate.getSubject() = " + subject +"\n\r");
      return subject;
   }

   /**
    *  Returns the issuer's distinguished name from the certificate.
    *  @return  DN string.
    */
   public String getIssuer()
   {
      Debug.Sec("J: X509Certificate.getIssuer() = " + issuer +"\n\r");
      return issuer;
   }

   /**
    *  Returns the certificate's type.
    *  @return the type string
    */
   public String getType()
   {
      return type;
   }


   /**
    *  Returns the certificate's vesion.
    *  @return vesion string of the certificate, for X.509
    *   it should be "1", "2", "3"
    */
   public String getVersion()
   {
      // A stored 2 is reported as "3". The result is built from `version` alone.
      return Integer.toString(this.version+1);
   }

   /**
    *  Returns the certificate's signature algorithm name.
    *  It is <code>MD5withRSA</code>, <code>SHA1withRSA</code> or <code>MD2withRSA</code>.
    *  @return  signature algorithm name
    */
   public String getSigAlgName()
   {
      String sa;
      // Only codes 1–3 have names. Any other value is shown with its number, e.g. 5 gives "Unknown
      // ( CMA 5)".
      switch( sigAlg ) {
      case 1: sa="MD5withRSA"; break;
      case 2: sa="SHA1withRSA"; break;
      case 3: sa="MD2withRSA"; break;
      default: sa="Unknown ( CMA " + sigAlg+ ")";
      }

      Debug.Sec("J: X509Certificate.getSigAlgName() = " + sa +"\n\r");
      return( sa );
   }

   /**
    *  Returns the certificate's serial number.
    *  @return  serial number string
    */
   public String getSerialNumber()
   {
      Debug.Sec("J: X509Certificate.getSerialNumber() = " + serialNumber +"\n\r");

      return serialNumber;
   }

   /**
    *  Returns the parsed <em>not valid before</em> field from
    *  the certificate, in milliseconds.
    *  @return  Time in milliseconds
    *  @see     Date
    */
   public long getNotBefore()
   {
      Debug.Sec("J: X509Certificate.getNotBefore() = " + from +"\n\r");

      // Converts seconds to milliseconds, so a stored 1000000000 gives 1000000000000. With the
      // default 0 it returns the epoch.
      return  1000L * this.from;
   }

   /**
    *  Returns the parsed <em>not valid after</em> field form
    *  the certificate, in milliseconds.
    *  @return  Time in milliseconds.
    */
   public long getNotAfter()
   {
      Debug.Sec("J: X509Certificate.getNotAfter() = " + until +"\n\r");

      // Same scaling as `getNotBefore`; for example, 1 second returns 1000.
      return 1000L * this.until;
   }

   /**
    *  Returns a string representation of the certificate.
    *  @return  string representation of the certificate
    */
   public String toString ()
   {
      // The getters used here each write a `Debug.Sec` trace, so one `toString` call logs several
      // lines.
      StringBuffer sb = new StringBuffer();

      sb.append("[Type: ");
      sb.append(getType());
      sb.append("v");
      sb.append(getVersion());
      sb.append("\n");
      sb.append("Serial number: ");
      sb.append(getSerialNumber());
      sb.append("\n");
      sb.append("Subject: ");
      sb.append(getSubject());
      sb.append("\n");
      sb.append("Issuer: ");
      sb.append(getIssuer());
      sb.append("\n");
      sb.append("Valid from ");
      // The time is formatted by `date2str` in the default zone, and " GMT" is appended as fixed
      // text.
      sb.append(date2str(new Date (getNotBefore()))+ " GMT");
      sb.append(" until ");
      sb.append(date2str(new Date (getNotAfter()))+ " GMT");
      sb.append("\n");
      sb.append("Signature Algorithm: ");
      sb.append(getSigAlgName());
      sb.append("]");
      return sb.toString();

   }
}
