/*
 * On a schedule, reads alarms recorded after a stored checkpoint time and, for each active alarm
 * that needs one, submits a system task that collects diagnostic snapshots on the hosts linked to
 * that alarm. observerAlarmEvents drives each round and observerAlarmEvent filters each alarm.
 * buildSnapshotTarget derives a dedup key, and createCollectSnapshotTask resolves hosts through
 * buildCollectSnapshotContext and the two host lookup helpers. A shared cache keyed by snapshot
 * target suppresses a second task for the same target within 30 seconds. The checkpoint advances
 * only after every alarm in the batch has been handled.
 */
package com.veldevel.ocp.alarm.schedule;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.OcpAlarmSnapshotService;
import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.constants.AlarmConstants;
import com.veldevel.ocp.alarm.metadb.dao.dao.OcpHelperDao;
import com.veldevel.ocp.alarm.metadb.repo.AlarmRuleCollectGroupEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmRuleCollectGroupRepository;
import com.veldevel.ocp.alarm.metadb.repo.EventProcessPoint;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.service.EventProcessPointService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.common.DistributedLock;
import com.veldevel.ocp.service.task.business.host.CollectAlarmSnapshotTask;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnExpression("'${ocp.alarm.send.enabled}'.equalsIgnoreCase('true') && '${ocp.alarm.enabled}'.equals('true')")
public class AlarmEventSnapshotObserver {

    @Autowired
    private OcpHelperDao ocpHelperDao;

    @Autowired
    private OcpAlarmService ocpAlarmService;

    @Autowired
    private OcpAlarmSnapshotService ocpAlarmSnapshotService;

    @Autowired
    private AlarmRuleCollectGroupRepository alarmRuleCollectGroupRepository;

    @Autowired
    private AlarmTargetService alarmTargetService;

    @Autowired
    EventProcessPointService eventProcessPointService;

    @Autowired
    private AlarmPropertyManager alarmPropertyManager;

    /**
     * The same name serves as the distributed lock name and as the key of the stored event process
     * point, so the lock and the checkpoint stay paired.
     */
    private final String ALARM_EVENT_PROCESS_FOR_SNAPSHOT = "AlarmEventProcessForSnapshot";

    // Targets that recently got a snapshot task; entries expire 30 seconds after being written
    private final LoadingCache<String, Boolean> snapshotConcurrentCache = CacheBuilder.newBuilder()
        .maximumSize(1000).expireAfterWrite(30, TimeUnit.SECONDS).recordStats().build(
            new CacheLoader<String, Boolean>() {
                @Override
                public Boolean load(String key) {
                    // A missing key loads as false, meaning no recent task for that target; the
                    // cache holds at most 1000 targets.
                    return false;
                }
            });

    /**
     * Runs after a fixed delay, 10000 ms by default, with the first run 5000 ms after startup; the
     * distributed lock keeps concurrent nodes from processing the same checkpoint at once.
     */
    @Scheduled(fixedDelayString = "${ocp.alarm.snapshot.period.ms:10000}", initialDelay = 5000L)
    @Async
    @DistributedLock(
            name = ALARM_EVENT_PROCESS_FOR_SNAPSHOT,
            lockAtMostFor = 15,
            lockAtLeastFor = 5)
    public void observerAlarmEvents() {
        EventProcessPoint eventProcessPoint =
                eventProcessPointService.initEventProcessPoint(ALARM_EVENT_PROCESS_FOR_SNAPSHOT,
                        alarmPropertyManager.getAlarmEventForSnapshotExpiredMinutes());
        // The timestamp is taken before listing, so alarms updated while this batch runs fall
        // after the new checkpoint and are read again next round instead of being skipped.
        OffsetDateTime currentTimestamp = ocpHelperDao.currentTimestampUs();
        List<OcpAlarm> alarms = ocpAlarmService.listCurrentAfter(eventProcessPoint.getUpdateTime());

        for (OcpAlarm alarm : alarms) {
            observerAlarmEvent(alarm);
        }
        // Reached only if no alarm in the loop threw; otherwise the checkpoint stays put and the
        // whole batch is listed again on the next run.
        eventProcessPoint.setUpdateTime(currentTimestamp);
        eventProcessPoint.setCounter(eventProcessPoint.getCounter() + 1);
        eventProcessPointService.updateEventProcessPoint(eventProcessPoint);
    }

