package encoders.config;

/**
 * Registers a set of encoders on a registry.
 */
public interface EncoderSetup {
    /**
     * Accepts a registry of any type, so one setup serves every registry.
     */
    void configure(EncoderRegistry<?> registry);
}
