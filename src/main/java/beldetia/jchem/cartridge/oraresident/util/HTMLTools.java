package beldetia.jchem.cartridge.oraresident.util;

import beldetia.jchem.cartridge.sharedorajcsrv.StringAndIntAndFormatterUtils;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * HTML and JavaScript-related text tools used by oraresident.
 */
public class HTMLTools
{

    private HTMLTools () {}
    
    

    /**
     * Converts LF, CR and CRLF line ends to LF.
     * @param eolSignature a string which is to be inserted just before each line end
     */
    public static String insertStringBeforeLineEnds (String input, String eolSignature) {
        // Line ends are normalised to LF first, so a CRLF pair gets one signature rather than two;
        // "a\r\nb" with "<br>" gives "a<br>\nb".
        String value = StringAndIntAndFormatterUtils.convertToUNIXStyle (input);
        value = StringAndIntAndFormatterUtils.replaceString (value, "\n", eolSignature + "\n");
        return value;
    }



    /**
     * Converts a string to be able to use it as a JavaScript string
     * constant (enclosed in either \" or '') containing e.g. a molfile.
     * Replaces \ -> \\ , "-> \" and '-> \'. Converts LF, CR and CRLF
     * line ends to JavaScript \n.
     */
    public static String convertForJavaScript (String input) {
        String value = StringAndIntAndFormatterUtils.convertToUNIXStyle (input);
        // Backslashes must be doubled before any other step; run later, this would also double the
        // escapes added below, so a"b would become a\\"b and end the string early.
        value = StringAndIntAndFormatterUtils.replaceString (value, "\\", "\\\\");
        // Runs after line-end normalisation, so CR and CRLF also come out as a single \n.
        value = StringAndIntAndFormatterUtils.replaceString (value, "\n", "\\n");
        value = StringAndIntAndFormatterUtils.replaceString (value, "\"", "\\\"");
        value = StringAndIntAndFormatterUtils.replaceString (value, "'", "\\'");
        return value;
    }



    /**
     * Converts a string to be able to use it as an applet parameter
     * value. Converts LF, CR and CRLF line ends to the backslash+LF
     * string.
     */
    public static String convertForAppletParameter (String input) {
        String value = StringAndIntAndFormatterUtils.convertToUNIXStyle (input);
        // Each line end becomes a backslash followed by the LF itself, so "a\nb" turns into
        // "a\\\nb" and keeps its line break.
        value = StringAndIntAndFormatterUtils.replaceString (value, "\n", "\\" + "\n");
        return value;
    }



    /**
     * Replaces the HTML markup characters &amp;, &lt;, &gt; and &quot; with their entities.
     */
    private static String escapeHTML (String input) {
        // The ampersand must be replaced first, or the ampersands in the entities added below
        // would be escaped again, giving &amp;lt;. Single quotes are left unchanged.
        String value = StringAndIntAndFormatterUtils.replaceString (input, "&", "&amp;");
        value = StringAndIntAndFormatterUtils.replaceString (value, "<", "&lt;");
        value = StringAndIntAndFormatterUtils.replaceString (value, ">", "&gt;");
        value = StringAndIntAndFormatterUtils.replaceString (value, "\"", "&quot;");
        return value;
    }



    private static String sqlExceptionToString (SQLException sqle) {
        StringBuffer msg = new StringBuffer
                (
                 "<p><font size=\"+1\">SQL error</font>\n"
                );
        
        // Walks the whole chain of SQL exceptions and writes one block per link. Only the message
        // is HTML-escaped; the state and vendor code go in as they are.
        while (sqle != null) {
            String s = sqle.getMessage();
            msg.append ("<p>SQLState: " + sqle.getSQLState() + "<br>\n");
            msg.append ("Message:  <font color=\"red\">" + escapeHTML (s) + "</font><br>\n");
            msg.append ("Vendor:   " + sqle.getErrorCode() + "<br>\n");
            sqle = sqle.getNextException();
        }

        return msg.toString();
    }

    

    /**
     * Converts a java exception to HTML error message.
     */
    public static String exceptionToString (Throwable e) {

        StringBuffer sb = new StringBuffer();
        
        /*
         *   Try figure out exception class, and call appropriate
         * methods to extract additional information:
         */
        
        try {
            // Rethrowing lets the catch clauses sort the exception by its runtime type. Nothing
            // escapes, because the last clause catches every Throwable.
            throw e;
        }
        catch (SQLException sqle) {
            sb.append (sqlExceptionToString (sqle));
        }
        catch (Throwable ex) {
            sb.append
                (
                 "<p><font size=\"+1\">Error:</font>\n"
                 + "<p><font color=\"red\">" + escapeHTML (ex.getMessage()) + "</font>"
                );
        }

        // The stack trace is appended in both cases, after the type-specific block.
        sb.append ("\n<p>");

        OutputStream os = new ByteArrayOutputStream();
        // The PrintWriter buffers its output, so the flush is needed before the stream holds the
        // trace.
        PrintWriter pw = new PrintWriter (os);
        e.printStackTrace (pw);
        pw.flush();
        // The bytes are decoded with the platform default charset.
        String s = os.toString();
        
        // Escaping must come before the <br> tags are inserted, or the tags would be escaped into
        // visible text.
        sb.append (insertStringBeforeLineEnds (escapeHTML (s), "<br>"));
        return sb.toString();
    }




