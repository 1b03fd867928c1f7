package app.json;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;

/**
 * Gson under the name the code uses, with the class or type before the JSON.
 */
public class JsonParser {
    public final Gson gson;

    public JsonParser() {
        this(new Gson());
    }

    public JsonParser(Gson gson) {
        this.gson = gson;
    }

    public <T> T parse(Class<T> type, String json) {
        return gson.fromJson(json, type);
    }

    public <T> T parse(Class<T> type, Reader reader) {
        return gson.fromJson(reader, type);
    }

    public <T> T fromJson(Class<T> type, String json) {
        return gson.fromJson(json, type);
    }

    public <T> T fromJson(Class<T> type, Reader reader) {
        return gson.fromJson(reader, type);
    }

    public <T> T parseJson(Class<T> type, String json) {
        return gson.fromJson(json, type);
    }

    public <T> T readJson(Class<T> type, Reader reader) {
        return gson.fromJson(reader, type);
    }

    public <T> T fromJsonType(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object value) {
        return gson.toJson(value);
    }

    public void toJson(Object value, Appendable writer) {
        gson.toJson(value, writer);
    }

    public void toJson(Object value, Type type, Appendable writer) {
        gson.toJson(value, type, writer);
    }

    public JsonWriter newJsonWriter(Writer writer) throws IOException {
        return gson.newJsonWriter(writer);
    }
}
