/*
 * Part of the stand-in for the hosted back end (not the real service).
 * JSON through Jackson (which netty-socketio already brings) over Map / List / String / Number /
 * Boolean / null, plus a deep copy of such values.
 */
package com.vellator.stubs;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {
    /** Integers read as Long; non-finite doubles written as null. */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_LONG_FOR_INTS, DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .registerModule(new SimpleModule().addSerializer(new StdSerializer<>(Double.class) {
                @Override
                public void serialize(Double d, JsonGenerator g, SerializerProvider p) throws IOException {
                    if (Double.isFinite(d)) g.writeNumber(d);
                    else g.writeNull();
                }
            }));

    private Json() {}

    /** Parses JSON text; objects become LinkedHashMap, arrays ArrayList, integers Long, others Double. */
    public static Object parse(String text) {
        try {
            return MAPPER.readValue(text, Object.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Bad JSON: " + e.getOriginalMessage(), e);
        }
    }

    /** Serializes a value made of Map, Collection, String, Number, Boolean and null. */
    public static String write(Object v) {
        try {
            return MAPPER.writeValueAsString(v);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getOriginalMessage(), e);
        }
    }

    /** Deep copy of a JSON-like value (maps and lists are copied, leaves shared). */
    @SuppressWarnings("unchecked")
    public static <T> T copy(T v) {
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> r = new LinkedHashMap<>();
            m.forEach((k, x) -> r.put(String.valueOf(k), copy(x)));
            return (T) r;
        }
        if (v instanceof Collection<?> c) {
            List<Object> r = new ArrayList<>();
            for (Object x : c) r.add(copy(x));
            return (T) r;
        }
        return v;
    }
}
