package com.gigya.android.sdk.api;

import java.util.Map;

/** Stand-in for a Gigya API response: its fields by name. */
public class GigyaApiResponse {
    private final Map<String, Object> mFields;

    public GigyaApiResponse(Map<String, Object> fields) {
        mFields = fields;
    }

    public <T> T getField(String key, Class<T> clazz) {
        Object value = mFields.get(key);
        return clazz.isInstance(value) ? clazz.cast(value) : null;
    }
}
