// Stand-in for com.google.firebase.functions.HttpsCallableReference (Firebase Functions, which the
// build does not carry). It speaks the callable-function protocol over HTTP: POST <base>/<name>
// with {"data": ...}; the answer is {"result": ...} or {"error": {"status": ..., "message": ...}}.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpsCallableReference {
    private static final OkHttpClient client = new OkHttpClient();
    private final String baseUrl;
    private final String name;

    HttpsCallableReference(String baseUrl, String name) {
        this.baseUrl = baseUrl;
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        if (baseUrl == null || baseUrl.isEmpty()) {
            source.setException(new FirebaseFunctionsException("No functions address set", FirebaseFunctionsException.Code.UNAVAILABLE, null, null));
            return source.getTask();
        }
        new Thread(() -> {
            Gson gson = new Gson();
            String url = baseUrl.endsWith("/") ? baseUrl + name : baseUrl + "/" + name;
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(gson.toJson(Collections.singletonMap("data", data)), MediaType.get("application/json; charset=utf-8")))
                    .build();
            try (Response response = client.newCall(request).execute()) {
                String text = response.body() != null ? response.body().string() : "";
                JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                if (body.has("error")) {
                    JsonObject error = body.getAsJsonObject("error");
                    FirebaseFunctionsException.Code code;
                    try {
                        code = FirebaseFunctionsException.Code.valueOf(error.has("status") ? error.get("status").getAsString() : "INTERNAL");
                    } catch (IllegalArgumentException e) {
                        code = FirebaseFunctionsException.Code.INTERNAL;
                    }
                    source.setException(new FirebaseFunctionsException(error.has("message") ? error.get("message").getAsString() : code.name(), code, null, null));
                } else if (!response.isSuccessful() || !body.has("result")) {
                    source.setException(new FirebaseFunctionsException("HTTP " + response.code(), FirebaseFunctionsException.Code.INTERNAL, null, null));
                } else {
                    source.setResult(new HttpsCallableResult(gson.fromJson(body.get("result"), Object.class)));
                }
            } catch (IOException | RuntimeException e) {
                source.setException(new FirebaseFunctionsException(String.valueOf(e.getMessage()), FirebaseFunctionsException.Code.UNAVAILABLE, null, e));
            }
        }, "functions-" + name).start();
        return source.getTask();
    }
}
