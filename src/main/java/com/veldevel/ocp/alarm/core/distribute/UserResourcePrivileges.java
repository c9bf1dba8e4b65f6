/*
 * Cluster names a user may read; UserSubscribed treats a null or empty set as no restriction.
 */
package com.veldevel.ocp.alarm.core.distribute;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class UserResourcePrivileges {
    private Set<String> readableClusterNames;
}
