/*
 * Exposes a connection's handshake results through the SecurityInfo interface by forwarding each
 * call to the SSLStreamConnection it was built with, so each answer reflects that connection's
 * fields at the time of the call.
 */
package com.siemens.imp.io.tls;

import javax.microedition.io.SecurityInfo;
import javax.microedition.pki.Certificate;

class SSLSecurityInfo implements SecurityInfo
{
    private SSLStreamConnection parent;

    SSLSecurityInfo (SSLStreamConnection parent)
    {
        this.parent = parent;
    }

    public Certificate getServerCertificate()
    {
        return parent.getServerCertificate();
    }

    public boolean isSecure()
    {
        return parent.isSecure();
    }

    public String getProtocolVersion() {
        return parent.getProtocolVersion();
    }

    public String getProtocolName() {
        return parent.getProtocolName();
    }

    public String getCipherSuite()
    {
        return parent.getCipherSuite();
    }
}
