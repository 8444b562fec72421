// Stand-in for Espressif's EspTouch library (not served): string to bytes.
package textutil;

import java.nio.charset.StandardCharsets;

public final class StringBytes {
    private StringBytes() {}

    public static byte[] toBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
