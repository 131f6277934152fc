/*
 * Singleton ValueEncoder for strings that hands each value and its context to
 * JsonDataEncoderBuilder.access$3800.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;

// Shared String value encoder instance that delegates to JsonDataEncoderBuilder.
final class b implements ValueEncoder {

    private static final b a = new b();

    private b() {

    }

    public static ValueEncoder a() {
        return a;
    }

    @Override
    public final void encode(Object obj, Object ctx) throws IOException {
        // A non-String value or a context that is not a ValueEncoderContext throws
        // ClassCastException before delegating.
        JsonDataEncoderBuilder.access$3800((String) obj, (ValueEncoderContext) ctx);
    }
}
