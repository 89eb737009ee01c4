/*
 * Checks the forms resolveJadProperty accepts: a plain value comes back unchanged, "jad:" plus a
 * name gives that JAD property, and a name, | and a link give the link with "&url=" and the
 * URL-encoded value appended, spaces as + and commas as %2C; with no such property, the link
 * alone.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// GMIDlet.resolveJadProperty against the JAD of the build (target/bolt.jad)
public class JadPropertyTest {
    @BeforeClass
    public static void start() {
        GameDriver.start();
    }

    private static String resolve(String value) {
        return GMIDlet.instance.resolveJadProperty(value);
    }

    @Test
    public void plainValueAndProperty() {
        assertEquals("http://localhost/", resolve("http://localhost/"));
        assertEquals("Bolt", resolve("jad:MIDlet-Name"));
    }

    @Test
    public void linkWithUrlEncodedProperty() {
        assertEquals("http://h/?a=1&url=Bolt+developers", resolve("jad:MIDlet-Vendor|http://h/?a=1"));
        assertEquals("http://h/?a=1&url=Bolt%2C+%2C+GMIDlet", resolve("jad:MIDlet-1|http://h/?a=1"));
        assertEquals("http://h/?a=1&url=1.0.0", resolve("jad:MIDlet-Version|http://h/?a=1"));
    }

    @Test
    public void linkAloneWithoutProperty() {
        assertEquals("http://h/?a=1", resolve("jad:No-Such-Property|http://h/?a=1"));
    }

    @Test
    public void propertyWhenLinkTooLong() {
        StringBuffer link = new StringBuffer("http://h/?a=");
        // At 112 characters, the vendor's 15 encoded characters would make 132 and the property
        // comes back alone, while the name would make 121 and is still appended.
        while (link.length() < 112) {
            link.append('x');
        }
        assertEquals("Bolt developers", resolve("jad:MIDlet-Vendor|" + link));
        assertEquals(link + "&url=Bolt", resolve("jad:MIDlet-Name|" + link));
    }
}
