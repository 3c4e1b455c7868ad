// Stand-in for the vendor printer SDK (net.posprinter), which no registry serves: only what the app calls.
package net.posprinter.utils;

import java.nio.charset.Charset;

public class StringUtils {
    /**
     * Text as the printer's GBK bytes.
     */
    public static byte[] strTobytes(String str) {
        return str.getBytes(Charset.forName("GBK"));
    }
}
