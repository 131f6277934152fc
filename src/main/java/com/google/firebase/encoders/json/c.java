/*
 * Singleton ValueEncoder for booleans that hands each value and its context to
 * JsonDataEncoderBuilder.access$3900.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;

// Shared Boolean value encoder instance that delegates to JsonDataEncoderBuilder.
final class c implements ValueEncoder {

    private static final c a = new c();

    private c() {

    }

    public static ValueEncoder a() {
        return a;
    }

    @Override
    public final void encode(Object obj, Object ctx) throws IOException {
        // Non-Boolean values or other context types throw ClassCastException, while null passes
        // both casts unchanged.
        JsonDataEncoderBuilder.access$3900((Boolean) obj, (ValueEncoderContext) ctx);
    }
}
