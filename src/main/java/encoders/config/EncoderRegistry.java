package encoders.config;

import encoders.StructEncoder;

/**
 * Self-typed, so registerEncoder returns the concrete registry and calls chain.
 */
public interface EncoderRegistry<T extends EncoderRegistry<T>> {
    <U> T registerEncoder(Class<U> clazz, StructEncoder<? super U> encoder);
}
