package json.encoder;

import encoders.EncoderException;
import encoders.ScalarEncoder;
import encoders.ScalarEncoderContext;
import encoders.Serializer;
import encoders.StructEncoder;
import encoders.StructEncoderContext;
import encoders.config.EncoderRegistry;
import encoders.config.EncoderSetup;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Encodes {@link Object Objects} of different types into their JSON counterparts. */
public final class JsonEncoder implements EncoderRegistry<JsonEncoder> {

    private static final ScalarEncoder<String> stringEncoder = (s, context) -> encodeString(s, context);
    private static final ScalarEncoder<Boolean> booleanEncoder = (b, context) -> encodeBoolean(b, context);
    private static final DateEncoder dateEncoder = new DateEncoder();

    /**
     * A class has at most one encoder across these two maps, because each register method removes
     * the class from the other map.
     */
    private final Map<Class<?>, StructEncoder<?>> objectEncoders = new HashMap<>();

    private final Map<Class<?>, ScalarEncoder<?>> valueEncoders = new HashMap<>();

    /**
     * Refers to a static field declared further down. This works because static fields are
     * initialized before any instance is built.
     */
    private StructEncoder<Object> fallbackEncoder = unsupportedEncoder;

    private boolean indentOutput = false;

    /**
     * Built-in encoders. Registering the same class again replaces them.
     */
    public JsonEncoder() {
        registerValueEncoder(String.class, stringEncoder);
        registerValueEncoder(Boolean.class, booleanEncoder);
        registerValueEncoder(Date.class, dateEncoder);
    }

    /**
     * Encoder to be used when no other suitable encoder is found.
     */
    private static final StructEncoder<Object> unsupportedEncoder =
            (o, context) -> encodeUnsupported(o, context);

    private static void encodeUnsupported(Object o, StructEncoderContext context) {
        // Reached for any value whose type has no registered encoder.
        throw new EncoderException("Couldn't find encoder for type " + o.getClass().getCanonicalName());
    }

    private static void encodeString(String value, ScalarEncoderContext context) throws IOException {
        context.writeString(value);
    }

    private static void encodeBoolean(Boolean value, ScalarEncoderContext context) throws IOException {
        context.writeBoolean(value);
    }

    /**
     * Applies the given configurator to this encoder.
     */
    public JsonEncoder register(EncoderSetup configurator) {
        configurator.configure(this);
        return this;
    }

    public JsonEncoder setIndentOutput(boolean indent) {
        this.indentOutput = indent;
        return this;
    }

    @Override
    public <T> JsonEncoder registerEncoder(Class<T> clazz, StructEncoder<? super T> encoder) {
        objectEncoders.put(clazz, encoder);
        valueEncoders.remove(clazz);
        return this;
    }

    /**
     * Registers a value encoder for the given class, replacing any object encoder registered for it.
     *
     * @param <T>          the class the encoder will be used for.
     * @param clazz        the {@link Class} to use the encoder for.
     * @param valueEncoder the {@link ScalarEncoder} to use when encoding class.
     * @return this {@code Encoder} for chaining methods calls.
     */
    public <T> JsonEncoder registerValueEncoder(Class<T> clazz, ScalarEncoder<? super T> valueEncoder) {
        valueEncoders.put(clazz, valueEncoder);
        objectEncoders.remove(clazz);
        return this;
    }

    /**
     * Builds and returns a {@link Serializer} with the current config.
     *
     * @return the newly built {@code Encoder}.
     */
    public Serializer build() {
        // The Serializer reads the fields each time encode runs, so registrations and
        // setIndentOutput calls made after build() still affect it.
        return new Serializer() {
            @Override
            public void encode(Object src, Writer writer) throws IOException {
                JsonWriterContext engine = new JsonWriterContext(writer,
                        objectEncoders,
                        valueEncoders,
                        fallbackEncoder,
                        indentOutput);

                engine.add(src, false);
                engine.close();
            }

            @Override
            public String encodeToString(Object src) {
                StringWriter result = new StringWriter();
                try {
                    this.encode(src, result);
                } catch (IOException impossible) {
                    // No I/O involved, won't happen.
                }
                return result.toString();
            }
        };
    }

    private static final class DateEncoder implements ScalarEncoder {

        /**
         * The pattern prints a literal 'Z', so the formatter must run in UTC, which the static
         * block below sets.
         */
        private static final DateFormat isoDateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        static {
            isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void encode(Object obj, Object context) throws IOException {
            // Raw interface entry point. A value that is not a Date, or a context of another type,
            // fails here with ClassCastException.
            encode((Date) obj, (ScalarEncoderContext) context);
        }

        public void encode(Date date, ScalarEncoderContext context) throws IOException {
            context.writeString(isoDateFormat.format(date));
        }
    }
}
