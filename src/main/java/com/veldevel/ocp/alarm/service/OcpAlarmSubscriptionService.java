/*
 * Manages alarm subscriptions for the signed-in user: creating, reading, updating and deleting
 * them with an owner-or-admin check, and searching them by app type, scope, subscription type and
 * keyword. Create and update first check that a subscription selects something, then fill its
 * alarm targets from AlarmTargetService, convert it to an entity and save it. fetch loads groups,
 * group-to-alarm-type links, rules, templates and channels once and indexes them into maps. It
 * passes those maps to keyword matchers that search targets, channels, levels, groups, templates
 * and rules. listAll backs the helpers that check group references, list enabled subscriptions and
 * find subscriptions by channel.
 */
package com.veldevel.ocp.alarm.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.configuration.AlarmConfigurationManager;
import com.veldevel.ocp.alarm.constants.AlarmConstants;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.helper.PaginationHelper;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmChannelEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmChannelRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmGroupAlarmTypeEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmGroupAlarmTypeRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmGroupEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmGroupRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmRuleEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmRuleRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmSubscriptionEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmSubscriptionRepository;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmSubscriptionRequest;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmTemplateReq;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.OcpAlarmTemplate;
import com.veldevel.ocp.alarm.model.OcpLevelChannels;
import com.veldevel.ocp.alarm.model.OcpSubscription;
import com.veldevel.ocp.alarm.model.OcpSubscriptionCondition;
import com.veldevel.ocp.alarm.model.OcpSubscriptions;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.AuthorizationException;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.security.AuthenticationFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton service; every collaborator is field-injected, so tests must set these fields
 * or use a Spring context.
 */
@Service
@Slf4j
public class OcpAlarmSubscriptionService {

    private static String ALL_UID = "*";

    @Autowired
    private AlarmModelConverter alarmModelConverter;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private OcpAlarmSubscriptionRepository ocpAlarmSubscriptionRepository;

    @Autowired
    private AlarmConfigurationManager alarmConfigurationManager;

    @Autowired
    private AlarmTargetService alarmTargetService;

    @Autowired
    private OcpAlarmGroupRepository ocpAlarmGroupRepository;

    @Autowired
    private OcpAlarmChannelRepository ocpAlarmChannelRepository;

    @Autowired
    private OcpAlarmGroupAlarmTypeRepository ocpAlarmGroupAlarmTypeRepository;

    @Autowired
    private OcpAlarmTemplateService ocpAlarmTemplateService;

    @Autowired
    private OcpAlarmRuleRepository ocpAlarmRuleRepository;

    /**
     * Saves a new subscription owned by the caller. Checks run in a fixed order before any write:
     * privilege on the caller's uid, a non-null condition, at least one selection, then target
     * filling, so a rejected request never reaches the repository.
     */
    public OcpSubscription create(OcpSubscription subscription) {
        String uid = authenticationFacade.currentUid();
        validatePrivilege(uid);
        // Must come before validateAlarmSubscription, which reads the condition without a null
        // check; Validate.notNull throws NullPointerException with this message.
        Validate.notNull(subscription.getCondition(), "condition field can not be null! ");
        validateAlarmSubscription(subscription);
        // check and fill alarmTarget info
        fixAlarmTargets(subscription.getCondition().getAlarmTargets());
        // Conversion happens after fixAlarmTargets, so the saved entity carries the filled-in
        // target details, not the bare ids the client sent.
        OcpAlarmSubscriptionEntity entity = alarmModelConverter.dto2entity(subscription);
        // Clearing the id makes save insert a new row even if the client sent the id of an
        // existing subscription; modifiedBy starts empty for a fresh record.
        entity.setId(null);
        entity.setCreatedBy(authenticationFacade.currentUid());
        entity.setModifiedBy(null);
        entity.setUid(uid);
        OcpAlarmSubscriptionEntity saved = ocpAlarmSubscriptionRepository.save(entity);
        log.info("create alarm subscription, id={}", saved.getId());
        return alarmModelConverter.entity2dto(saved);
    }

