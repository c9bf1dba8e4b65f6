package com.veldevel.ocp.alarm.utils.factory;

import java.time.OffsetDateTime;
import java.util.function.Function;

import lombok.Getter;

/**
 * Wraps a configuration with the key that identifies it and the version it has. Key and version
 * are computed once, when the wrapper is built.
 *
 * @param <T> the configuration type
 */
@Getter
public class VersionalConfigWrapper<T> {

    private final T config;

    private final String key;

    private final OffsetDateTime versionTime;

    public VersionalConfigWrapper(T config, Function<T, String> keyFunction,
            Function<T, OffsetDateTime> versionFunction) {
        this.config = config;
        this.key = keyFunction.apply(config);
        this.versionTime = versionFunction.apply(config);
    }
}
