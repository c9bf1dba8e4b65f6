package com.veldevel.ocp.alarm.utils.factory;

import java.time.OffsetDateTime;

/**
 * A product built from a versioned configuration; the version tells whether it must be rebuilt.
 */
public interface IVersionalProduct {

    /**
     * The version of the configuration this product was built from.
     */
    OffsetDateTime getVersionTime();
}
