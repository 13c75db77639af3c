package beldetia.jchem.cartridge.oraresident.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses tokens of the form name, divider, value, separated by a delimiter, into a map keyed by
 * the lower-cased name. Values keep their case. Repeatable options collect every value into a
 * list.
 */
public class CxOptions {

    /**
     * The  option-value delimiter.
     */
    private String delimiter;

    /**
     * The  option-value divider.
     */
    private char divider;

    /**
     * Contains the processed option name - option value pairs.
     */
    private final Map<String, Object> optMap = new HashMap<String, Object>();

    private final List<String> repeatableOptions = new ArrayList<String>();

    public CxOptions(String optionString) {
        this(null, optionString, " ", ':');
    }

    public CxOptions(String[] allowedOptions, String optionString) {
        this(allowedOptions, optionString, " ", ':');
    }
    
    public CxOptions(String[] allowedOptions, String optionString, String separator, char divider) {
        this(allowedOptions, null, optionString, separator, divider);
    }

    /**
     * Creates a <code>CxOptions</code> object from a string.
     * Expected format of the input string:
     * name1:value1 ... name2:value2 (options are separated by ONE space)
     * It is allowed to change the default token separator (i.e. the " "). 
     * In this case the first part of the input is as follows:
     * sep=, name1:value1,name2:value2....
     * or 
     * sep=_BLA_blA name1:value1_BLA_blA_name2:value2...
     * (I.e start with sep= end with a space - neither of them are part of the separator.)
     * 
     * For example:
     *   from:0 to:0 hydrogens implicit:true
     * 
     * @param optionString A string in the above discussed format.
     */
    public CxOptions(String[] allowedOptions, String[] repeatableOptions, String optionString, String separator, char divider) {

        // Repeatable names must be registered before parsing; otherwise a repeated name keeps only
        // its last value.
        if (repeatableOptions != null) {
            for (int i = 0; i < repeatableOptions.length; i++) {
                addRepeatableOption(repeatableOptions[i]);
            }
        }

        this.delimiter = separator;
        this.divider = divider;

        // Allowed names are lower-cased so that name matching ignores case.
        String[] lowerAllowedOptions = null;
        if (allowedOptions != null) {
            lowerAllowedOptions = new String[allowedOptions.length];
            for (int ix = 0; ix < lowerAllowedOptions.length; ix++) {
                lowerAllowedOptions[ix] = allowedOptions[ix].toLowerCase();
            }
        }

        if (optionString == null) {
            optionString = "";
        }

        // Blank input leaves the map empty and keeps the given separator.
        if (optionString.trim().length() == 0) {
            return;
        }

        //
        // Finds separator string in input...
        //
        if (optionString.startsWith("sep=")) {
            // The first space ends the separator, so a separator cannot contain a space. "sep=
            // a:b" gives an empty separator, which falls back to a single space.
            int firstSpacePos = optionString.indexOf(" ");

            if (firstSpacePos == -1) {
                throw new IllegalArgumentException(
                        "The separator string option must be ended with a space (which is not part of the separator string).");
            }
            this.delimiter = optionString.substring("sep=".length(), firstSpacePos);
            if(delimiter.length() == 0){
                delimiter = " ";
            }
            optionString = optionString.substring(firstSpacePos + 1);
        }

        //
        // Tokenizes the input using the separator
        //
        int lastIdx = (0 - this.delimiter.length());
        int nextIdx = optionString.indexOf(this.delimiter);
        
        while (nextIdx != -1) {
            String token = optionString.substring(lastIdx + this.delimiter.length(),nextIdx);
            if (token.length() > 0){
                processOption(lowerAllowedOptions, token, divider);
            }
            lastIdx = nextIdx;
            nextIdx = optionString.indexOf(this.delimiter, lastIdx + this.delimiter.length());
        }
        
        // Text after the last delimiter; a trailing delimiter leaves an empty token, which is
        // skipped.
        String token = optionString.substring(lastIdx
                + this.delimiter.length());
        if (token.length() > 0){
            processOption(lowerAllowedOptions, token, divider);
        }
    }

    private void processOption(String[] allowedOptions, String option,
            char divider) {
        if (allowedOptions == null) {
            processOption(option, divider);
        } else {
            processOptionCheckAllowed(allowedOptions, option, divider);
        }
    }

