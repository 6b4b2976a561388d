package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Nested JSON sent as text: where an object or a list is expected and the value is a string
 * holding a JSON object or array (for example "actions": "[{\"handler\":...}]"), the string is
 * parsed and read as that object or list. Writing is unchanged.
 */
public class NestedTypeAdapters {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> raw = type.getRawType();
            // Scalars and JsonElement are left alone, so a String field keeps text that starts
            // with "{" as plain text.
            if (raw.isPrimitive() || raw.isEnum() || raw == String.class || Number.class.isAssignableFrom(raw)
                    || raw == Boolean.class || raw == Character.class || JsonElement.class.isAssignableFrom(raw)) {
                return null;
            }
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // Only a string token is inspected. Real objects, arrays and nulls go straight
                    // to the delegate.
                    if (in.peek() != JsonToken.STRING) {
                        return delegate.read(in);
                    }
                    String text = in.nextString();
                    String trimmed = text.trim();
                    // For example, the text "[1,2]" is read as the array [1,2]. Text that starts
                    // with "{" or "[" but is not valid JSON makes JsonParser throw.
                    if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                        return delegate.fromJsonTree(JsonParser.parseString(trimmed));
                    }
                    // Any other string goes to the delegate untrimmed, exactly as if this adapter
                    // were not there.
                    return delegate.fromJsonTree(new JsonPrimitive(text));
                }
            };
        }
    };

    private NestedTypeAdapters() {
    }
}
