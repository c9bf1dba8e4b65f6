package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One cluster of an alarm target and the parts of it that the target names: tenants, hosts,
 * arbitration services or binlog tenants. Parts left empty stand for the whole cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmTargetInstance {

    private AlarmTargetCluster cluster;
    private List<AlarmTargetTenant> tenants;
    private List<AlarmTargetHost> hosts;
    private List<Arbitration> arbitrations;
    private List<BinlogOBTenant> binlogTenants;

    /**
     * A cluster (of any app type); obClusterId is the id of that cluster.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AlarmTargetCluster {

        private Long obClusterId;
        private String name;
    }

    /**
     * A tenant of a database cluster.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AlarmTargetTenant {

        private Long obTenantId;
        private String name;
    }

    /**
     * A host, by its inventory id and its address.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AlarmTargetHost {

        private Long id;
        private String hostIp;

        /**
         * The inventory id of the host, the same as id.
         */
        @JsonIgnore
        public Long getHostId() {
            return id;
        }
    }

    /**
     * An arbitration service, by address and port.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Arbitration {

        private String svrIp;
        private Integer svrPort;

        /**
         * The "ip:port" address of the service.
         */
        private String addressV2;
    }

    /**
     * A database tenant that a binlog cluster serves.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class BinlogOBTenant {

        private String obClusterName;
        private Long obClusterId;
        private String tenantName;
    }
}