    /**
     * Fills each target in place: it fetches the full target tree for the target's app type and
     * scope, then copies details into the target by id. That is one AlarmTargetService call per
     * target. A null or empty list returns without any call.
     */
    private void fixAlarmTargets(List<AlarmTarget> alarmTargets) {
        if (CollectionUtils.isEmpty(alarmTargets)) {
            return;
        }
        for (AlarmTarget alarmTarget : alarmTargets) {
            AlarmTarget allAlarmTargets = alarmTargetService.getAlarmTarget(alarmTarget.getAppType(),
                    alarmTarget.getScope());
            AlarmTargetHelper.fillAlarmTargetById(Arrays.asList(alarmTarget), allAlarmTargets);
        }
    }

    /**
     * A condition must either subscribe to all or list group or template ids. Example:
     * subscribeAll false, alarmGroupIds [] and alarmTemplateIds null gives
     * ALARM_SUBSCRIBE_INVALID_GROUP_TEMPLATE; the same with alarmGroupIds [7] passes.
     */
    private void validateAlarmSubscription(OcpSubscription subscription) {
        if (!subscription.getCondition().isSubscribeAll() &&
                CollectionUtils.isEmpty(subscription.getCondition().getAlarmGroupIds()) &&
                CollectionUtils.isEmpty(subscription.getCondition().getAlarmTemplateIds())) {
            throw new BadRequestException(ErrorCodes.ALARM_SUBSCRIBE_INVALID_GROUP_TEMPLATE);
        }
    }

    /**
     * The owner check runs only when the row exists; for an unknown id, deleteById is called with
     * no privilege check.
     */
    public void delete(Long id) {
        ocpAlarmSubscriptionRepository.findById(id).ifPresent(entity -> validatePrivilege(entity.getUid()));
        ocpAlarmSubscriptionRepository.deleteById(id);
        log.info("delete alarm subscription Done, id={}", id);
    }

    /**
     * Grants access when the given uid equals the caller's uid ignoring case, or when the caller
     * is an admin. Otherwise it throws AuthorizationException carrying the checked uid.
     */
    private void validatePrivilege(String uid) {
        boolean hasPrivilege = StringUtils.equalsIgnoreCase(uid, authenticationFacade.currentUid())
                || authenticationFacade.isAdmin();
        if (!hasPrivilege) {
            throw new AuthorizationException(ErrorCodes.ALARM_NO_AUTHORITY, uid);
        }
    }