    /**
     * The first allowed name followed by the divider that prefixes the token wins. An unknown name
     * throws, with only the name in the message. A token with an empty name, such as ":x", is
     * silently ignored. An allowed name written without a divider also throws.
     */
    private void processOptionCheckAllowed(String[] allowedOptions,
            String option, char divider) {
        for (int ix = 0; ix < allowedOptions.length; ix++) {
            String extOpt = allowedOptions[ix] + divider;
            if (option.toLowerCase().startsWith(extOpt)) {
                String optValue = option.substring(extOpt.length());
                setOption(allowedOptions[ix], optValue);
                return;
            }
        }

        int idx = option.indexOf(divider);
        if (idx > -1) {
            option = option.substring(0, idx);
        }
        if (option.trim().length() == 0) {
            return;
        }

        throw new IllegalArgumentException("Illegal option: " + option);

    }
    

    /**
     * Accepts any name. The value is everything after the first divider, so it may itself contain
     * the divider. Neither part is trimmed: "a :b" gives the name "a ".
     */
    private void processOption(String option, char divider) {

        int nameEnd = option.indexOf(divider);
        if ( nameEnd == -1) {
            throw new IllegalArgumentException(
                    "Option without value: >" + option + "<");
        }

        int valueStart = nameEnd + 1;
        String name = option.substring(0, nameEnd);
        String value = option.substring(valueStart);
        setOption(name.toLowerCase(), value);
    }
    
    /**
     * Values of a repeatable option are appended in input order; for any other option the last
     * value wins.
     */
    private void setOption(String optionName, String optionValue) {
        optionName = optionName.toLowerCase();
        if(repeatableOptions.contains(optionName)) {
            List<String> valueList = (List<String>) optMap.get(optionName);
            if(valueList == null) {
                valueList = new ArrayList<String>();
                optMap.put(optionName, valueList);                
            }
            valueList.add(optionValue);
            return;
        }
        optMap.put(optionName, optionValue);
    }

    /**
     * Only "y" or "n", in any case, are accepted; any other value throws IllegalArgumentException.
     * An absent option returns def.
     */
    public boolean getBoolValue(String option, boolean def) {
        String value = getStringValue(option);
        if (value == null) {
            return def;
        }
        return getBooleanValue(option, value, def);
    }

    /**
     * Returns null if the option is not given.
     * 
     * @param option
     * @return
     */
    public Boolean getBoolValue(String option) {
        String value = getStringValue(option);
        if (value == null) {
            return null;
        }
        return getBooleanValue(option, value);
    }

    /**
     * 
     * @param name
     *            An option name or any other identifier which will be put in an
     *            Exception thrown in the case there is an error.
     * @param value
     * @return
     */
    public static boolean getBooleanValue(String name, String value, boolean def) {
        if (value == null) {
            return def;
        }
        if (value.equalsIgnoreCase("y")) {
            return true;
        }
        if (value.equalsIgnoreCase("n")) {
            return false;
        }
        throwBadOptionValueException(value.toCharArray(), name);
        return false;
    }

    /**
     * 
     * @param name
     *            An option name or any other identifier which will be put in an
     *            Exception thrown in the case there is an error.
     * @param value
     * @return null in the case the string is null.
     */
    public static Boolean getBooleanValue(String name, String value) {
        if (value == null) {
            return null;
        }
        if (value.equalsIgnoreCase("y")) {
            return new Boolean(true);
        }
        if (value.equalsIgnoreCase("n")) {
            return new Boolean(false);
        }
        throwBadOptionValueException(value.toCharArray(), name);
        // Unreachable: the call above always throws.
        return new Boolean(null);
    }

    /**
     * Returns the value of the option as a char[].
     * @param option An existing option name!
     * @return the value of the option as a char[].
     */
    public char[] getValue(String option) {
        String value = (String) optMap.get(option.toLowerCase());
        if (value == null) {
            return null;
        }
        return value.toCharArray();
    }

    /**
     * Returns the value of the option as a String.
     * @param option An existing option name!
     * @return the value of the option as a String.
     */
    public String getStringValue(String option) {
        // Do not use this for a repeatable option: its stored value is a List, and the String cast
        // throws ClassCastException.
        return (String) optMap.get(option.toLowerCase());
    }
    
    public String getStringValue(String option, String dfltValue) {
        String val = (String) optMap.get(option.toLowerCase());
        if(val == null) {
            return dfltValue;
        }
        return val;
    }

