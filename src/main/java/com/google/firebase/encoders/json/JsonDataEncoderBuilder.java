package com.google.firebase.encoders.json;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;

// The default encoders that a (any object), b (String) and c (Boolean) delegate to.
public final class JsonDataEncoderBuilder {

    private JsonDataEncoderBuilder() {
    }

    // An object with no registered encoder cannot be written.
    static void access$3700(Object obj) {
        throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
    }

    static void access$3800(String value, ValueEncoderContext ctx) throws IOException {
        ctx.add(value);
    }

    static void access$3900(Boolean value, ValueEncoderContext ctx) throws IOException {
        ctx.add(value.booleanValue());
    }
}
