/*
 * Collects per-class encoders and options, and build returns a DataEncoder that writes values as
 * JSON through JsonWriter. Encoders live in two maps, one for object encoders and one for value
 * encoders. Registering a class in one map removes it from the other, so a class has one encoder
 * kind at a time. String, Boolean and Date start with value encoders, and the fallback starts as
 * an encoder that always throws. Each encode call passes the builder's live maps and current
 * flags, so changes to the builder also affect encoders already built.
 */
package json;

import encoderconfig.Configurator;
import encoderconfig.EncoderConfig;

import encoders.DataEncoder;
import encoders.ObjectEncoder;
import encoders.ValueEncoder;
import encoders.ValueEncoderContext;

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

public final class JsonEncoderBuilder implements EncoderConfig<JsonEncoderBuilder> {
    private static final ObjectEncoder<Object> objectEncoder = UnsupportedTypeEncoder.getInstance();
    private static final ValueEncoder<String> stringEncoder = StringEncoder.getInstance();
    private static final ValueEncoder<Boolean> booleanEncoder = BooleanEncoder.getInstance();
    private static final DateEncoder dateEncoder = new DateEncoder();
    private ObjectEncoder<Object> fallbackEncoder;
    private boolean indentOutput;
    private final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders;

    /**
     * Read on every encode call, so it also changes the output of encoders built earlier.
     */
    public final JsonEncoderBuilder setIndentOutput(boolean b) {
        this.indentOutput = b;
        return this;
    }

    /**
     * Writes a Date as an ISO-8601 string in UTC with milliseconds. For example, new Date(0)
     * becomes "1970-01-01T00:00:00.000Z".
     */
    private static final class DateEncoder implements ValueEncoder {
        private static final DateFormat dateFormat;

        static {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat = simpleDateFormat;
            // UTC makes the literal 'Z' in the pattern correct. Otherwise the JVM default zone's
            // local time would be printed with a Z suffix.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        DateEncoder() {
        }

        @Override
        public void encode(Object obj, Object obj2) throws IOException {
            encodeDate((Date) obj, (ValueEncoderContext) obj2);
        }

        public void encodeDate(Date date, ValueEncoderContext context) throws IOException {
            context.writeString(dateFormat.format(date));
        }

    }

    /**
     * Starts with value encoders for String, Boolean and Date, the throwing fallback, and
     * indentation off.
     */
    public JsonEncoderBuilder() {
        HashMap hashMap = new HashMap();
        this.objectEncoders = hashMap;
        HashMap hashMap2 = new HashMap();
        this.valueEncoders = hashMap2;
        this.fallbackEncoder = objectEncoder;
        this.indentOutput = false;
        hashMap2.put(String.class, stringEncoder);
        hashMap2.put(Boolean.class, booleanEncoder);
        hashMap2.put(Date.class, dateEncoder);
        hashMap.remove(String.class);
        hashMap.remove(Boolean.class);
        hashMap.remove(Date.class);
    }

    /**
     * Lets a Configurator register encoders on this builder, then returns the builder for
     * chaining.
     */
    public JsonEncoderBuilder configure(Configurator configurator) {
        configurator.configure(this);
        return this;
    }

    /**
     * A later registration of either kind replaces an earlier one for the same class. For example,
     * registerEncoder(Date.class, e) displaces the default DateEncoder.
     */
    @Override
    public <T> JsonEncoderBuilder registerEncoder(Class<T> cls, ObjectEncoder<? super T> encoder) {
        this.objectEncoders.put(cls, encoder);
        this.valueEncoders.remove(cls);
        return this;
    }

    /**
     * The mirror of registerEncoder: the class moves to the value-encoder map and leaves the
     * object-encoder map.
     */
    public <T> JsonEncoderBuilder registerValueEncoder(Class<T> cls, ValueEncoder<? super T> encoder) {
        this.valueEncoders.put(cls, encoder);
        this.objectEncoders.remove(cls);
        return this;
    }

    public DataEncoder build() {
        return new DataEncoder() {
            @Override
            public String encodeToString(Object obj) {
                StringWriter stringWriter = new StringWriter();
                try {
                    encode(obj, stringWriter);
                } catch (IOException unused) {
                    // writing to a StringWriter does not fail
                }
                return stringWriter.toString();
            }

            @Override
            public void encode(Object obj, Writer writer) throws IOException {
                // A fresh JsonWriter per call picks up the builder's current encoders, fallback
                // and indentation. finish runs after the single top-level value is written.
                JsonWriter jsonWriter = new JsonWriter(writer, JsonEncoderBuilder.this.objectEncoders, JsonEncoderBuilder.this.valueEncoders, JsonEncoderBuilder.this.fallbackEncoder, JsonEncoderBuilder.this.indentOutput);
                jsonWriter.writeValue(obj, false);
                jsonWriter.finish();
            }
        };
    }

}
