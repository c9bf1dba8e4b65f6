package com.veldevel.ocp.core.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Identifies a managed database cluster: its name and its cluster id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObClusterIdentity {

    private String name;

    private Long obClusterId;
}
