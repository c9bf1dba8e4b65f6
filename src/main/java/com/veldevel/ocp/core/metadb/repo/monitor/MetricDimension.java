package com.veldevel.ocp.core.metadb.repo.monitor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.Objects;

/**
 * The dimension of a monitor metric (for example the statistic a metric group is split by). A
 * value class rather than an enum, so any stored text can be read. {@link #EMPTY} stands for "no
 * dimension" and its text is "".
 */
public final class MetricDimension {

    public static final MetricDimension EMPTY = new MetricDimension("");

    private final String value;

    private MetricDimension(String value) {
        this.value = value;
    }

    /**
     * Null or blank text gives {@link #EMPTY}; other text is kept as it is.
     */
    @JsonCreator
    public static MetricDimension of(String value) {
        if (value == null || value.trim().isEmpty()) {
            return EMPTY;
        }
        return new MetricDimension(value);
    }

    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof MetricDimension && Objects.equals(value, ((MetricDimension) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    /**
     * Stores the text of a dimension; a NULL or empty column reads as {@link #EMPTY}.
     */
    @Converter(autoApply = true)
    public static class DimensionConverter implements AttributeConverter<MetricDimension, String> {

        @Override
        public String convertToDatabaseColumn(MetricDimension attribute) {
            return attribute == null ? "" : attribute.value;
        }

        @Override
        public MetricDimension convertToEntityAttribute(String dbData) {
            return MetricDimension.of(dbData);
        }
    }
}
