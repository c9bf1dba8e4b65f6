package com.veldevel.ocp.service.common;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.model.ob.ObClusterIdentity;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the server's permission service, which is not part of this project. The signed-in user reads every
 * managed cluster of the inventory; no user has a per-user restriction.
 */
@Component
public class ObAuthorizedFacade {

    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;

    public List<String> readableClusterNames() {
        return obClusterOverviewRepository.findAll().stream()
                .map(ObClusterOverviewEntity::getName).distinct().collect(Collectors.toList());
    }

    public List<ObClusterIdentity> readableClusters() {
        return obClusterOverviewRepository.findAll().stream()
                .map(c -> new ObClusterIdentity(c.getName(), c.getObClusterId()))
                .collect(Collectors.toList());
    }

    public Map<String, List<String>> allUserReadableClusterNames() {
        return Collections.emptyMap();
    }
}
