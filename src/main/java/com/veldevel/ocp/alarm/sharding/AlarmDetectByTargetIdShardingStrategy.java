/*
 * Shards four kinds of alarm detection targets across consumers by id: OB clusters, OBPROXY
 * clusters, hosts and log service clusters. Each kind is read from its own repository and split
 * separately over the same consumer list. Every slice carries its target type, so one consumer can
 * receive a slice for each kind.
 */
package com.veldevel.ocp.alarm.sharding;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.model.ShardingTargetType;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.sharding.model.ShardingSlice;
import com.veldevel.ocp.core.sharding.registry.ShardingUtils;
import com.veldevel.ocp.core.sharding.strategy.ShardingStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AlarmDetectByTargetIdShardingStrategy implements ShardingStrategy {

    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;
    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;
    @Autowired
    private HostOverviewRepository hostOverviewRepository;
    @Autowired
    private LogServiceClusterRepository logServiceClusterRepository;

    @Override
    public List<ShardingSlice> sharding(List<Long> consumerIds) {
        List<ShardingSlice> shardingSlices = new ArrayList<>();
        // Slices are joined in this fixed order, from OB clusters to log service clusters, and a
        // kind with no ids adds nothing.
        shardingSlices.addAll(shardingByObCluster(consumerIds));
        shardingSlices.addAll(shardingByObProxyCluster(consumerIds));
        shardingSlices.addAll(shardingByHost(consumerIds));
        shardingSlices.addAll(shardingByLogServiceCluster(consumerIds));

        return shardingSlices;
    }

    private List<ShardingSlice> shardingByObCluster(List<Long> consumerIds) {
        List<Long> clusterIds = obClusterOverviewRepository.findAllIds();
        return doSharding(clusterIds, consumerIds, ShardingTargetType.OB_CLUSTER);
    }

    private List<ShardingSlice> shardingByObProxyCluster(List<Long> consumerIds) {
        List<Long> clusterIds = obproxyClusterRepository.findAllIds();
        return doSharding(clusterIds, consumerIds, ShardingTargetType.OBPROXY_CLUSTER);
    }

    private List<ShardingSlice> shardingByHost(List<Long> consumerIds) {
        List<Long> hostIds = hostOverviewRepository.findAllIds();
        return doSharding(hostIds, consumerIds, ShardingTargetType.HOST);
    }

    private List<ShardingSlice> shardingByLogServiceCluster(List<Long> consumerIds) {
        List<Long> clusterIds = logServiceClusterRepository.findAllIds();
        return doSharding(clusterIds, consumerIds, ShardingTargetType.LOG_SERVICE_CLUSTER);
    }

    @VisibleForTesting
    List<ShardingSlice> doSharding(List<Long> resourceIds,
                                   List<Long> consumerIds,
                                   ShardingTargetType shardingType) {
        // A kind with no ids produces no slices, even when consumers exist.
        if (resourceIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<ShardingSlice> shardingSlices = new ArrayList<>();
        // 按resourceIds的顺序进行sharding
        resourceIds.sort(Long::compare);

        // resourceIds is sorted in place just above, so the list passed in must be mutable. The
        // identity function makes each id its own sharding key.
        List<List<Long>> slicesLst = ShardingUtils.shardingWithIdByMod(resourceIds, id -> id, consumerIds.size());

        // Slice i goes to consumerIds.get(i) and is tagged with the target type's string form, so
        // the split must yield no more lists than there are consumers.
        for (int i = 0; i < slicesLst.size(); ++i) {
            shardingSlices.add(ShardingSlice.builder()
                    .consumerId(consumerIds.get(i))
                    .type(shardingType.toString())
                    .resourceIds(slicesLst.get(i))
                    .build());
        }
        return shardingSlices;
    }

}
