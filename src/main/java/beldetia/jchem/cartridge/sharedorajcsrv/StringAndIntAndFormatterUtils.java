package beldetia.jchem.cartridge.sharedorajcsrv;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * String and number formatting helpers.
 */
public class StringAndIntAndFormatterUtils {

    private static final String PATTERN = "0.##########";

    private StringAndIntAndFormatterUtils() {
    }

    /** Converts CRLF and CR line ends to LF. */
    public static String convertToUNIXStyle(String s) {
        return s == null ? null : s.replace("\r\n", "\n").replace('\r', '\n');
    }

    /** Replaces every literal occurrence of find. */
    public static String replaceString(String s, String find, String replacement) {
        return s == null ? null : s.replace(find, replacement);
    }

    public static NumberFormat getNumberFormat() {
        return new DecimalFormat(PATTERN, DecimalFormatSymbols.getInstance(Locale.US));
    }

    public static NumberFormat getDecimalFormat(char decimalSeparator) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        symbols.setDecimalSeparator(decimalSeparator);
        return new DecimalFormat(PATTERN, symbols);
    }
}