    /**
     * The repository applies the query first; app type, scope, keyword and subscription type are
     * then matched in memory. Related tables are loaded whole, once per call, so matching each
     * subscription costs map lookups rather than queries.
     */
    public OcpSubscriptions fetch(QueryAlarmSubscriptionRequest query, Integer page, Integer size) {
        List<OcpAlarmSubscriptionEntity> entities = ocpAlarmSubscriptionRepository.findAllByQueryParam(query);

        // query related info first
        List<OcpAlarmGroupAlarmTypeEntity> groupAlarmRules = ocpAlarmGroupAlarmTypeRepository.findAll();
        List<OcpAlarmRuleEntity> alarmRules = ocpAlarmRuleRepository.findAll();
        List<OcpAlarmGroupEntity> groups = ocpAlarmGroupRepository.findAll();
        List<OcpAlarmTemplate> templates = ocpAlarmTemplateService.queryAlarmTemplates(QueryAlarmTemplateReq.builder()
                .build());
        List<OcpAlarmChannelEntity> channels = ocpAlarmChannelRepository.findAll();
        // Maps.uniqueIndex throws IllegalArgumentException on a duplicate key, so channel ids,
        // group ids, template ids and rule alarm types must each be unique for fetch to work.
        ImmutableMap<Long, OcpAlarmChannelEntity> uniqueChannel = Maps.uniqueIndex(channels, r -> r.getId());
        ImmutableMap<Long, OcpAlarmGroupEntity> uniqueGroup = Maps.uniqueIndex(groups, r -> r.getId());
        // Grouping keeps every link of a group; a group with no links gets no key, and
        // isGroupMatched then skips it.
        Map<Long, List<OcpAlarmGroupAlarmTypeEntity>> uniqueGroupAlarmRules = groupAlarmRules.stream().collect(
                Collectors.groupingBy(OcpAlarmGroupAlarmTypeEntity::getGroupId));
        ImmutableMap<Long, OcpAlarmTemplate> uniqueTemplate = Maps.uniqueIndex(templates, r -> r.getId());
        ImmutableMap<String, OcpAlarmRuleEntity> uniqueAlarmRule = Maps.uniqueIndex(alarmRules, r -> r.getAlarmType());

        // Filters run in order and stop early per element; results are sorted by id, highest
        // first. Subscribe-all ids are expanded only after filtering, so keyword matching sees the
        // stored id lists, and isAlarmTypeMatched widens empty lists itself.
        List<OcpSubscription> subs = entities.stream()
                .map(t -> alarmModelConverter.entity2dto(t))
                .filter(t -> isAppTypeMatched(query.getAppType(), t))
                .filter(t -> isAppTypScopeMatched(query.getAppType(), query.getScope(), t))
                .filter(t -> isAlarmTypeMatched(query.getKeyword(), t, uniqueGroup, uniqueGroupAlarmRules,
                        uniqueTemplate, uniqueChannel, uniqueAlarmRule))
                .filter(t -> (query.getSubscriptionType() == null) ? true :
                        query.getSubscriptionType().equals(t.getCondition().getSubscriptionType()))
                .sorted(Comparator.comparing(OcpSubscription::getId).reversed())
                .map(t -> {
                    setSubscripedIds(t, groups, templates);
                    return t;
                }).collect(Collectors.toList());
        OcpSubscriptions dtos = new OcpSubscriptions().contents(subs);
        // Page metadata is derived from the filtered count; contents holds the whole filtered
        // list.
        dtos.page(PaginationHelper.calcPage(subs.size(), page, size, subs.size()));
        return dtos;
    }

    /**
     * For subscribe-all subscriptions, replaces the stored id list with every loaded group id
     * (GROUP type) or template id (TEMPLATE type), so the caller sees explicit ids. It mutates the
     * subscription in place; other subscriptions and other types are left as they are.
     */
    @VisibleForTesting
    void setSubscripedIds(OcpSubscription subscription, List<OcpAlarmGroupEntity> groups,
            List<OcpAlarmTemplate> templates) {
        if (!subscription.getCondition().isSubscribeAll()) {
            return;
        }
        if (OcpSubscriptionCondition.SubscriptionType.GROUP
                .equals(subscription.getCondition().getSubscriptionType())) {
            subscription.getCondition().setAlarmGroupIds(
                    groups.stream().map(r -> r.getId()).collect(Collectors.toList()));
        } else if (OcpSubscriptionCondition.SubscriptionType.TEMPLATE
                .equals(subscription.getCondition().getSubscriptionType())) {
            subscription.getCondition().setAlarmTemplateIds(
                    templates.stream().map(r -> r.getId()).collect(Collectors.toList()));
        }
    }

