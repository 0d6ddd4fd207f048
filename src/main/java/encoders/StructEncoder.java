package encoders;

/**
 * Encodes a value as an object of named fields.
 */
public interface StructEncoder<V> extends Encoder<V, StructEncoderContext> {
}
