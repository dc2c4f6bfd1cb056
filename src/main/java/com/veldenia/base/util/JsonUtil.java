package com.veldenia.base.util;

import com.google.gson.Gson;

import java.io.Reader;

/**
 * Shared Gson instance of the SDK. Parse errors are thrown to the caller.
 */
public class JsonUtil {

    private static JsonUtil instance;
    private final Gson gson = new Gson();

    public static synchronized JsonUtil getInstance() {
        if (instance == null) {
            instance = new JsonUtil();
        }
        return instance;
    }

    public <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public <T> T fromJson(Reader reader, Class<T> clazz) {
        return gson.fromJson(reader, clazz);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
