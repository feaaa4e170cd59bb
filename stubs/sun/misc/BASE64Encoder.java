/*
 * Stand-in for the JDK 8 class sun.misc.BASE64Encoder, which JDK 17 no longer
 * has: only the members that the callouts call, handing the work on to
 * java.util.Base64.
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {

    /** Returns the base64 text of the bytes, broken into lines. */
    public String encodeBuffer(byte[] buffer) {
        // Lines are joined by \r\n with nothing after the last. sun.misc.BASE64Encoder ends every
        // line, the last too, with the platform line separator.
        return Base64.getMimeEncoder().encodeToString(buffer);
    }
}
