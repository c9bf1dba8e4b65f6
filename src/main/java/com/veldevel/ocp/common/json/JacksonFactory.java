package com.veldevel.ocp.common.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Builds the shared JSON and YAML object mappers. Both ignore unknown properties (entities and DTOs
 * carry different field sets), accept beans without properties, and keep date-times as ISO text
 * with their original offset.
 */
public final class JacksonFactory {

    private static final ObjectMapper JSON_MAPPER = configure(new ObjectMapper());

    private static final ObjectMapper YAML_MAPPER = configure(new YAMLMapper());

    private JacksonFactory() {}

    /**
     * The shared JSON mapper; it must not be reconfigured by callers.
     */
    public static ObjectMapper jsonMapper() {
        return JSON_MAPPER;
    }

    /**
     * The shared YAML mapper, configured like the JSON one.
     */
    public static ObjectMapper yamlMapper() {
        return YAML_MAPPER;
    }

    private static <M extends ObjectMapper> M configure(M mapper) {
        mapper.registerModule(new JavaTimeModule());
        mapper.registerModule(new Jdk8Module());
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        return mapper;
    }
}
