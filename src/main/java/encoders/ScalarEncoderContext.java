package encoders;

import java.io.IOException;

public interface ScalarEncoderContext {
    /**
     * Each write returns a context, so calls can be chained.
     */
    ScalarEncoderContext writeString(String value) throws IOException;

    ScalarEncoderContext writeBoolean(boolean value) throws IOException;
}
