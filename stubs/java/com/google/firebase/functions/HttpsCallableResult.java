// Stand-in for com.google.firebase.functions.HttpsCallableResult (Firebase Functions, which the
// build does not carry): only the members the app calls.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    /** The function's result: Map, List, String, Number, Boolean or null. */
    public Object getData() {
        return data;
    }
}
