/*
 * Whole-file helpers: one writes a byte array to a file, the other reads a file fully into memory.
 * Both close their streams in finally, including when an error is thrown.
 */
package beldetia.jchem.cartridge.oraresident.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * FileOutputStream creates the file, or truncates an existing one, before writing.
     */
    public static void writeToFile(String outputFileName, byte[] decodedBytes)  throws IOException{

        FileOutputStream fios = null;
        try {
            fios = new FileOutputStream(new File(outputFileName));
            fios.write(decodedBytes);
            fios.flush();
        } finally {
            if (fios != null) {
                fios.close();
            }
        }        
    }

    
    
    /**
     * Reads the file one byte per read call until end of stream. An empty file yields a
     * zero-length array, and a missing file throws FileNotFoundException.
     */
    public static byte[] readBytesFromFile(String expectedFileName) throws IOException {

        File f = new File(expectedFileName);
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        byte[] expectedBytes = null;
        try {
            fis = new FileInputStream(f);
            baos = new ByteArrayOutputStream();
            int nextByte;
            while ((nextByte = fis.read()) != -1) {
                baos.write(nextByte);
            }
            expectedBytes = baos.toByteArray();
        } finally {
            if (baos != null) {
                baos.close();
            }

            if (fis != null) {
                fis.close();
            }
        }
        return expectedBytes;
    }
}
