package com.veldevel.ocp.alarm.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.veldevel.ocp.common.json.JacksonFactory;
import com.veldevel.ocp.common.json.JsonUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Keeps texts within the sizes of the columns they are stored in.
 */
@Slf4j
public final class StringSizeUtils {

    private StringSizeUtils() {}

    /**
     * The text cut to at most maxSize characters; null stays null.
     */
    public static String fixIfOverSize(String text, int maxSize) {
        if (text == null || text.length() <= maxSize) {
            return text;
        }
        return text.substring(0, Math.max(maxSize, 0));
    }

    /**
     * A labels JSON object that fits in maxSize characters. Within the limit it is returned as is.
     * Over it, the longest label values are cut, longest first, until the object fits; the result
     * is still a valid JSON object with every label key. If the keys alone do not fit, labels are
     * dropped from the end.
     */
    public static String labelsJsonErrorIfOverSize(String labelsJson, int maxSize) {
        if (labelsJson == null || labelsJson.length() <= maxSize) {
            return labelsJson;
        }
        Map<String, String> labels;
        try {
            labels = JacksonFactory.jsonMapper().readValue(labelsJson,
                    new TypeReference<LinkedHashMap<String, String>>() {});
        } catch (JsonProcessingException e) {
            log.warn("labels json is not a JSON object of strings, cut it as text", e);
            return fixIfOverSize(labelsJson, maxSize);
        }
        log.warn("labels json size {} over {}, cut the longest label values", labelsJson.length(), maxSize);
        String json = JsonUtils.toJsonString(labels);
        while (json.length() > maxSize) {
            List<Map.Entry<String, String>> entries = new ArrayList<>(labels.entrySet());
            Map.Entry<String, String> longest = entries.stream()
                    .filter(e -> e.getValue() != null && !e.getValue().isEmpty())
                    .max(Comparator.comparingInt(e -> e.getValue().length()))
                    .orElse(null);
            if (longest == null) {
                if (labels.isEmpty()) {
                    return "{}";
                }
                labels.remove(entries.get(entries.size() - 1).getKey());
            } else {
                int over = json.length() - maxSize;
                String value = longest.getValue();
                // Cut at least half of the value, so few rounds are needed.
                int keep = Math.max(0, Math.min(value.length() / 2, value.length() - over));
                labels.put(longest.getKey(), value.substring(0, keep));
            }
            json = JsonUtils.toJsonString(labels);
        }
        return json;
    }
}
