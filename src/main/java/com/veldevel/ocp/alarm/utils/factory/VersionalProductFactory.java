package com.veldevel.ocp.alarm.utils.factory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Keeps one product per configuration key. A refresh keeps the products whose configuration
 * version is unchanged (products may hold state), builds new ones for new or changed
 * configurations and drops the keys that are gone. Readers see a consistent snapshot: each
 * refresh swaps in a new map.
 *
 * @param <C> the configuration wrapper type
 * @param <P> the product type
 */
@Slf4j
public class VersionalProductFactory<C extends VersionalConfigWrapper<?>, P extends IVersionalProduct> {

    private final IVersionalProductCreator<C, P> creator;

    private volatile Map<String, P> products = Collections.emptyMap();

    public VersionalProductFactory(IVersionalProductCreator<C, P> creator) {
        this.creator = creator;
    }

    /**
     * Brings the products in line with the configurations. An empty or null list changes nothing
     * (use {@link #clear()} to drop every product). A configuration whose product cannot be built
     * is logged and left out; the product of its key, if any, is dropped.
     *
     * @return the number of products created, replaced or removed
     */
    public synchronized int refresh(List<C> configs) {
        if (CollectionUtils.isEmpty(configs)) {
            return 0;
        }
        Map<String, P> current = this.products;
        Map<String, P> next = new LinkedHashMap<>();
        Set<String> keys = new HashSet<>();
        int changed = 0;
        for (C config : configs) {
            String key = config.getKey();
            if (!keys.add(key)) {
                log.warn("duplicate config key ignored, key={}", key);
                continue;
            }
            P existing = current.get(key);
            if (existing != null && Objects.equals(existing.getVersionTime(), config.getVersionTime())) {
                next.put(key, existing);
                continue;
            }
            try {
                P product = creator.create(config);
                if (product != null) {
                    next.put(key, product);
                }
            } catch (Exception e) {
                log.warn("create product failed, key={}, version={}", key, config.getVersionTime(), e);
            }
            changed++;
        }
        for (String key : current.keySet()) {
            if (!keys.contains(key)) {
                changed++;
            }
        }
        this.products = next;
        return changed;
    }

    /**
     * A copy of the current products.
     */
    public List<P> listProducts() {
        return new ArrayList<>(products.values());
    }

    /**
     * Drops every product.
     */
    public synchronized void clear() {
        this.products = Collections.emptyMap();
    }
}
