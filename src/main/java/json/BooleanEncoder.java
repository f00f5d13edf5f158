/*
 * Singleton value encoder that casts the value to Boolean and writes it through the
 * ValueEncoderContext given as second argument.
 */
package json;

import encoders.ValueEncoder;
import encoders.ValueEncoderContext;

import java.io.IOException;

final class BooleanEncoder implements ValueEncoder {
    private static final BooleanEncoder INSTANCE = new BooleanEncoder();

    private BooleanEncoder() {
    }

    public static ValueEncoder getInstance() {
        return INSTANCE;
    }

    @Override
    public void encode(Object obj, Object obj2) throws IOException {
        ((ValueEncoderContext) obj2).writeBoolean((Boolean) obj);
    }

}