    /**
     * Empty keyword matches all; null condition matches none. Matching is case-sensitive substring
     * search. A hit in target text, channel names or level descriptions counts for any type.
     * Groups are searched only for GROUP subscriptions and templates only for TEMPLATE ones.
     */
    @VisibleForTesting
    Boolean isAlarmTypeMatched(String keyword, OcpSubscription subscription,
            Map<Long, OcpAlarmGroupEntity> uniqueGroup, Map<Long, List<OcpAlarmGroupAlarmTypeEntity>> uniqueGroupAlarmRule,
            Map<Long, OcpAlarmTemplate> uniqueTemplate, Map<Long, OcpAlarmChannelEntity> uniqueChannel,
            Map<String, OcpAlarmRuleEntity> uniqueAlarmRule) {
        if (StringUtils.isEmpty(keyword)) {
            return true;
        }
        if (subscription.getCondition() == null) {
            return false;
        }
        // Each target is rendered through AlarmTargetHelper.toString and searched as one string,
        // so a keyword can match any field that rendering includes.
        boolean subscriptionMatched = CollectionUtils.isNotEmpty(subscription.getCondition().getAlarmTargets()) &&
                subscription.getCondition().getAlarmTargets().stream()
                        .filter(t -> AlarmTargetHelper.toString(t).contains(keyword)).count() > 0;

        // Built once per subscription and shared by the group and template matchers. An alarm type
        // with no rule is false. Otherwise it matches on the type, the rule's stored type, a
        // non-empty expression, or the JSON text of the resolved name, summary template or
        // description template.
        Predicate<String> isAlarmRuleMatched = alarmType -> {
            if (!uniqueAlarmRule.containsKey(alarmType)) {
                return false;
            }
            OcpAlarmRuleEntity alarmRule = uniqueAlarmRule.get(alarmType);
            String nameI18n = JsonUtils.toJsonString(alarmModelConverter.resolveI18n(
                    alarmRule.getNameI18n(), alarmRule.getNameI18nKey(), "name"));
            String summaryTemplateI18n = JsonUtils.toJsonString(alarmModelConverter.resolveI18n(
                    alarmRule.getSummaryTemplateI18n(), alarmRule.getSummaryTemplateI18nKey(),
                    "summary_template"));
            String descriptionTemplateI18n = JsonUtils.toJsonString(alarmModelConverter.resolveI18n(
                    alarmRule.getDescriptionTemplateI18n(), alarmRule.getDescriptionTemplateI18nKey(),
                    "description_template"));
            return (alarmType.contains(keyword) ||
                    alarmRule.getAlarmType().contains(keyword) ||
                    StringUtils.isNotEmpty(alarmRule.getExpression()) && alarmRule.getExpression().contains(keyword) ||
                    nameI18n.contains(keyword) ||
                    summaryTemplateI18n.contains(keyword) ||
                    descriptionTemplateI18n.contains(keyword));
        };

        // Empty id lists widen to every known group or template, so a subscribe-all subscription
        // is searched across all of them.
        List<Long> alarmGroupIds = subscription.getCondition().getAlarmGroupIds();
        if (CollectionUtils.isEmpty(subscription.getCondition().getAlarmGroupIds())) {
            alarmGroupIds = new ArrayList<>(uniqueGroup.keySet());
        }
        List<Long> alarmTemplateIds = subscription.getCondition().getAlarmTemplateIds();
        if (CollectionUtils.isEmpty(subscription.getCondition().getAlarmTemplateIds())) {
            alarmTemplateIds = new ArrayList<>(uniqueTemplate.keySet());
        }

        // Channels are checked first and return at once on a hit, which skips the costlier group
        // and template scans.
        boolean channelMatched = isChannelMatched(keyword, subscription.getLevelChannelsSettings(), uniqueChannel);
        if (channelMatched) {
            return true;
        }
        // Other or null subscription types never reach the group or template search and rely only
        // on target and channel matches.
        boolean groupMatched = OcpSubscriptionCondition.SubscriptionType.GROUP
                .equals(subscription.getCondition().getSubscriptionType())
                && (isGroupMatched(keyword, alarmGroupIds, uniqueGroup, uniqueGroupAlarmRule, isAlarmRuleMatched));
        boolean templateMatched = OcpSubscriptionCondition.SubscriptionType.TEMPLATE
                .equals(subscription.getCondition().getSubscriptionType())
                && (isTemplateMatched(keyword, alarmTemplateIds, uniqueTemplate, isAlarmRuleMatched));
        return (subscriptionMatched || groupMatched || templateMatched);
    }

