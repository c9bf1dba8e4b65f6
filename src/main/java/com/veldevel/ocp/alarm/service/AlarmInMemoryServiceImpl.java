/*
 * Keeps alarms in process memory and turns them into notifications without storing them. init
 * loads the label settings, then refresh caches alarm rules, alarm groups, channel distributors
 * and channel aggregators. createAlarm numbers an alarm, checks its rule, attaches the matching
 * groups and buffers the calculated alarm. getAndTruncateNotificationList drains that buffer and
 * runs every channel aggregator over it. It distributes each result, keeps only notifications
 * whose alarm types came through createAlarm, and numbers them. refresh must have loaded a rule
 * before createAlarm can accept that alarm type.
 */
package com.veldevel.ocp.alarm.service;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.AlarmInMemoryService;
import com.veldevel.ocp.alarm.configuration.AlarmConfigurationManager;
import com.veldevel.ocp.alarm.configuration.LabelsConfiguration;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.core.aggregate.AggregatorFactory;
import com.veldevel.ocp.alarm.core.aggregate.AlarmChannelAggregator;
import com.veldevel.ocp.alarm.core.aggregate.GroupAggregateResult;
import com.veldevel.ocp.alarm.core.aggregate.IChannelAggregator;
import com.veldevel.ocp.alarm.core.distribute.AllDistributors;
import com.veldevel.ocp.alarm.core.distribute.IMessageDistributor;
import com.veldevel.ocp.alarm.core.distribute.MessageDistributorFactory;
import com.veldevel.ocp.alarm.helper.AlarmLabelsCalculator;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmRuleEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmRuleRepository;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmGroup;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpNotification;