    private void observerAlarmEvent(OcpAlarm alarm) {
        // Inactive and expired alarms never trigger snapshots.
        if (OcpAlarmStatus.INACTIVE.equals(alarm.getStatus()) || OcpAlarmStatus.EXPIRED.equals(alarm.getStatus())) {
            return ;
        }
        String target = buildSnapshotTarget(alarm);
        // Applies pending expirations and other cache maintenance before the lookup below.
        snapshotConcurrentCache.cleanUp();
        if (!ocpAlarmSnapshotService.isAlarmNeedCollectSnapshot(alarm)) {
            return;
        }

        // If the lookup fails the flag stays false, so a task is still created rather than
        // silently skipped.
        Boolean alarmTargetExist = false;
        try {
            alarmTargetExist = snapshotConcurrentCache.get(target);
        } catch (ExecutionException e) {
            log.info("get cache {} got exception", target);
        }
        if (alarmTargetExist) {
            log.info("alarm type {} {}, target {} snapshotConcurrentCache exist", alarm.getAlarmType(), alarm.getId(),
                    target);
            return;
        }
        // The target is marked even when no task was created because no hosts matched, so that
        // target is not retried for 30 seconds; if creation throws, it is not marked.
        createCollectSnapshotTask(alarm);
        snapshotConcurrentCache.put(target, true);
    }

    @VisibleForTesting
    String buildSnapshotTarget(OcpAlarm alarm) {
        String svrIp = alarm.getLabels().get("svr_ip");
        String tenant = alarm.getLabels().get("tenant_name");
        String obClusterName = alarm.getLabels().get("ob_cluster_name");
        String obClusterId = alarm.getLabels().get("ob_cluster_id");
        if (StringUtils.isNotEmpty(svrIp)) {
            return svrIp;
        } else if (StringUtils.isNotEmpty(tenant)) {
            return tenant;
        } else if (StringUtils.isNotEmpty(obClusterName) && StringUtils.isNotEmpty(obClusterId)) {
           return String.format("%s-%s", obClusterName, obClusterId);
        }
        return alarm.getAlarmType();
    }

    @VisibleForTesting
    TaskInstance createCollectSnapshotTask(OcpAlarm alarm) {
        log.info("try to create alarm snapshot task {} {}", alarm.getAlarmType(), alarm.getId());

        List<AlarmRuleCollectGroupEntity> collectGroups =
                alarmRuleCollectGroupRepository.getAlarmRuleCollectGroupByAlarmType(alarm.getAlarmType());

        // May be empty when no collect groups are configured for the alarm type; a task is still
        // submitted as long as hosts are found.
        List<String> collectGroupTypes = collectGroups.stream()
                .map(AlarmRuleCollectGroupEntity::getCollectGroupType)
                .collect(Collectors.toList());

        // All four target sets are fetched on every call, although buildCollectSnapshotContext
        // reads only the one matching the alarm's app type.
        AlarmTarget allHostTargets = alarmTargetService.getAlarmTarget(OcpAppType.LOG, OcpAlarmScope.HOSTLOG);
        AlarmTarget allOBHostTargets = alarmTargetService.getAlarmTarget(OcpAppType.OCEANBASE, OcpAlarmScope.HOST);
        AlarmTarget allOBProxyHostTargets = alarmTargetService.getAlarmTarget(OcpAppType.OBPROXY, OcpAlarmScope.HOST);
        AlarmTarget allLogServiceHostTargets = alarmTargetService.getAlarmTarget(OcpAppType.LOG_SERVICE,
            OcpAlarmScope.HOST);

        Context context = buildCollectSnapshotContext(alarm,
                collectGroupTypes, allHostTargets, allOBHostTargets, allOBProxyHostTargets, allLogServiceHostTargets);

        // An empty host list means no task is submitted and null is returned to the caller.
        List<String> hostIds = context.getList(ContextKey.HOST_IDS);
        if (CollectionUtils.isEmpty(hostIds)) {
            log.info("alarm type {} 's hostIds is empty.", alarm.getAlarmType());
            return null;
        }

        // Builds a one-step template whose step is given the HOST_IDS context key.
        TemplateBuilder templateBuilder = new TemplateBuilder()
                .name("Collect alarm snapshot")
                .andThen(new CollectAlarmSnapshotTask(), ContextKey.HOST_IDS.getValue());

        return BeanUtils.getBean(TaskInstanceManager.class)
                .submitTaskBySystem(templateBuilder.build(), context);
    }