    /**
     * Runs two passes over the level settings. The first looks for a known channel whose resolved
     * name JSON contains the keyword. The second needs a setting with at least one known channel
     * and a level found in ALARM_LEVEL_DESC whose descriptions, joined by commas, contain it.
     * Example: descriptions ["a","b"] join to "a,b", so the keyword "a,b" also matches. Unknown
     * channel ids are ignored in both passes.
     */
    @VisibleForTesting
    Boolean isChannelMatched(String keyword, List<OcpLevelChannels> settings,
            Map<Long, OcpAlarmChannelEntity> uniqueChannel) {
        boolean channelMatched = false;
        if (CollectionUtils.isNotEmpty(settings)) {
            channelMatched = (settings.stream().filter(setting -> setting.getChannelIds().stream()
                    .filter(channelId -> {
                        // get runs before containsKey, but the ternary tests containsKey first, so
                        // a null entity is never dereferenced.
                        OcpAlarmChannelEntity entity = uniqueChannel.get(channelId);
                        return !uniqueChannel.containsKey(channelId) ? false : JsonUtils.toJsonString(
                                alarmModelConverter.resolveI18n(entity.getNameI18nJson(), entity.getNameI18nKey(), "name"))
                                .contains(keyword);
                    }).count() > 0).count() > 0);
            // && binds tighter than ?:, so this reads as (channels present and one known and level
            // described) ? joined descriptions contain keyword : false.
            channelMatched = channelMatched || (settings.stream().filter(setting ->
                            !CollectionUtils.isEmpty(setting.getChannelIds()) &&
                                    setting.getChannelIds().stream()
                                            .filter(id -> uniqueChannel.containsKey(id))
                                            .count() != 0 &&
                                    AlarmConstants.ALARM_LEVEL_DESC.containsKey(setting.getLevel()) ?
                                    String.join(",", AlarmConstants.ALARM_LEVEL_DESC.get(setting.getLevel()))
                                            .contains(keyword) : false)
                    .count() > 0);
        }
        return channelMatched;
    }

    /**
     * Only groups present in both maps are searched, so a group with no alarm-type links never
     * matches, not even by name. A name hit (raw name or resolved i18n JSON) is carried into the
     * inner loop. Because groupingBy lists are never empty, that loop runs and returns true.
     * Otherwise each linked alarm type is tested with the rule predicate.
     */
    @VisibleForTesting
    Boolean isGroupMatched(String keyword, List<Long> groupIds, Map<Long, OcpAlarmGroupEntity> uniqueGroup,
            Map<Long, List<OcpAlarmGroupAlarmTypeEntity>> uniqueGroupAlarmRule, Predicate<String> isAlarmRuleMatched) {
        boolean groupMatched = false;
        if (CollectionUtils.isNotEmpty(groupIds)) {
            for (Long groupId : groupIds) {
                if (!uniqueGroup.containsKey(groupId) || !uniqueGroupAlarmRule.containsKey(groupId)) {
                    continue;
                }
                OcpAlarmGroupEntity group = uniqueGroup.get(groupId);
                String nameI18nJson = JsonUtils.toJsonString(alarmModelConverter.resolveI18n(
                        group.getNameI18nJson(), group.getNameI18nKey(), "name"));
                groupMatched = groupMatched || (group.getName().contains(keyword) || nameI18nJson.contains(keyword));
                for (OcpAlarmGroupAlarmTypeEntity alarmType : uniqueGroupAlarmRule.get(groupId)) {
                    groupMatched = groupMatched || isAlarmRuleMatched.test(alarmType.getAlarmType());
                    if (groupMatched) {
                        return true;
                    }
                }
            }
        }

        return groupMatched;
    }

