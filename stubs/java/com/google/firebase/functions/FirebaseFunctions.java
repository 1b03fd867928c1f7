// Stand-in for com.google.firebase.functions.FirebaseFunctions (Firebase Functions, which the build
// does not carry): only the members the app calls. The functions' address is the system property
// "sparkle.functions.url" (a stand-in server on 127.0.0.1); without it every call fails UNAVAILABLE.
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static FirebaseFunctions instance;

    private FirebaseFunctions() {
    }

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null)
            instance = new FirebaseFunctions();
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(System.getProperty("sparkle.functions.url"), name);
    }
}
