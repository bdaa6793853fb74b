/*
 * Static helpers around one shared Jackson ObjectMapper that turn objects into JSON text and read
 * JSON text back into a given class.
 */
package com.valbetix.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 工具类，解析或序列化失败时返回 null
 */
public class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJson(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null result cannot tell unreadable input apart from the JSON literal null.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }
}