    @VisibleForTesting
    Context buildCollectSnapshotContext(OcpAlarm alarm, List<String> collectGroupTypes, AlarmTarget allHostTargets,
        AlarmTarget allOBHostTargets, AlarmTarget allOBProxyHostTargets, AlarmTarget allLogServiceHostTargets) {
        Context context = new Context();
        context.put(ContextKey.NO_ALARM, "true");

        String hostIP = alarm.getLabels().get("svr_ip");

        List<AlarmTargetInstance.AlarmTargetHost> hosts = new ArrayList<>();
        // OceanBase, OBProxy and log service alarms resolve hosts by their own cluster label; any
        // other app type falls back to matching svr_ip against log hosts, and with neither the
        // list stays empty.
        if (OcpAppType.OCEANBASE.equals(alarm.getAppType())) {
            hosts = getHostsByClusterName(allOBHostTargets, alarm.getLabels().get("ob_cluster_name"));
        } else if (OcpAppType.OBPROXY.equals(alarm.getAppType())) {
            hosts = getHostsByClusterName(allOBProxyHostTargets, alarm.getLabels().get("obproxy_cluster"));
        } else if (OcpAppType.LOG_SERVICE.equals(alarm.getAppType())) {
            hosts = getHostsByClusterName(allLogServiceHostTargets, alarm.getLabels().get("logservice_cluster"));
        } else if (StringUtils.isNotEmpty(hostIP)) {
            hosts = getHostsByHostIP(allHostTargets, hostIP);
        }
        // Hosts without an id are dropped, so the id list can be shorter than the host list.
        List<String> hostIds = hosts.stream().filter(t -> t.getId() != null)
                .map(t -> t.getId().toString()).collect(Collectors.toList());
        context.putList(ContextKey.HOST_IDS, hostIds);

        // Only the listed label keys that the alarm actually carries are copied into the context;
        // missing keys are not added with empty values.
        for (String key : AlarmConstants.COLLECT_ALARM_SNAPSHOT_ARG_KEYS) {
            if (alarm.getLabels().containsKey(key)) {
                context.put(key, alarm.getLabels().get(key));
            }
        }
        context.putList("collectSnapshotRequests", collectGroupTypes);
        context.put("alarmId", alarm.getId().toString());
        context.put("triggerEventName", alarm.getAlarmType());
        context.put("eventSource", "alarm");
        context.put("alarmLevel", String.valueOf(alarm.getLevel()));
        context.put("appType", alarm.getAppType().name());
        context.put("scope", alarm.getScope().name());
        context.put("obstackAlarmLevels", alarmPropertyManager.getObstackCollectSupportLevelList());
        return context;
    }

    private List<AlarmTargetInstance.AlarmTargetHost> getHostsByHostIP(AlarmTarget allHostTargets, String hostIP) {
        if (allHostTargets == null) {
            return Collections.emptyList();
        }
        // Flattens the matching hosts of every included target; a host listed under two targets
        // appears twice.
        return allHostTargets.getIncludeTargets().stream().map(t -> t.getHosts().stream()
            .filter(host -> hostIP.equals(host.getHostIp())).collect(Collectors.toList())).flatMap(e -> e.stream())
            .collect(Collectors.toList());
    }

    private List<AlarmTargetInstance.AlarmTargetHost> getHostsByClusterName(AlarmTarget allClusterTargets,
            String clusterName) {
        // A missing target set or blank cluster label yields no hosts rather than matching every
        // cluster.
        if (allClusterTargets == null || StringUtils.isEmpty(clusterName)) {
            return Collections.emptyList();
        }
        // Keeps included targets whose cluster name equals the label exactly and takes all of
        // their hosts.
        return allClusterTargets.getIncludeTargets().stream()
            .filter(t -> clusterName.equals(t.getCluster().getName()))
            .map(t -> t.getHosts().stream().collect(Collectors.toList()))
            .flatMap(e -> e.stream()).collect(Collectors.toList());
    }
}
