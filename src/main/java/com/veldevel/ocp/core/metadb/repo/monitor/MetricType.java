package com.veldevel.ocp.core.metadb.repo.monitor;

/**
 * Kind of a monitor metric class; stored by name. Only normal classes are shown in metric
 * diagrams.
 */
public enum MetricType {
    NORMAL
}
