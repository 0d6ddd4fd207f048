package json.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import encoders.EncoderException;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonEncoderTest {

    static final class Point {
        final int x;
        final int y;

        Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    private static JsonEncoder encoder() {
        // Point has no built-in encoding and is encoded only through this registered encoder.
        return new JsonEncoder().register(registry -> registry.registerEncoder(Point.class,
                (point, context) -> context.add("x", point.x).add("y", point.y)));
    }

    @Test
    public void encodesValuesCollectionsDatesAndStructs() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("s", "text");
        map.put("n", 1.5);
        map.put("b", true);
        // A null value is written as null, not dropped.
        map.put("none", null);
        map.put("list", Arrays.asList(1, "two"));
        map.put("array", new int[]{3, 4});
        map.put("date", new Date(1700000000123L));
        map.put("point", new Point(1, 2));
        // Map order is kept, primitive arrays encode as lists, and dates encode as ISO-8601
        // strings in UTC with milliseconds.
        assertEquals("{\"s\":\"text\",\"n\":1.5,\"b\":true,\"none\":null,\"list\":[1,\"two\"],\"array\":[3,4],"
                + "\"date\":\"2023-11-14T22:13:20.123Z\",\"point\":{\"x\":1,\"y\":2}}", encoder().build().encodeToString(map));
        // Indented output uses two spaces and ": " between key and value.
        assertEquals("{\n  \"x\": 1,\n  \"y\": 2\n}", encoder().setIndentOutput(true).build().encodeToString(new Point(1, 2)));
    }

    @Test
    public void unregisteredTypeFailsAndLaterRegistrationReplacesBuiltIn() {
        try {
            new JsonEncoder().build().encodeToString(new Point(1, 2));
            fail();
        } catch (EncoderException e) {
            // Without a registered encoder, the failure names the type it could not encode.
            assertTrue(e.getMessage(), e.getMessage().endsWith("JsonEncoderTest.Point"));
        }
        // An encoder registered for Date replaces the built-in date string.
        JsonEncoder encoder = new JsonEncoder().registerEncoder(Date.class, (date, context) -> context.add("t", date.getTime()));
        assertEquals("{\"t\":5}", encoder.build().encodeToString(new Date(5)));
    }
}
