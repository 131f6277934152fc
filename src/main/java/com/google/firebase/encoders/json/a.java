/*
 * Singleton ObjectEncoder whose encode passes only the object to
 * JsonDataEncoderBuilder.access$3700 and ignores the context argument.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ObjectEncoder;

import java.io.IOException;

// Shared object encoder instance that delegates to JsonDataEncoderBuilder.
final class a implements ObjectEncoder {

    private static final a a = new a();

    private a() {

    }

    /**
     * Returns the one instance built at class load, so every caller shares it.
     */
    public static ObjectEncoder a() {
        return a;
    }

    @Override
    public final void encode(Object obj, Object ctx) throws IOException {
        JsonDataEncoderBuilder.access$3700(obj);
    }
}
