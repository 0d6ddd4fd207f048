package encoders;

import java.io.IOException;
import java.io.Writer;

public interface Serializer {
    void encode(Object src, Writer writer) throws IOException;

    /**
     * Unlike encode, it declares no checked exception.
     */
    String encodeToString(Object src);
}
