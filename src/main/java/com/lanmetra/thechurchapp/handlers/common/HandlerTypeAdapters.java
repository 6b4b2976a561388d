package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Handlers in JSON. Every handler is written as its toJson() object ({"handler": "list", "url":
 * "...", ...fields}). A value declared as ActionHandler or NavigationHandler is read
 * polymorphically: the matching handler class is created through NavigationHandler.CreateHandler
 * and filled, so writing and reading round-trip. A value declared as a concrete handler class is
 * read field by field into that class.
 */
public class HandlerTypeAdapters {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> raw = type.getRawType();
            // Returning null hands every non-handler type on to the next factory.
            if (!ActionHandler.class.isAssignableFrom(raw)) {
                return null;
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // These are exact class checks. A subclass, even of NavigationHandler, is read by
            // reflection into that class.
            final boolean polymorphic = raw == ActionHandler.class || raw == NavigationHandler.class;
            final boolean navigationOnly = raw == NavigationHandler.class;
            // Only concrete classes fetch a delegate. Polymorphic reads go through fromJsonElement
            // instead.
            final TypeAdapter<T> delegate = polymorphic ? null : gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        // Writing always uses toJsonTree, for concrete types too, so the "handler"
                        // key is present for a later polymorphic read.
                        elementAdapter.write(out, ((ActionHandler) value).toJsonTree());
                    }
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    if (!polymorphic) {
                        return delegate.read(in);
                    }
                    ActionHandler handler = ActionHandler.fromJsonElement(elementAdapter.read(in));
                    // Where a NavigationHandler is declared, an action handler that is not one
                    // reads as null instead of failing the cast.
                    if (navigationOnly && !(handler instanceof NavigationHandler)) {
                        return null;
                    }
                    return (T) handler;
                }
            };
        }
    };

    private HandlerTypeAdapters() {
    }
}
