/*
 * Copies the stream into an in-memory buffer 4096 bytes per read and decodes UTF-8 only once at
 * the end, so a multi-byte character split across two reads still decodes whole.
 */
package dranozo.sdk.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Streams {
    /** Reads the stream to its end as UTF-8 text, then closes it. */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream stream = in) {
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
