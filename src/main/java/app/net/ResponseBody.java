package app.net;

import java.io.Closeable;
import java.nio.charset.Charset;

import app.io.Buffer;
import app.io.BufferedSource;
import app.net.internal.Util;

/**
 * The body of a response: its content type, its length and the source of its bytes.
 */
public abstract class ResponseBody implements Closeable {
    /** Returns the charset of the content type, or UTF-8 if there is no content type. */
    private Charset charset() {
        MediaType contentType = contentType();
        return contentType != null ? contentType.charset(Util.UTF_8) : Util.UTF_8;
    }

    public static ResponseBody create(final MediaType contentType, final long contentLength,
                                      final BufferedSource source) {
        // Only the source is checked; contentType may be null, and contentLength is stored as
        // given without checking it against the source.
        if (source == null) throw new NullPointerException("source == null");
        return new ResponseBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return contentLength;
            }

            @Override
            public BufferedSource source() {
                return source;
            }
        };
    }

    /** Returns a new response body that transmits {@code content}. */
    public static ResponseBody createFromBytes(MediaType contentType, byte[] content) {
        Buffer buffer = new Buffer().write(content);
        // The length comes from the array, e.g. 5 bytes gives contentLength 5.
        return create(contentType, content.length, buffer);
    }

    /**
     * Returns the content type for this body. Returns null if there is no
     * content type.
     */
    public abstract MediaType contentType();

    /**
     * Returns the number of bytes in this response body.
     */
    public abstract long contentLength();

    /**
     * Returns the response as a stream of bytes.
     */
    public abstract BufferedSource source();

    /**
     * Returns the response as a string decoded with the charset of the content
     * type, or UTF-8 if there is none, and closes the source.
     */
    public final String string() {
        BufferedSource source = source();
        try {
            return source.readString(Util.bomAwareCharset(source, charset()));
        } finally {
            // The source is closed even if decoding throws; bodies from create() hand back that
            // same closed source on later calls.
            Util.closeQuietly(source);
        }
    }

    /**
     * Closes the source of the response body.
     */
    @Override public void close() {
        // For bodies from create() this closes the same source that string() reads and closes.
        Util.closeQuietly(source());
    }
}
