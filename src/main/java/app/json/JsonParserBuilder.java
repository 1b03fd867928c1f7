package app.json;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * GsonBuilder under the name the code uses, with the adapter before the type.
 */
public class JsonParserBuilder {
    public final GsonBuilder builder = new GsonBuilder();

    public JsonParserBuilder registerAdapter(Object typeAdapter, Type type) {
        builder.registerTypeAdapter(type, typeAdapter);
        return this;
    }

    public JsonParser build() {
        return new JsonParser(builder.create());
    }

    public com.google.gson.Gson create() {
        return builder.create();
    }
}