    /**
     * A template matches when any non-empty name or description i18n value contains the keyword,
     * or any of its alarm types passes the rule predicate. An early true return happens only for
     * templates with alarm types. A hit on a template without them is carried in templateMatched
     * to the final return.
     */
    @VisibleForTesting
    Boolean isTemplateMatched(String keyword, List<Long> templateIds, Map<Long, OcpAlarmTemplate> uniqueTemplate,
            Predicate<String> isAlarmRuleMatched) {
        boolean templateMatched = false;
        if (CollectionUtils.isNotEmpty(templateIds)) {
            for (Long templateId : templateIds) {
                if (!uniqueTemplate.containsKey(templateId)) {
                    continue;
                }
                OcpAlarmTemplate template = uniqueTemplate.get(templateId);
                templateMatched = templateMatched ||
                        (!MapUtils.isEmpty(template.getNameI18n()) &&
                                template.getNameI18n().values().stream()
                                        .filter(t -> StringUtils.isNotEmpty(t) && t.contains(keyword)).count() > 0) ||
                        (!MapUtils.isEmpty(template.getDescriptionI18n()) &&
                                template.getDescriptionI18n().values().stream()
                                        .filter(t -> StringUtils.isNotEmpty(t) && t.contains(keyword)).count() > 0);
                if (CollectionUtils.isNotEmpty(template.getAlarmTypes())) {
                    templateMatched = templateMatched ||
                            (template.getAlarmTypes().stream().filter(t -> isAlarmRuleMatched.test(t)).count() > 0);
                    if (templateMatched) {
                        return true;
                    }
                }
            }
        }

        return templateMatched;
    }

    /**
     * Matches when no app type is queried or the subscription lists none. Otherwise one listed app
     * type's toString must equal the query exactly, case included.
     */
    private Boolean isAppTypeMatched(String appType, OcpSubscription subscription) {
        return ((!StringUtils.isEmpty(appType) && !CollectionUtils.isEmpty(subscription.getAppTypes())) ?
                subscription.getAppTypes().stream().filter(r -> appType.equals(r.toString())).count() > 0 : true);
    }

    /**
     * An empty scope matches everything, and so does a subscription with no targets. Otherwise one
     * target must match the scope by string, and the app type too when one is given.
     */
    private Boolean isAppTypScopeMatched(String appType, String scope, OcpSubscription subscription) {
        if (StringUtils.isEmpty(scope)) {
            return true;
        }
        return (CollectionUtils.isEmpty(subscription.getCondition().getAlarmTargets()) ? true :
                subscription.getCondition().getAlarmTargets().stream()
                        .filter(
                                r -> (StringUtils.isEmpty(appType) || appType.equals(r.getAppType().toString()))
                                        && scope.equals(r.getScope().toString()))
                        .count() > 0);
    }

    /**
     * Unlike delete, an unknown id is a BadRequestException. The owner check runs before
     * conversion. Each target is then filled from its app type and scope tree by OB id, one
     * AlarmTargetService call per target.
     */
    public OcpSubscription get(Long id) {
        Optional<OcpAlarmSubscriptionEntity> entity = ocpAlarmSubscriptionRepository.findById(id);
        if (!entity.isPresent()) {
            throw new BadRequestException(ErrorCodes.ALARM_SUBSCRIBE_NOT_EXISTS);
        }
        validatePrivilege(entity.get().getUid());
        OcpSubscription subscription = alarmModelConverter.entity2dto(entity.get());
        if (CollectionUtils.isNotEmpty(subscription.getCondition().getAlarmTargets())) {
            for (AlarmTarget alarmTarget : subscription.getCondition().getAlarmTargets()) {
                AlarmTarget allAlarmTargets = alarmTargetService.getAlarmTarget(alarmTarget.getAppType(),
                        alarmTarget.getScope());
                AlarmTargetHelper.fillAlarmTargetByOBId(Arrays.asList(alarmTarget), allAlarmTargets);
            }
        }
        return subscription;
    }

