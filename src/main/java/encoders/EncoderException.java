package encoders;

/**
 * Thrown when a value cannot be encoded.
 */
public class EncoderException extends RuntimeException {
    /**
     * Unchecked, so encoders can throw it where only IOException is declared.
     */
    public EncoderException(String message) {
        super(message);
    }
}