    /**
     * Returns the value of the option as an int.
     * @param option An existing option name!
     * @return the value of the option as an int.
     */
    public int getIntValue(String option,int dfltValue) {
        int v = dfltValue;
        String s = getStringValue(option);
        if(s != null) {
            // The value is not trimmed; " 5" or "x" throws NumberFormatException.
            v = Integer.parseInt(s);
        }
        return v;
    }

    /**
     * Bypasses the allowed-name check. Repeatable names are rejected so that their map entry stays
     * a List.
     */
    public void setOptionValue(String optName, String value) {
        if(repeatableOptions.contains(optName.toLowerCase())) {
            throw new IllegalArgumentException(optName + " is repeatable");
        }
        optMap.put(optName.toLowerCase(), value);
    }

    public void removeOption(String optName) {
        optMap.remove(optName.toLowerCase());
    }

    public boolean containsOptionName(String name) {
        return optMap.keySet().contains(name.toLowerCase());
    }

    /**
     * Register before the values are set. A value already stored as a single String is not
     * converted, and getValueList would then fail on the cast.
     */
    public void addRepeatableOption(String optionName) {
        repeatableOptions.add(optionName.toLowerCase());
    }

    /**
     * Returns null when the option was never given. The list returned is the stored one, so
     * changes to it show in this object.
     */
    public List<String> getValueList(String optionName) {
        optionName = optionName.toLowerCase();
        if(!repeatableOptions.contains(optionName)) {
            throw new IllegalArgumentException(optionName + " is not a repeatable option");
        }
        return (List<String>) optMap.get(optionName);
    }
    
    /**
     * Returns the options in a String format: a "sep=" prefix naming the
     * delimiter, then the options separated by the delimiter, each with
     * its name separated from the value by the divider.
     */
    @Override
    public String toString() {
        // Pairs come out in HashMap order, not input order, and names are lower-case. Each pair
        // ends with the delimiter, and when parsed again that trailing empty token is skipped.
        StringBuffer sb = new StringBuffer();

        if (delimiter != null) {
            sb.append("sep=").append(delimiter).append(" ");
        }

        for (Map.Entry<String, Object> e : optMap.entrySet()) {
            String name = e.getKey();
            List<?> values = e.getValue() instanceof List ? (List<?>) e.getValue() : Collections.singletonList(e.getValue());
            for (Object value : values) {
                sb.append(name).append(divider).append(value).append(delimiter);
            }
        }
        return sb.toString();
    }

    /**
     * Always throws. Callers still need an unreachable return because this method is declared
     * void.
     */
    public static void throwBadOptionValueException(char[] carr, String optionName) {
        throw new IllegalArgumentException("Value '" + new String(carr)
                + "' for option '" + optionName + "'");
    }
    
    /**
     * The main method for tests.
     * @param args Not used.
     */
    public static void main(String[] args) {
        
        
        String[] allowedOptions = new String[] { 
                "JCHEMPROPERTIESTABLE",
                "TABLESPACE",
                "STORAGE",
                "DEBUGLEVEL",
                "ABSOLUTESTEREO",
                "FP_SIZE",
                "FP_BIT",
                "PAT_LENGTH",
                "STD_CONFIG",
                "REGENERATETABLE",
                "BUILDTYPE",
                "PASSWORD",
                "STRUCTURALFP_CONFIG",
                "TABLETYPE",
                "AUTOCALCCT"};
        
        String[] repeatableOptions = new String[] {
                "AUTOCALCCT"
        };

        String param = "sep=! autoCalcCt=numeric(30,15);logp()!autoCalcCt=numeric(10,0);rotatableBondCount()!autoCalcCt=numeric(30,15);pKa(\"acidic\",\"2\")!JCHEMPROPERTIESTABLE=JCHEMPROPERTIES!tableType=anyStructures";
        // The "sep=!" prefix overrides the "," passed in, so tokens split on '!'. This keeps the
        // commas inside the autoCalcCt values, and the three values collect into one list in input
        // order.
        CxOptions jcOptions = new CxOptions(allowedOptions, repeatableOptions, param, ",",'=');
        
        String[] ctArray = null;
        List<String> ctlist= jcOptions.getValueList("AUTOCALCCT");
        if(ctlist != null) {
            ctArray = new String[ctlist.size()];
            ctlist.toArray(ctArray);
        }

        CxOptions o = new CxOptions(null);
        o.setOption("t", "na");
        // Prints "sep=  t:na ": the default space delimiter appears both after "sep=" and after
        // the pair.
        System.err.println(o.toString());
    }

   
}