    /**
     * Converts plain or HTML text to full HTML page.
     */
    public static String stringToPage (String text) {
        // The text is inserted as is, so plain text containing markup characters must be escaped
        // by the caller.
        return
            (
             "<html><body bgcolor=\"white\">"
             + text
             + "</body></html>"
            );
    }
    


    /**
     * Converts an exception to an HTML error page.
     */
    public static String exceptionToPage (Throwable e) {
        return stringToPage (exceptionToString (e));
    }



    /**
     * HTML representation of a java Color object. Returns null if
     * <em>color</em> is null.
     */
    public static String getHTMLColorString (Color color) {
        if (color == null) {
            return null;
        }
        // Packs the colour as 0xRRGGBB and drops alpha. For (0, 96, 255): 96*256+255 = 24831 =
        // 0x60ff.
        int c = color.getRed();
        c *= 256;
        c += color.getGreen();
        c *= 256;
        c += color.getBlue();
        String s = Integer.toHexString (c);
        // toHexString drops leading zeros, so "60ff" is padded to "0060ff".
        while (s.length() < 6) {
            s = "0" + s;
        }
        return "#" + s;
    }



    /**
     * Recognizes HTML color names and #RRGGBB expressions.
     * Is case-insensitive. Returns null if cannot return
     * a Color object.
     */
    public static Color getColor (String s) {
        // s must not be null. Names shorter than three characters, the length of "red", are
        // rejected below.
        s = s.trim();
        s = s.toLowerCase();
        if (s.length() < 3) {
            return null;
        }
        if (s.charAt (0) == '#') { // e.g. #0060ff
            // Only the full six-digit form is accepted. Shorthand forms such as #06f return null.
            if (s.length() != 7) {
                return null;
            }
            int code = 0;
            try {
                // Six hex digits fit in an int. The Color(int) constructor uses the low 24 bits as
                // RGB with full opacity.
                code = Integer.parseInt (s.substring (1), 16);
            }
            catch (NumberFormatException e) {
                return null;
            }
            return new Color (code);
        }
        if (s.equals ("black")) {
            return new Color (  0,    0,   0);
        }
        if (s.equals ("white")) {
            return new Color (255,  255, 255);
        }
        if (s.equals ("red")) {
            return new Color (255,    0,   0);
        }
        if (s.equals ("yellow")) {
            return new Color (255,  255,   0);
        }
        if (s.equals ("lime")) {
            return new Color (  0,  255,   0);
        }
        if (s.equals ("aqua")) {
            return new Color (  0,  255, 255);
        }
        if (s.equals ("blue")) {
            return new Color (  0,    0, 255);
        }
        if (s.equals ("fuchsia")) {
            return new Color (255,    0, 255);
        }
        if (s.equals ("gray")) {
            return new Color (128,  128, 128);
        }
        if (s.equals ("silver")) {
            return new Color (192,  192, 192);
        }
        if (s.equals ("maroon")) {
            return new Color (128,    0,   0);
        }
        if (s.equals ("olive")) {
            return new Color (128,  128,   0);
        }
        if (s.equals ("green")) {
            return new Color (  0,  128,   0);
        }
        if (s.equals ("teal")) {
            return new Color (  0,  128, 128);
        }
        if (s.equals ("navy")) {
            return new Color (  0,    0, 128);
        }
        if (s.equals ("purple")) {
            return new Color (128,    0, 128);
        }
        /* here come the predefined java Color constants: */
        if (s.equals ("cyan")) {
            return Color.cyan;
        }
        if (s.equals ("darkgray")) {
            return Color.darkGray;
        }
        if (s.equals ("lightgray")) {
            return Color.lightGray;
        }
        if (s.equals ("magenta")) {
            return Color.magenta;
        }
        if (s.equals ("orange")) {
            return Color.orange;
        }
        if (s.equals ("pink")) {
            return Color.pink;
        }
        if (s.equals ("brown")) {
            return new Color (0x5c3317);
        }
        if (s.equals ("darkgreen")) {
            return new Color (0x006400);
        }
        return null;
    }


}
