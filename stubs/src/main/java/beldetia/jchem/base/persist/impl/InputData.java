// Replaces InputData of the JChem base library (not available here), written from its callers.
package beldetia.jchem.base.persist.impl;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * One input value (structure, fingerprint bits, query or options), given as text or bytes,
 * converted to the other form on demand; null text and null bytes mean SQL NULL.
 */
public class InputData implements Serializable {
    private String string;
    private byte[] bytes;

    public InputData(String s) {
        string = s;
    }

    public InputData(byte[] b) {
        bytes = b;
    }

    public boolean isNull() {
        return string == null && bytes == null;
    }

    public boolean isEmpty() {
        return string != null ? string.isEmpty() : bytes != null && bytes.length == 0;
    }

    public String getAsString() {
        if (string == null && bytes != null) {
            string = ByteArrayConverterUtil.convertToString(bytes);
        }
        return string;
    }

    public byte[] getAsByteArray() throws UnsupportedEncodingException {
        if (bytes == null && string != null) {
            bytes = string.getBytes(ByteArrayConverterUtil.ENCODING);
        }
        return bytes;
    }

    @Override
    public String toString() {
        return isNull() ? "NULL" : getAsString();
    }
}
