/*
 * Singleton value encoder that casts the value to String and writes it as a string through the
 * ValueEncoderContext passed second.
 */
package json;

import encoders.ValueEncoder;
import encoders.ValueEncoderContext;

import java.io.IOException;

final class StringEncoder implements ValueEncoder {
    private static final StringEncoder INSTANCE = new StringEncoder();

    private StringEncoder() {
    }

    public static ValueEncoder getInstance() {
        return INSTANCE;
    }

    @Override
    public void encode(Object obj, Object obj2) throws IOException {
        ((ValueEncoderContext) obj2).writeString((String) obj);
    }

}
