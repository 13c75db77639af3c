// Replaces ByteArrayConverterUtil of the JChem base library (not available here), written from its callers.
package beldetia.jchem.base.persist;

import java.nio.charset.StandardCharsets;

/** Converts between text and bytes with the one fixed encoding, UTF-8. */
public class ByteArrayConverterUtil {
    public static final String ENCODING = "UTF-8";

    public static String convertToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] convertToByteArray(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
