/*
 * Claims only boolean and Collection types: each value is first read whole as a JSON tree,
 * reshaped if it has a legacy form, and then handed to the adapter Gson would have used without
 * this factory, while writes go straight to that adapter.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collection;

/**
 * Reads older saved JSON shapes (for reading only; writing is unchanged):
 * booleans saved as numbers or strings (1/0, "1"/"0", "true"/"false", "yes"/"no"), and a single
 * object saved where a list is now expected, which becomes a one-element list.
 */
public class LegacyTypeAdapters {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> raw = type.getRawType();
            final boolean isBoolean = raw == boolean.class || raw == Boolean.class;
            final boolean isCollection = Collection.class.isAssignableFrom(raw);
            // Returning null lets Gson try its other factories for every other type.
            if (!isBoolean && !isCollection) {
                return null;
            }
            // getDelegateAdapter skips this factory, so the delegate is the next adapter in the
            // chain and reading does not loop back here.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // The shape is only known after the whole value is read; a JSON null reads as
                    // JsonNull, which is neither primitive nor object and passes to the delegate
                    // unchanged.
                    JsonElement element = elementAdapter.read(in);
                    if (isBoolean && element.isJsonPrimitive()) {
                        // For example "yes" becomes true, 2 becomes true and "0" becomes false.
                        element = new JsonPrimitive(toBoolean(element.getAsJsonPrimitive()));
                    } else if (isCollection && element.isJsonObject()) {
                        JsonArray array = new JsonArray();
                        array.add(element);
                        element = array;
                    }
                    return delegate.fromJsonTree(element);
                }
            };
        }
    };

    private static boolean toBoolean(JsonPrimitive value) {
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        if (value.isNumber()) {
            // Any nonzero number is true, so 0.5 reads as true.
            return value.getAsDouble() != 0;
        }
        String text = value.getAsString().trim();
        // Any other text, such as "no", "abc" or an empty string, reads as false; "1" must match
        // exactly after trimming.
        return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equals("1");
    }

    private LegacyTypeAdapters() {
    }
}
