package com.veldevel.ocp.core.metadb.repo.tag;

/**
 * Kinds of resources that tags are attached to; stored by name.
 */
public enum TagResourceType {
    OB_CLUSTER,
    OBPROXY_CLUSTER,
    OB_TENANT,
    HOST,
    ARBITRATION
}
