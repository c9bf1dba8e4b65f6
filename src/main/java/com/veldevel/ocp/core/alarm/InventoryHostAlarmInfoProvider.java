package com.veldevel.ocp.core.alarm;

import com.veldevel.ocp.alarm.HostAlarmInfoProvider;
import com.veldevel.ocp.alarm.model.AlarmHost;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostOverviewRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The managed hosts, IP and name, for host labels of alarms.
 */
@Component
public class InventoryHostAlarmInfoProvider implements HostAlarmInfoProvider {

    @Autowired
    private HostOverviewRepository hostOverviewRepository;

    /**
     * One entry per IP (the first host row wins); a host without a name is named by its IP.
     */
    @Override
    public List<AlarmHost> hosts() {
        Map<String, AlarmHost> hosts = new LinkedHashMap<>();
        for (HostOverviewEntity host : hostOverviewRepository.findAll()) {
            if (StringUtils.isBlank(host.getIp())) {
                continue;
            }
            String ip = host.getIp().trim();
            String name = StringUtils.isBlank(host.getName()) ? ip : host.getName();
            hosts.putIfAbsent(ip, AlarmHost.builder().ip(ip).name(name).build());
        }
        return new ArrayList<>(hosts.values());
    }
}
