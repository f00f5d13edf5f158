/*
 * Singleton object encoder used as the default fallback. Every call throws EncodingException
 * naming the value's class.
 */
package json;

import encoders.EncodingException;
import encoders.ObjectEncoder;

final class UnsupportedTypeEncoder implements ObjectEncoder {
    private static final UnsupportedTypeEncoder INSTANCE = new UnsupportedTypeEncoder();

    private UnsupportedTypeEncoder() {
    }

    public static ObjectEncoder getInstance() {
        return INSTANCE;
    }

    @Override
    public void encode(Object obj, Object obj2) throws EncodingException {
        // getCanonicalName returns null for local and anonymous classes, so the message then reads
        // "null".
        throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
    }

}
