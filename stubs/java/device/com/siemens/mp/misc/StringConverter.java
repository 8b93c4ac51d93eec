package device.com.siemens.mp.misc;

import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.commons.charset.GSMCharset;

/**
 * Module stand-in for the GSM text conversions of com.siemens.mp.misc.StringConverter: the GSM
 * 03.38 default alphabet with its extension table, one unpacked septet a byte, through
 * ch-commons-charset.
 */
public class StringConverter {

    public static byte[] Unicode2GSM0(String str) {
        if (!GSMCharset.canRepresent(str)) {
            throw new IllegalArgumentException("not in the GSM alphabet: " + str);
        }
        return CharsetUtil.CHARSET_GSM.encode(str);
    }

    public static String GSM2Unicode0(byte[] b) {
        return CharsetUtil.CHARSET_GSM.decode(b);
    }
}
