package plist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlistParserTest {
    @Test
    public void dictionariesBecomeNestedMapsAndOtherRootsFail() throws Exception {
        Map map = PlistParser.parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>n</key><integer>7</integer><key>a</key><array><string>p</string></array>"
                + "<key>d</key><dict><key>s</key><string>x</string></dict></dict></plist>");
        assertEquals(7, map.get("n"));
        assertArrayEquals(new Object[] {"p"}, (Object[]) map.get("a"));
        assertEquals("x", ((Map) map.get("d")).get("s"));
        assertThrows(Exception.class, () -> PlistParser.parse("<plist version=\"1.0\"><array/></plist>"));
        assertThrows(Exception.class, () -> PlistParser.parse("<plist><dict><key>k</key>"));
    }
}
