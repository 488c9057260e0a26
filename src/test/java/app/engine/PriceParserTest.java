/*
 * Checks that AMTRoot.parseFarsiPrice reads the number out of a formatted price string, expecting
 * 12500 for the sample text.
 */
package app.engine;

import static org.junit.Assert.assertEquals;

import com.evriren.AMTRoot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriceParserTest {
    @Test
    public void farsiPriceGivesItsNumber() {
        assertEquals(12500, AMTRoot.parseFarsiPrice("۱۲٬۵۰۰ تومان"));
    }
}
