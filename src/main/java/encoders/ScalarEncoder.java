package encoders;

/**
 * Encodes a value as one scalar.
 */
public interface ScalarEncoder<V> extends Encoder<V, ScalarEncoderContext> {
}