    /**
     * The payload's uid is replaced with the caller's before anything else. Validation and target
     * filling run before the existence and owner checks, so AlarmTargetService is called even when
     * the id is unknown or the caller lacks access. The privilege check uses the stored owner, not
     * the payload.
     */
    public OcpSubscription update(Long id, OcpSubscription subscription) {
        String uid = authenticationFacade.currentUid();
        subscription.setUid(uid);
        validateAlarmSubscription(subscription);
        // check and fill alarmtarget info
        fixAlarmTargets(subscription.getCondition().getAlarmTargets());

        Optional<OcpAlarmSubscriptionEntity> current = ocpAlarmSubscriptionRepository.findById(id);
        if (!current.isPresent()) {
            throw new BadRequestException(ErrorCodes.ALARM_SUBSCRIBE_NOT_EXISTS);
        }
        validatePrivilege(current.get().getUid());
        // Forcing the path id onto the payload makes save overwrite the existing row.
        subscription.setId(id);
        OcpAlarmSubscriptionEntity entity = alarmModelConverter.dto2entity(subscription);
        // createdBy and gmtCreate are copied from the stored row so an update keeps the original
        // creation record; modifiedBy becomes the caller.
        entity.setCreatedBy(current.get().getCreatedBy());
        entity.setGmtCreate(current.get().getGmtCreate());
        entity.setModifiedBy(authenticationFacade.currentUid());
        OcpAlarmSubscriptionEntity saved = ocpAlarmSubscriptionRepository.save(entity);
        log.info("update Done, id={}", saved.getId());
        return alarmModelConverter.entity2dto(saved);
    }

    /**
     * Scans every subscription regardless of owner. TEMPLATE subscriptions are skipped. Any other
     * type, null included, counts if it subscribes to all or lists the group id. Example:
     * subscribeAll true with type GROUP returns true for any groupId. Null conditions are logged
     * and skipped.
     */
    public boolean existSubscriptionReferAlarmGroup(Long groupId) {
        List<OcpSubscription> ocpSubscriptions = listAll();
        for (OcpSubscription subscription : ocpSubscriptions) {
            OcpSubscriptionCondition condition = subscription.getCondition();
            if (condition == null) {
                log.error("subscription condition should not be null");
                continue;
            }
            if (OcpSubscriptionCondition.SubscriptionType.TEMPLATE.equals(condition.getSubscriptionType())) {
                continue;
            }
            List<Long> alarmGroupIds = condition.getAlarmGroupIds();
            if (condition.isSubscribeAll() || (alarmGroupIds != null && alarmGroupIds.contains(groupId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Filters listAll in memory, keeping only subscriptions whose enabled flag is true.
     */
    public List<OcpSubscription> listEnabledSubscription() {
        return listAll().stream().filter(OcpSubscription::getEnabled).collect(Collectors.toList());
    }

    /**
     * Loads every row with no owner filter or paging and converts each to a DTO; the other list
     * helpers build on this.
     */
    public List<OcpSubscription> listAll() {
        List<OcpAlarmSubscriptionEntity> entities = ocpAlarmSubscriptionRepository.findAll();
        return entities.stream().map(t -> alarmModelConverter.entity2dto(t)).collect(
                Collectors.toList());
    }

    /**
     * Keeps subscriptions where any level setting lists the channel id. Each setting's ids are
     * copied into a HashSet before the lookup, and the id is compared by equals on Long.
     */
    public List<OcpSubscription> querySubscriptionByChannelId(Long id) {
        List<OcpSubscription> allSubs = listAll();
        List<OcpSubscription> subscriptions = allSubs.stream().filter(t -> {
            long sameChannelCount = t.getLevelChannelsSettings().stream()
                    .filter(level -> new HashSet<>(level.getChannelIds()).contains(id))
                    .count();
            return sameChannelCount > 0;
        }).collect(Collectors.toList());
        return subscriptions;
    }

}
