/*
 * Maps host IPs to host names for alarm labels. Providers are registered with
 * addHostAlarmInfoProvider, and refresh copies their hosts into a shared map keyed by IP.
 * fixHostLabel reads the svr_ip and server_ips labels, looks each IP up through ip2name, and
 * writes host, host_name, hosts and host_count. The host alarm property decides whether those
 * labels carry raw IPs or resolved names. Until refresh has run, or for an unknown IP, lookups
 * fall back to the IP itself.
 */
package com.veldevel.ocp.alarm.service;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.HostAlarmInfoProvider;
import com.veldevel.ocp.alarm.IHostAlarmWrapperService;
import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.model.AlarmHost;
import com.veldevel.ocp.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HostAlarmWrapperService implements IHostAlarmWrapperService {

    @Autowired
    private AlarmPropertyManager alarmPropertyManager;

    /**
     * Keyed by IP and written only by refresh. ConcurrentHashMap rejects null keys, so a provider
     * host with a null IP makes putAll throw.
     */
    private Map<String, AlarmHost> allHosts = new ConcurrentHashMap<>();

    /**
     * Registration order matters: refresh walks this list in order, so on an IP clash the provider
     * added last wins.
     */
    private List<HostAlarmInfoProvider> providers = new ArrayList<>();

    @Override
    public void refresh() {
        for (HostAlarmInfoProvider provider : providers) {
            List<AlarmHost> hosts = provider.hosts();
            // If one provider returns two hosts with the same IP, the first of them is kept.
            // A later provider overwrites an earlier provider's entry for that IP.
            // Entries are only added or replaced here, never removed.
            allHosts.putAll(hosts.stream().collect(Collectors.toMap(AlarmHost::getIp, Function.identity(), (a, b) -> a)));
        }
    }

    @Override
    public void addHostAlarmInfoProvider(HostAlarmInfoProvider provider) {
        providers.add(provider);
    }

    /**
     * server_ips中为ip列表时，
     * 需要额外计算hosts, host_name, host_count信息
     */
    @Override
    public void fixHostLabel(Map<String, String> labels) {
        // Keys that are present but hold empty values also change nothing, because both branches
        // below check isNotEmpty.
        if (!(labels.containsKey("svr_ip") || labels.containsKey("server_ips"))) {
            return;
        }
        String ip = labels.get("svr_ip");
        String ips = labels.get("server_ips");
        if (StringUtils.isNotEmpty(ip)) {
            fillLabels(labels, ip);
        }
        // When both labels are set, this branch runs second, so the first server_ips entry
        // overwrites the host and host_name taken from svr_ip.
        if (StringUtils.isNotEmpty(ips)) {
            List<String> ipList = Arrays.stream(ips.split(",")).map(e -> e.trim()).collect(Collectors.toList());
            fillLabels(labels, ipList.get(0));
            List<String> hosts = ipList.stream().map(this::ip2name).collect(Collectors.toList());
            String hostAlarmProperty = alarmPropertyManager.getHostAlarmProperty();
            // In IP mode the original ips string is kept verbatim, spaces included. Otherwise the
            // resolved names are joined with commas and no spaces.
            String finalHosts = "svr_ip".equals(hostAlarmProperty) ? ips : String.join(",", hosts);
            labels.put("hosts", finalHosts);
            labels.put("host_count", String.format("%d", hosts.size()));
        }
    }

    private void fillLabels(Map<String, String> labels, String ip) {
        String hostName = ip2name(ip);
        labels.put("host_name", hostName);
        String hostAlarmProperty = alarmPropertyManager.getHostAlarmProperty();
        String host = "svr_ip".equals(hostAlarmProperty) ? ip : hostName;
        labels.put("host", host);
    }

    @VisibleForTesting
    String ip2name(String ip) {
        // The key is trimmed so padded IPs still match. On a miss the untrimmed input is returned
        // unchanged.
        AlarmHost host = allHosts.get(ip.trim());
        return host == null ? ip : host.getName();
    }

}
