/*
 * Registers one Uri adapter with Gson, which the factory returns for Uri and its subclasses,
 * declining every other type so other factories handle them.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Model values Gson cannot reflect: android.net.Uri is written as its string and read back with
 * Uri.parse.
 */
public class ModelTypeAdapters {
    private static final TypeAdapter<Uri> URI_ADAPTER = new TypeAdapter<Uri>() {
        @Override
        public void write(JsonWriter out, Uri value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.toString());
            }
        }

        @Override
        public Uri read(JsonReader in) throws IOException {
            // nextString would throw on a JSON null, so the null token is consumed first and null
            // is returned.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // The text written by toString is parsed back, so a Uri round-trips through its string
            // form.
            return Uri.parse(in.nextString());
        }
    };

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // isAssignableFrom also matches fields declared as a subclass of Uri.
            if (Uri.class.isAssignableFrom(type.getRawType())) {
                return (TypeAdapter<T>) URI_ADAPTER;
            }
            return null;
        }
    };

    private ModelTypeAdapters() {
    }
}