import jakarta.annotation.PostConstruct;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class AlarmInMemoryServiceImpl implements AlarmInMemoryService {

    /**
     * Local counters stand in for database ids. Both start at the same value and go up by one for
     * each created alarm or returned notification, so alarm and notification ids can coincide.
     */
    private Long dummyAlarmId = 40_440_401L;
    private Long dummyNotificationId = 40_440_401L;
    /**
     * Filled by createAlarm and swapped for a fresh list by getAndTruncateAlarmList.
     */
    private List<OcpAlarm> alarms = new ArrayList<>();

    @Autowired
    private AggregatorFactory aggregatorFactory;
    @Autowired
    private MessageDistributorFactory messageDistributorFactory;
    @Autowired
    private AlarmConfigurationManager alarmConfigurationManager;
    @Autowired
    private OcpAlarmRuleRepository ocpAlarmRuleRepository;
    @Autowired
    private AlarmModelConverter alarmModelConverter;
    @Autowired
    private OcpAlarmGroupService ocpAlarmGroupService;
    /**
     * When no AlarmMergeService bean exists, this empty list is what initLabels hands to the
     * labels calculator.
     */
    @Autowired(required = false)
    private List<AlarmMergeService> alarmMergeServices = Collections.emptyList();
    @Autowired
    private MessageSource messageSource;

    // Labels configuration and alarm labels calculator, initialized once
    private LabelsConfiguration labelsConfiguration;
    private AlarmLabelsCalculator alarmLabelsCalculator;

    // Cache to save alarm rules. Alarm type as key, alarm rule as value.
    private Map<String, OcpAlarmRule> alarmRules = new ConcurrentHashMap<>();
    // Cache alarm groups, assigned to alarm rules when creating alarms
    private List<OcpAlarmGroup> groups = new ArrayList<>();

    // Distributors
    private AllDistributors allDistributors;

    // Aggregator
    private List<IChannelAggregator> aggregators;

    /**
     * Every type given to createAlarm is added before the rule lookup, so types without a rule or
     * with a disabled rule are kept too. Nothing shown ever removes entries. The set filters both
     * the returned notifications and the results that are marked as sent.
     */
    private Set<String> alarmTypes = new HashSet<>();

    /**
     * Labels are set up first because createAlarm needs the calculator, then the caches are
     * loaded.
     */
    @PostConstruct
    public void init() {
        initLabels(alarmConfigurationManager);
        refresh();
    }

    /**
     * Rules are only put into the existing map, so a rule whose entity has gone stays cached. The
     * group list, distributors and aggregators are replaced outright. The factory is refreshed
     * before its products are listed, and each product contributes its channel aggregator.
     */
    public void refresh() {
        List<OcpAlarmRuleEntity> entities = ocpAlarmRuleRepository.findAll();
        refreshAlarmRules(entities);

        this.groups = ocpAlarmGroupService.listAll();

        AllDistributors allDistributors = messageDistributorFactory.createAllDistributors();
        aggregatorFactory.refresh();
        List<AlarmChannelAggregator> aggregators = aggregatorFactory.listProducts();
        refreshDistributor(allDistributors,
                aggregators.stream().map(AlarmChannelAggregator::getChannelAggregator).collect(Collectors.toList()));
    }

    /**
     * The id is assigned and the counter advanced before any check, so a rejected alarm still uses
     * up an id.
     */
    public void createAlarm(OcpAlarm alarm) {
        log.info("create alarm {} {}", alarm.getAlarmType(), alarm.getLabels());
        alarm.setId(dummyAlarmId);
        dummyAlarmId++;
        alarmTypes.add(alarm.getAlarmType());
        OcpAlarmRule alarmRule = alarmRules.get(alarm.getAlarmType());
        // A missing rule makes Validate throw a NullPointerException with this message, and the
        // alarm is not buffered.
        Validate.notNull(alarmRule, String.format("alarm rule %s not found", alarm.getAlarmType()));
        // Only groups whose alarm-type list is non-empty and contains this type are picked.
        List<OcpAlarmGroup> alarmTypeGroups = groups.stream().filter(group ->
                CollectionUtils.isNotEmpty(group.getAlarmTypes()) && group.getAlarmTypes().contains(alarm.getAlarmType())
        ).collect(Collectors.toList());

        // The groups are set on the cached rule object itself, before the enabled check, so every
        // call rewrites the shared rule.
        alarmRule.setAlarmGroups(alarmTypeGroups);
        // A disabled rule drops the alarm after logging, but its type stays in alarmTypes.
        if (!alarmRule.getIsEnabled()) {
            log.error("alarm {} is not enabled!", alarm.getAlarmType());
            return;
        }
        // The calculator's result is what gets buffered, not the caller's object.
        OcpAlarm newAlarm = alarmLabelsCalculator.initialAlarm(alarm, alarmRule, labelsConfiguration);
        this.alarms.add(newAlarm);
    }

    @VisibleForTesting
    List<OcpAlarm> getAndTruncateAlarmList() {
        if (CollectionUtils.isEmpty(alarms)) {
            return Collections.EMPTY_LIST;
        }
        List<OcpAlarm> oldAlarms = this.alarms;
        this.alarms = new ArrayList<>();
        return oldAlarms;
    }

    @Override
    public List<OcpNotification> getAndTruncateNotificationList() {
        // Missing aggregators or distributors return early, before the buffer is drained, so
        // buffered alarms wait for a later call.
        if (CollectionUtils.isEmpty(aggregators) || allDistributors == null
                || org.springframework.util.CollectionUtils.isEmpty(allDistributors.getChannelId2AlarmDistributorMap())) {
            log.warn("aggregator or allDistributors is empty.");
            return Collections.emptyList();
        }

        // The buffer is drained once, and the same list is given to every channel's aggregator.
        List<OcpAlarm> alarms = getAndTruncateAlarmList();

        List<OcpNotification> notifications = new ArrayList<>();
        // One timestamp serves both aggregate and markSentSuccess on every channel.
        OffsetDateTime now = OffsetDateTime.now();

        Function<Long, IMessageDistributor> distributorGetter = allDistributors.getChannelId2AlarmDistributorMap()::get;

        for (IChannelAggregator aggregator : aggregators) {
            Long channelId = aggregator.getChannelId();
            IMessageDistributor distributor = distributorGetter.apply(channelId);
            // A channel with no distributor neither aggregates nor marks anything as sent.
            if (distributor == null) {
                log.warn("distributor for channel not found, channelId={}", channelId);
                continue;
            }
            List<GroupAggregateResult> results = aggregator.aggregate(now, alarms);

            for (GroupAggregateResult result : results) {
                OcpNotification notification = result.getNotification();
                // One aggregated notification may come back as several distributed notifications.
                List<OcpNotification> distributedNotifications = distributor.distribute(notification);

                // Keeps only notifications whose alarm type was created through this service.
                List<OcpNotification> notificationInMemory = distributedNotifications.stream().filter(
                        t -> alarmTypes.contains(t.getAlarmType())).collect(Collectors.toList());
                notifications.addAll(notificationInMemory);

                if (!CollectionUtils.isEmpty(notificationInMemory)) {
                    log.info("aggregate done, channelId={}, alarmsCount={}, notificationCount={}",
                            aggregator.getChannelId(), alarms.size(), notificationInMemory.size());
                }
            }

            // Only results of known types are marked as sent. Example: with alarmTypes {A} and
            // results of types A and B, only the A result reaches markSentSuccess.
            List<GroupAggregateResult> alarmInMemory = results.stream().filter(
                    t -> alarmTypes.contains(t.getNotification().getAlarmType())).collect(Collectors.toList());
            aggregator.markSentSuccess(now, alarmInMemory);
        }
        // Ids follow list order. Example: with the counter at 40440401 and three notifications,
        // they get 40440401, 40440402 and 40440403, and the counter ends at 40440404.
        notifications.stream().forEach(t -> {
            t.setId(dummyNotificationId);
            dummyNotificationId++;
            t.setInMemory(true);
        });
        return notifications;
    }

    @VisibleForTesting
    void initLabels(AlarmConfigurationManager alarmConfigurationManager) {
        this.labelsConfiguration = alarmConfigurationManager.getLabelsConfiguration();
        this.alarmLabelsCalculator = AlarmLabelsCalculator.create(alarmConfigurationManager, alarmMergeServices,
                messageSource);
    }

    @VisibleForTesting
    void refreshDistributor(AllDistributors allDistributors, List<IChannelAggregator> aggregators) {
        this.allDistributors = allDistributors;
        this.aggregators = aggregators;
    }

    @VisibleForTesting
    void refreshAlarmRules(List<OcpAlarmRuleEntity> entities) {
        for (OcpAlarmRuleEntity entity : entities) {
            OcpAlarmRule alarmRule = alarmModelConverter.entityJpa2dto(entity);
            alarmRules.put(alarmRule.getAlarmType(), alarmRule);
        }
    }
}
