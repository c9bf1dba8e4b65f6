/*
 * Drives a VersionalProductFactory that builds an AlarmFilterSilencer from each SilencerConfig.
 * The builder records the filter id of every build in built and throws for a filter described as
 * "broken". Configurations are keyed by filter id and versioned by their modified time, so the
 * tests compare the identity of products, the build records and the number of changes that refresh
 * returns across successive refreshes.
 */
package com.veldevel.ocp.alarm.utils.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.veldevel.ocp.alarm.core.silence.AlarmFilterSilencer;
import com.veldevel.ocp.alarm.core.silence.SilencerConfig;
import com.veldevel.ocp.alarm.model.OcpAlarmFilter;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * A refresh keeps the products of unchanged configurations, rebuilds changed ones and drops the
 * keys that are gone, as the silencer, detector and aggregator factories rely on.
 */
class VersionalProductFactoryTest {

    private static final OffsetDateTime V1 = OffsetDateTime.parse("2024-01-01T00:00:00Z");
    /**
     * V2 only needs to differ from V1, so that a refresh sees a new version.
     */
    private static final OffsetDateTime V2 = V1.plusMinutes(1);

    /**
     * The filter ids in build order; each test instance starts with an empty list.
     */
    private final List<Long> built = new ArrayList<>();

    private final VersionalProductFactory<SilencerConfig, AlarmFilterSilencer> factory =
            new VersionalProductFactory<>(config -> {
                // Any configuration described as "broken" makes the build fail, for the failure
                // test.
                if ("broken".equals(config.getConfig().getDescription())) {
                    throw new IllegalStateException("cannot build");
                }
                built.add(config.getConfig().getId());
                return new AlarmFilterSilencer(config.getConfig());
            });

    @Test
    void refreshRebuildsOnlyWhatChanged() {
        // Two new keys count as two changes.
        assertEquals(2, factory.refresh(configs(filter(1, V1, null), filter(2, V1, null))));
        // The test takes index 0 and 1 as the products of ids 1 and 2.
        AlarmFilterSilencer first = factory.listProducts().get(0);
        AlarmFilterSilencer second = factory.listProducts().get(1);

        // Only key 2 has a new version, so there is one change and one rebuild.
        assertEquals(1, factory.refresh(configs(filter(1, V1, null), filter(2, V2, null))));
        assertSame(first, factory.listProducts().get(0), "unchanged version: the same product");
        assertNotSame(second, factory.listProducts().get(1));
        assertEquals(V2, factory.listProducts().get(1).getVersionTime());
        // Key 1 was built once and key 2 twice, the second time for V2.
        assertEquals(List.of(1L, 2L, 2L), built);

        // A removed key counts as one change.
        assertEquals(1, factory.refresh(configs(filter(1, V1, null))), "key 2 is gone");
        assertEquals(List.of(first), factory.listProducts());

        // An empty list is not read as every key being gone: the product of key 1 survives.
        assertEquals(0, factory.refresh(Collections.emptyList()), "an empty list changes nothing");
        assertEquals(List.of(first), factory.listProducts());
    }

    @Test
    void aConfigurationThatCannotBeBuiltDropsItsProduct() {
        factory.refresh(configs(filter(1, V1, null), filter(2, V1, null)));
        // A failed rebuild still counts as one change, and it removes key 2's V1 product instead
        // of keeping it.
        assertEquals(1, factory.refresh(configs(filter(1, V1, null), filter(2, V2, "broken"))));
        // Only key 1's V1 product is left.
        assertEquals(List.of(V1), factory.listProducts().stream().map(AlarmFilterSilencer::getVersionTime)
                .collect(Collectors.toList()));
    }

    /**
     * Sets only the id, the modified time used as version and the description that the builder
     * checks.
     */
    private static OcpAlarmFilter filter(long id, OffsetDateTime modified, String description) {
        OcpAlarmFilter filter = new OcpAlarmFilter();
        filter.setId(id);
        filter.setGmtModified(modified);
        filter.setDescription(description);
        return filter;
    }

    /**
     * Wraps each filter in a SilencerConfig, keeping the argument order.
     */
    private static List<SilencerConfig> configs(OcpAlarmFilter... filters) {
        return Stream.of(filters).map(SilencerConfig::new).collect(Collectors.toList());
    }
}
