package plist;

import com.dd.plist.PropertyListParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class PlistParser {
    /**
     * The plist's root dictionary as a Map, nested dictionaries as Maps (dd-plist does the parsing).
     * A payload that does not parse, or whose root is not a dictionary, throws.
     */
    public static Map parse(String text) throws Exception {
        // The text is encoded as UTF-8 before parsing, and a null text throws.
        return (Map) PropertyListParser.parse(text.getBytes(StandardCharsets.UTF_8)).toJavaObject();
    }
}
