package encoders;

import java.io.IOException;

/**
 * Fields are written in the order of the add calls.
 */
public interface StructEncoderContext {
    /**
     * Writes one named field of the object being encoded.
     */
    StructEncoderContext add(String name, Object value) throws IOException;
}
