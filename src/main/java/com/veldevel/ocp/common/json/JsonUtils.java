package com.veldevel.ocp.common.json;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

/**
 * Static JSON helpers over the shared mapper of {@link JacksonFactory}. Parsing blank text gives
 * null; malformed text throws an unchecked {@link IllegalArgumentException}. Writing never throws: a
 * value that cannot be written gives null (it is used inside log statements).
 */
@Slf4j
public final class JsonUtils {

    private JsonUtils() {}

    public static String toJsonString(Object obj) {
        try {
            return mapper().writeValueAsString(obj);
        } catch (JsonProcessingException | RuntimeException e) {
            log.warn("Failed to write JSON of {}: {}", obj == null ? null : obj.getClass().getName(), e.getMessage());
            return null;
        }
    }

    public static String toJson(Object obj) {
        return toJsonString(obj);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        return read(json, mapper().getTypeFactory().constructType(clazz));
    }

    public static <T> List<T> readValueList(String json, Class<T> elementClass) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        return read(json, mapper().getTypeFactory().constructCollectionType(List.class, elementClass));
    }

    public static <T> List<T> fromJsonList(String json, Class<T> elementClass) {
        return readValueList(json, elementClass);
    }

    /**
     * Parses into a generic type, e.g. {@code new TypeReference<Map<String, List<Long>>>() {}.getType()}.
     */
    public static <T> T fromJsonToType(String json, Type type) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        return read(json, mapper().getTypeFactory().constructType(type));
    }

    /**
     * Deep copy by a JSON round trip; null stays null.
     */
    public static <T> T clone(T obj, Class<T> clazz) {
        if (obj == null) {
            return null;
        }
        try {
            byte[] bytes = mapper().writeValueAsBytes(obj);
            return mapper().readValue(bytes, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to clone " + clazz.getName() + " by JSON", e);
        }
    }

    private static <T> T read(String json, JavaType type) {
        try {
            return mapper().readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid JSON for " + type + ": " + e.getMessage(), e);
        }
    }

    private static ObjectMapper mapper() {
        return JacksonFactory.jsonMapper();
    }
}
