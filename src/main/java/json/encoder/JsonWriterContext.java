package json.encoder;

import android.util.JsonWriter;

import encoders.ScalarEncoder;
import encoders.ScalarEncoderContext;
import encoders.StructEncoder;
import encoders.StructEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Writes one value as JSON. Registered encoders come first, so a registration replaces the
 * built-in handling of its class; a value nothing handles goes to the fallback encoder.
 */
final class JsonWriterContext implements ScalarEncoderContext, StructEncoderContext {

    private final JsonWriter jsonWriter;
    private final Map<Class<?>, StructEncoder<?>> objectEncoders;
    private final Map<Class<?>, ScalarEncoder<?>> valueEncoders;
    private final StructEncoder<Object> fallbackEncoder;

    JsonWriterContext(Writer writer, Map<Class<?>, StructEncoder<?>> objectEncoders,
            Map<Class<?>, ScalarEncoder<?>> valueEncoders, StructEncoder<Object> fallbackEncoder,
            boolean indentOutput) {
        this.jsonWriter = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        if (indentOutput) {
            // Two spaces per level; without this the output is compact.
            jsonWriter.setIndent("  ");
        }
    }

    /**
     * Writes value. JsonEncoder passes inline as false, so a struct always goes into an object of
     * its own.
     */
    @SuppressWarnings("unchecked")
    JsonWriterContext add(Object value, boolean inline) throws IOException {
        if (value == null) {
            jsonWriter.nullValue();
            return this;
        }
        // Encoders are looked up by exact class, so a subclass of a registered class falls to the
        // built-in handling.
        StructEncoder<Object> objectEncoder = (StructEncoder<Object>) objectEncoders.get(value.getClass());
        if (objectEncoder != null) {
            return addStruct(objectEncoder, value);
        }
        // A struct encoder wins when a class has both kinds registered.
        ScalarEncoder<Object> valueEncoder = (ScalarEncoder<Object>) valueEncoders.get(value.getClass());
        if (valueEncoder != null) {
            valueEncoder.encode(value, this);
            return this;
        }
        // Strings and booleans have no built-in case here. They need a registered scalar encoder
        // or go to the fallback as an object.
        if (value instanceof Number) {
            jsonWriter.value((Number) value);
        } else if (value.getClass().isArray()) {
            jsonWriter.beginArray();
            // Array.get boxes elements, so primitive arrays work too.
            for (int i = 0; i < Array.getLength(value); i++) {
                add(Array.get(value, i), false);
            }
            jsonWriter.endArray();
        } else if (value instanceof Collection) {
            jsonWriter.beginArray();
            for (Object item : (Collection<?>) value) {
                add(item, false);
            }
            jsonWriter.endArray();
        } else if (value instanceof Map) {
            jsonWriter.beginObject();
            // Keys are written with String.valueOf: a null key becomes "null", and keys 1 and "1"
            // both give the name "1".
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                add(String.valueOf(entry.getKey()), entry.getValue());
            }
            jsonWriter.endObject();
        } else {
            addStruct(fallbackEncoder, value);
        }
        return this;
    }

    private JsonWriterContext addStruct(StructEncoder<Object> encoder, Object value) throws IOException {
        // The encoder writes only fields; the braces come from here.
        jsonWriter.beginObject();
        encoder.encode(value, this);
        jsonWriter.endObject();
        return this;
    }

    @Override
    public JsonWriterContext add(String name, Object value) throws IOException {
        // JsonWriter throws IllegalStateException if no object is open.
        jsonWriter.name(name);
        return add(value, false);
    }

    @Override
    public JsonWriterContext writeString(String value) throws IOException {
        jsonWriter.value(value);
        return this;
    }

    @Override
    public JsonWriterContext writeBoolean(boolean value) throws IOException {
        jsonWriter.value(value);
        return this;
    }

    void close() throws IOException {
        // Flushes only; the Writer stays open for its owner.
        jsonWriter.flush();
    }
}
