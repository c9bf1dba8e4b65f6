/*
 * Builds per-channel alarm and recover distributors from data that each createAllDistributors call
 * loads fresh: enabled subscriptions, alarm groups, group alarm types, detect rules, enabled
 * templates, user readable clusters and channels. Two version strings summarise those inputs by
 * counts and latest update times. A judger is rebuilt when the judger version differs from the
 * stored one. The distributor set is rebuilt when either version differs. The stored versions and
 * the last distributor set are state kept between calls.
 */
package com.veldevel.ocp.alarm.core.distribute;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.configuration.AlarmConfigurationManager;
import com.veldevel.ocp.alarm.helper.LabelsProcessor;
import com.veldevel.ocp.alarm.helper.PropertyI18nHelper;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmGroupAlarmTypeEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmGroupAlarmTypeRepository;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmTemplateReq;
import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.alarm.model.OcpAlarmGroup;
import com.veldevel.ocp.alarm.model.OcpAlarmTemplate;
import com.veldevel.ocp.alarm.model.OcpBasicTimeInfo;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpSubscription;
import com.veldevel.ocp.alarm.service.OcpAlarmChannelService;
import com.veldevel.ocp.alarm.service.OcpAlarmDetectRuleService;
import com.veldevel.ocp.alarm.service.OcpAlarmGroupService;
import com.veldevel.ocp.alarm.service.OcpAlarmSubscriptionService;
import com.veldevel.ocp.alarm.service.OcpAlarmTemplateService;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.service.common.ObAuthorizedFacade;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class MessageDistributorFactory {

    @Autowired
    private OcpAlarmSubscriptionService ocpAlarmSubscriptionService;
    @Autowired
    private OcpAlarmGroupService ocpAlarmGroupService;
    @Autowired
    private OcpAlarmGroupAlarmTypeRepository ocpAlarmGroupAlarmTypeRepository;
    @Autowired
    private OcpAlarmChannelService ocpAlarmChannelService;
    @Autowired
    private OcpAlarmDetectRuleService ocpAlarmDetectRuleService;
    @Autowired
    private OcpAlarmTemplateService ocpAlarmTemplateService;
    @Autowired
    private AlarmConfigurationManager alarmConfigurationManager;
    @Autowired
    private ObAuthorizedFacade obAuthorizedFacade;
    @Autowired
    private LabelsProcessor labelsProcessor;
    @Autowired
    private I18nService i18nService;

    /**
     * Creation time of the factory, used as the latest time of any empty list so that an empty
     * list gives the same version on every call.
     */
    private final OffsetDateTime createAt = OffsetDateTime.now();
    /**
     * Judger version of the previous call; the empty start value never equals a formatted version,
     * so the first call always builds distributors.
     */
    private String subscribedJudgerVersion = "";
    private ISubscribedJudger alarmSubscribedJudger = null;
    private ISubscribedJudger recoverSubscribedJudger = null;
    private String channelVersion = "";
    /**
     * Last set made by buildAllDistributors, returned unchanged while both versions match the
     * stored ones.
     */
    private AllDistributors allDistributors = null;

    public AllDistributors createAllDistributors() {
        List<OcpAlarmGroup> allAlarmGroups = ocpAlarmGroupService.listAll();
        List<OcpAlarmGroupAlarmTypeEntity> groupAlarmTypes = ocpAlarmGroupAlarmTypeRepository.findAll();
        List<OcpAlarmDetectRule> allDetectRules = ocpAlarmDetectRuleService.getAllAlarmDetectRuleList();
        // Only enabled subscriptions and enabled templates take part, both in the judgers and in
        // the version string.
        List<OcpSubscription> allSubscriptions = ocpAlarmSubscriptionService.listEnabledSubscription();
        List<OcpAlarmTemplate> templates = ocpAlarmTemplateService.queryAlarmTemplates(QueryAlarmTemplateReq.builder()
                .enabled(true).build());
        Map<String, List<String>> uid2ReadableClusterNames = obAuthorizedFacade.allUserReadableClusterNames();
        List<OcpChannel> ocpChannels = ocpAlarmChannelService.listAll();

        String currentSubscribedJudgerVersion = getSubscribedJudgerVersion(allSubscriptions, allAlarmGroups,
                groupAlarmTypes, allDetectRules, templates, uid2ReadableClusterNames);
        // The alarm judger passes false and the recover judger true for
        // filterReceiveRecoverMessage; both share the same inputs and version check.
        ISubscribedJudger alarmSubscribedJudger = buildSubscribedJudger(currentSubscribedJudgerVersion,
                allSubscriptions, allAlarmGroups, templates, allDetectRules, uid2ReadableClusterNames, false, this
                        .alarmSubscribedJudger);
        ISubscribedJudger recoverSubscribedJudger = buildSubscribedJudger(currentSubscribedJudgerVersion,
                allSubscriptions, allAlarmGroups, templates, allDetectRules, uid2ReadableClusterNames, true, this
                        .recoverSubscribedJudger);

        String currentChannelVersion = getChannelVersion(ocpChannels);
        // reuse the cached distributors when neither channels nor subscriptions changed
        AllDistributors allDistributors =
                currentChannelVersion.equals(channelVersion)
                        && currentSubscribedJudgerVersion.equals(subscribedJudgerVersion) ? this.allDistributors
                        : buildAllDistributors(ocpChannels, alarmSubscribedJudger, recoverSubscribedJudger);

        // Stored only after both comparisons above, because buildSubscribedJudger reads
        // subscribedJudgerVersion as the previous value; storing earlier would make every
        // comparison see no change.
        channelVersion = currentChannelVersion;
        subscribedJudgerVersion = currentSubscribedJudgerVersion;
        return allDistributors;
    }

    /**
     * Adds one alarm and one recover distributor per channel in a single loop, so index i of both
     * lists belongs to channel i, and no channels give empty lists. The set is also kept for later
     * calls.
     */
    private AllDistributors buildAllDistributors(
            List<OcpChannel> ocpChannels, ISubscribedJudger alarmSubscribedJudger,
            ISubscribedJudger recoverSubscribedJudger) {
        log.info("buildAllDistributors");
        AllDistributors allDistributors = new AllDistributors();
        allDistributors.setAllChannels(ocpChannels);
        for (OcpChannel ocpChannel : ocpChannels) {
            allDistributors.getAlarmDistributors().add(createDistributor(ocpChannel, alarmSubscribedJudger));
            allDistributors.getRecoverDistributors().add(createDistributor(ocpChannel, recoverSubscribedJudger));
        }
        this.allDistributors = allDistributors;
        return allDistributors;
    }

    private IMessageDistributor createDistributor(
            OcpChannel ocpChannel, ISubscribedJudger subscribedJudger) {
        // The lambda looks up a message key in the locale derived from the given language, passing
        // null for the two middle arguments.
        return new CommonMessageDistributor(ocpChannel, subscribedJudger, labelsProcessor,
                (key, language) -> i18nService.getMessage(key, null, null, PropertyI18nHelper.getLocale(language)));
    }

    /**
     * Returns the given judger when the version equals the stored previous one and that judger is
     * not null; otherwise builds a new one from all inputs.
     */
    private ISubscribedJudger buildSubscribedJudger(
            String currentSubscribedJudgerVersion,
            List<OcpSubscription> allSubscriptions, List<OcpAlarmGroup> allAlarmGroups,
            List<OcpAlarmTemplate> templates, List<OcpAlarmDetectRule> allDetectRules,
            Map<String, List<String>> uid2ReadableClusterNames,
            Boolean filterReceiveRecoverMessage, ISubscribedJudger subscribedJudger) {
        if (!currentSubscribedJudgerVersion.equals(subscribedJudgerVersion) || subscribedJudger == null) {
            log.info(
                    "build subscribedJudger, currentSubscribedJudgerVersion {}, subscribedJudgerVersion {}, filterReceiveRecoverMessage {}",
                    currentSubscribedJudgerVersion, subscribedJudgerVersion, filterReceiveRecoverMessage);
            subscribedJudger = DistributeBuilder.buildSubscribedJudger(
                    allSubscriptions, allAlarmGroups, templates, allDetectRules, uid2ReadableClusterNames,
                    filterReceiveRecoverMessage);
        }
        return subscribedJudger;
    }

    /**
     * Example: two subscriptions last modified at T1 start the string with subscription-2-T1_, and
     * an empty group list puts the factory's creation time after groups-0-.
     */
    @VisibleForTesting
    String getSubscribedJudgerVersion(
            List<OcpSubscription> allSubscriptions,
            List<OcpAlarmGroup> allAlarmGroups, List<OcpAlarmGroupAlarmTypeEntity> groupAlarmTypes,
            List<OcpAlarmDetectRule> allDetectRules, List<OcpAlarmTemplate> templates,
            Map<String, List<String>> uid2ReadableClusterNames) {
        Validate.notNull(allSubscriptions, "subscriptions is null");
        Validate.notNull(allAlarmGroups, "alarm groups is null");
        Validate.notNull(allDetectRules, "alarm detect rules is null");
        Validate.notNull(uid2ReadableClusterNames, "readableClusterNames is null");
        // Only each list's count and latest time enter the string, so two lists with equal count
        // and latest time give the same version.
        Optional<OffsetDateTime> subscriptionMaxTime =
                allSubscriptions.stream().map(OcpBasicTimeInfo::getGmtModified).max(OffsetDateTime::compareTo);
        Optional<OffsetDateTime> groupMaxTime =
                allAlarmGroups.stream().map(OcpBasicTimeInfo::getGmtModified).max(OffsetDateTime::compareTo);
        Optional<OffsetDateTime> groupAlarmTypeMaxTime = groupAlarmTypes.stream()
                .map(OcpAlarmGroupAlarmTypeEntity::getUpdateTime).max(OffsetDateTime::compareTo);
        Optional<OffsetDateTime> detectRuleMaxTime =
                allDetectRules.stream().map(OcpAlarmDetectRule::getUpdateTime).max(OffsetDateTime::compareTo);
        Optional<OffsetDateTime> templateMaxTime =
                templates.stream().map(OcpAlarmTemplate::getUpdateTime).max(OffsetDateTime::compareTo);
        OffsetDateTime finalSubscriptionMaxtTime = subscriptionMaxTime.isPresent() ? subscriptionMaxTime.get() :
                this.createAt;
        OffsetDateTime finalGroupMaxtTime = groupMaxTime.isPresent() ? groupMaxTime.get() : this.createAt;
        OffsetDateTime finalGroupAlarmTypeMaxtTime =
                groupAlarmTypeMaxTime.isPresent() ? groupAlarmTypeMaxTime.get() : this.createAt;
        OffsetDateTime finalDetectRuleMaxtTime =
                detectRuleMaxTime.isPresent() ? detectRuleMaxTime.get() : this.createAt;
        OffsetDateTime finalTemplateMaxtTime = templateMaxTime.isPresent() ? templateMaxTime.get() : this.createAt;
        // Group alarm types add their count and latest update time. The readable-cluster
        // map adds its size and its full contents.
        return String.format("subscription-%d-%s_groups-%d-%s-%d-%s_detectRules-%d-%s_templates-%d-%s"
                        + "_readableClusters_%s_%s",
                allSubscriptions.size(),
                finalSubscriptionMaxtTime,
                allAlarmGroups.size(),
                finalGroupMaxtTime,
                groupAlarmTypes.size(),
                finalGroupAlarmTypeMaxtTime,
                allDetectRules.size(),
                finalDetectRuleMaxtTime,
                templates.size(),
                finalTemplateMaxtTime,
                uid2ReadableClusterNames.size(),
                getReadableClustersVersion(uid2ReadableClusterNames));
    }

    /**
     * Formats each entry as the uid, a dash and its comma-joined clusters, joined by spaces in the
     * map's iteration order; for example u1 with c1 and c2 plus u2 with c3 gives u1-c1,c2 u2-c3.
     */
    private String getReadableClustersVersion(Map<String, List<String>> uid2ReadableClusterNames) {
        Validate.notNull(uid2ReadableClusterNames, "readableClusterNames is null");
        List<String> uidClusters = new ArrayList<>();
        for (String uid : uid2ReadableClusterNames.keySet()) {
            uidClusters.add(String.format("%s-%s", uid, String.join(",", uid2ReadableClusterNames.get(uid))));
        }
        return String.join(" ", uidClusters);
    }

    /**
     * Example: three channels whose latest update is T give channel-3-T; no channels give
     * channel-0 followed by createAt.
     */
    @VisibleForTesting
    String getChannelVersion(List<OcpChannel> channels) {
        Validate.notNull(channels, "alarm channels is null");
        Optional<OffsetDateTime> channelMaxTime =
                channels.stream().map(OcpChannel::getUpdateTime).max(OffsetDateTime::compareTo);
        OffsetDateTime finalChannelMaxTime = channelMaxTime.isPresent() ? channelMaxTime.get() : this.createAt;
        return String.format("channel-%d-%s", channels.size(), finalChannelMaxTime);
    }
}
