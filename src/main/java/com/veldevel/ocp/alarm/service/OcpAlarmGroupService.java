/*
 * Manages alarm groups and the links between groups and alarm types, kept as group rows plus one
 * link row per group id and alarm type pair. Create and update run under a distributed lock keyed
 * by the group name, check that the name is unique, build the entity through the locale-aware
 * converter, save it, and return a fresh read through get, which joins the group with its link
 * rows. Listing loads all groups and all link rows in two queries, groups the links by group id in
 * memory, then attaches the ids of the subscriptions that cover each group. Built-in groups cannot
 * be deleted or renamed, and a group still referenced by a subscription cannot be deleted.
 */
package com.veldevel.ocp.alarm.service;

import static com.veldevel.ocp.core.i18n.ErrorCodes.ALARM_CANNOT_DELETE_BUILT_IN_GROUP;
import static com.veldevel.ocp.core.i18n.ErrorCodes.ALARM_CANNOT_RENAME_BUILT_IN_GROUP;
import static com.veldevel.ocp.core.i18n.ErrorCodes.ALARM_FAILED_TO_CREATE_ALARM_GROUP;
import static com.veldevel.ocp.core.i18n.ErrorCodes.ALARM_GROUP_CLONE_REQUIRE_NEW_NAME;
import static com.veldevel.ocp.core.i18n.ErrorCodes.ALARM_GROUP_NOT_EXIST;
import static com.veldevel.ocp.core.i18n.ErrorCodes.ALARM_GROUP_SAME_NAME_EXISTS;
import static com.veldevel.ocp.core.i18n.ErrorCodes.ALARM_SUBSCRIPTION_REFER_GROUP;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.helper.PaginationHelper;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmGroupAlarmTypeEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmGroupAlarmTypeRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmGroupEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmGroupRepository;
import com.veldevel.ocp.alarm.model.AlarmGroupsAlarmTypes;
import com.veldevel.ocp.alarm.model.OcpAlarmGroup;
import com.veldevel.ocp.alarm.model.OcpAlarmGroups;
import com.veldevel.ocp.alarm.model.OcpCloneAlarmGroupParam;
import com.veldevel.ocp.alarm.model.OcpSubscription;
import com.veldevel.ocp.alarm.model.OcpSubscriptionCondition;
import com.veldevel.ocp.alarm.utils.ValidateUtils;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.security.AuthenticationFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class OcpAlarmGroupService {
    /**
     * The group name is appended to this prefix, so concurrent create or update calls for the same
     * name run one at a time while calls for different names do not block each other.
     */
    private static final String ALARM_GROUP_OPERATE_LOCK_PREFIX = "ALARM-GROUP-OPERATE-";

    @Autowired
    private AlarmModelConverter alarmModelConverter;

    @Autowired
    private OcpAlarmGroupRepository ocpAlarmGroupRepository;

    @Autowired
    private OcpAlarmSubscriptionService ocpAlarmSubscriptionService;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private OcpAlarmGroupAlarmTypeRepository ocpAlarmGroupAlarmTypeRepository;

    @Autowired
    private LockManager lockManager;

    /**
     * Validates the name, then inside the lock rejects a duplicate name, converts and saves the
     * entity, and reads it back. The id is cleared first so that a DTO that came from an existing
     * group, as in clone, does not carry that group's id into the new entity.
     */
    @Transactional(rollbackFor = Exception.class, timeout = 10)
    public OcpAlarmGroup create(OcpAlarmGroup dto) {
        ValidateUtils.validateGroupName(dto.getName());
        dto.setId(null);

        return lockManager.executeWhileLocked(ALARM_GROUP_OPERATE_LOCK_PREFIX + dto.getName(), () -> {
            // The name check runs inside the lock so two concurrent creates with the same name
            // cannot both pass it before either one saves.
            List<OcpAlarmGroupEntity> existsGroups = getByName(dto.getName());
            if (CollectionUtils.isNotEmpty(existsGroups)) {
                throw new BadRequestException(ALARM_GROUP_SAME_NAME_EXISTS, dto.getName());
            }
            Locale locale = LocaleContextHolder.getLocale();
            List<OcpAlarmGroupEntity> groups = ocpAlarmGroupRepository.getGroupsByName(dto.getName());
            OcpAlarmGroupEntity entity =
                    alarmModelConverter.dto2entity(dto, CollectionUtils.isEmpty(groups) ? null : groups.get(0), locale);
            // The creator is taken from the current authenticated user, and modifiedBy stays empty
            // until the first update.
            entity.setCreatedBy(authenticationFacade.currentUid());
            entity.setModifiedBy(null);
            // new group can not be built-in
            entity.setIsBuildIn(false);

            OcpAlarmGroupEntity saved = ocpAlarmGroupRepository.save(entity);

            Long id = saved.getId();
            if (saved == null) {
                log.warn("create Fail");
                throw new BadRequestException(ALARM_FAILED_TO_CREATE_ALARM_GROUP, entity.getName());
            }
            log.info("create Done, id={}", id);
            // Returning through get gives the caller the stored row plus its alarm types from the
            // link repository; create itself writes no link rows, so those are added by callers
            // such as clone.
            return get(id);
        });
    }


    /**
     * Copies a group under a new name. get throws for an unknown id, a target name equal to the
     * source name ignoring case is rejected, and create then applies its own name validation,
     * uniqueness check and non-built-in rule. After that, one link row per source alarm type is
     * saved for the new id. Example: group 7 with types [A, B] cloned as "X" yields a new group
     * with links (newId, A) and (newId, B).
     */
    @Transactional(rollbackFor = Exception.class, timeout = 10)
    public OcpAlarmGroup clone(Long id, OcpCloneAlarmGroupParam param) {
        Validate.notNull(id, "id cannot be null");
        Validate.notNull(param, "param object cannot be null");

        OcpAlarmGroup beCloned = get(id);
        if (StringUtils.equalsIgnoreCase(param.getTargetName(), beCloned.getName())) {
            throw new BadRequestException(ALARM_GROUP_CLONE_REQUIRE_NEW_NAME);
        }
        // The fetched DTO is reused as the new group's data with only its name changed; create
        // clears its id.
        beCloned.setName(param.getTargetName());
        OcpAlarmGroup newGroup = this.create(beCloned);

        List<OcpAlarmGroupAlarmTypeEntity> newAlarmTypeEntities = beCloned.getAlarmTypes().stream()
                .map(alarmType -> OcpAlarmGroupAlarmTypeEntity.builder()
                        .groupId(newGroup.getId())
                        .alarmType(alarmType)
                        .build())
                .collect(Collectors.toList());
        ocpAlarmGroupAlarmTypeRepository.saveAll(newAlarmTypeEntities);
        return newGroup;
    }


    /**
     * get throws for an unknown id before any check runs. The group row is removed before its link
     * rows, and because both deletions share one transaction a failure in either rolls back both.
     */
    @Transactional(rollbackFor = Exception.class)
    public void delete(Long id) {
        OcpAlarmGroup currentGroup = get(id);
        if (currentGroup.isIsBuildIn()) {
            throw new BadRequestException(ALARM_CANNOT_DELETE_BUILT_IN_GROUP);
        }
        if (ocpAlarmSubscriptionService.existSubscriptionReferAlarmGroup(id)) {
            throw new BadRequestException(ALARM_SUBSCRIPTION_REFER_GROUP, currentGroup.getName());
        }
        ocpAlarmGroupRepository.deleteById(id);
        log.info("delete Done, id={}", id);
        ocpAlarmGroupAlarmTypeRepository.deleteByGroupId(id);
    }


    /**
     * The lock is keyed by the requested name, not the stored one. Stored fields the caller must
     * not change, the creator and the built-in flag, are copied from the current row. The link
     * rows are then brought in line with dto.getAlarmTypes().
     */
    @Transactional(rollbackFor = Exception.class, timeout = 10)
    public OcpAlarmGroup update(OcpAlarmGroup dto) {
        Validate.notNull(dto.getId(), "alarm group id is null");
        ValidateUtils.validateGroupName(dto.getName());

        return lockManager.executeWhileLocked(ALARM_GROUP_OPERATE_LOCK_PREFIX + dto.getName(), () -> {
            List<OcpAlarmGroupEntity> existsGroups = getByName(dto.getName());
            // A name clash counts only when no group holding that name has this id. Example: group
            // 5 updated with its own name "db" finds [5] and passes; renaming it to "web" while
            // group 9 holds "web" is rejected.
            if (CollectionUtils.isNotEmpty(existsGroups)
                    && existsGroups.stream().noneMatch((group) -> Objects.equals(group.getId(), dto.getId()))) {
                throw new BadRequestException(ALARM_GROUP_SAME_NAME_EXISTS, dto.getName());
            }
            OcpAlarmGroup currentGroup = get(dto.getId());
            // A built-in group may be updated only if its name stays exactly the same; the
            // comparison is case-sensitive.
            if (currentGroup.isIsBuildIn() && !currentGroup.getName()
                    .equals(dto.getName())) {
                throw new BadRequestException(ALARM_CANNOT_RENAME_BUILT_IN_GROUP);
            }
            Locale locale = LocaleContextHolder.getLocale();
            List<OcpAlarmGroupEntity> groups = ocpAlarmGroupRepository.getGroupsByName(dto.getName());
            OcpAlarmGroupEntity entity =
                    alarmModelConverter.dto2entity(dto, CollectionUtils.isEmpty(groups) ? null : groups.get(0), locale);

            // created_by cannot be modified
            entity.setCreatedBy(currentGroup.getCreatedBy());
            // The built-in flag comes from the stored row, so an update cannot set or clear it.
            entity.setIsBuildIn(currentGroup.isIsBuildIn());
            // modified_by
            entity.setModifiedBy(authenticationFacade.currentUid());
            ocpAlarmGroupRepository.save(entity);
            log.info("update Done, id={}", entity.getId());

            // 处理组-告警类型关系
            List<OcpAlarmGroupAlarmTypeEntity> alarmTypeEntities =
                    ocpAlarmGroupAlarmTypeRepository.findByGroupId(entity.getId());
            List<String> alarmTypes = alarmTypeEntities.stream()
                    .map(OcpAlarmGroupAlarmTypeEntity::getAlarmType)
                    .collect(Collectors.toList());
            // The lists are copied before removeAll because removeAll changes the list it is
            // called on. Example: stored [A, B] and requested [B, C] give C to add and A to
            // delete, and B is left untouched.
            List<String> toAddAlarmTypes = dto.getAlarmTypes().stream().collect(Collectors.toList());
            toAddAlarmTypes.removeAll(alarmTypes);
            List<OcpAlarmGroupAlarmTypeEntity> addAlarmTypeEntities = toAddAlarmTypes.stream()
                    .map(alarmType -> OcpAlarmGroupAlarmTypeEntity.builder()
                            .alarmType(alarmType)
                            .groupId(dto.getId())
                            .build())
                    .collect(Collectors.toList());
            ocpAlarmGroupAlarmTypeRepository.saveAll(addAlarmTypeEntities);

            List<String> toDeleteAlarmTypes = alarmTypes.stream().collect(Collectors.toList());
            toDeleteAlarmTypes.removeAll(dto.getAlarmTypes());
            // The delete call is skipped when nothing needs removing.
            if (CollectionUtils.isNotEmpty(toDeleteAlarmTypes)) {
                ocpAlarmGroupAlarmTypeRepository.deleteByAlarmTypes(dto.getId(), toDeleteAlarmTypes);
            }
            return get(entity.getId());
        });
    }


    /**
     * Every group is loaded and returned; pageNo and pageSize only feed the page metadata, which
     * is computed from the total count and the returned size, both taken from the same full list
     * here.
     */
    public OcpAlarmGroups fetch(Integer pageNo, Integer pageSize) {
        List<OcpAlarmGroupEntity> entityList = this.ocpAlarmGroupRepository.findAll();
        int count = entityList.size();

        List<OcpAlarmGroup> dtoList = setAlarmGroupAlarmTypes(entityList);

        setReferredAlarmSubscriptions(dtoList);

        OcpAlarmGroups dtos = new OcpAlarmGroups().contents(dtoList);
        dtos.page(PaginationHelper.calcPage(count, pageNo, pageSize, dtoList.size()));
        return dtos;
    }

    public List<OcpAlarmGroup> listAll() {
        List<OcpAlarmGroupEntity> entityList = this.ocpAlarmGroupRepository.findAll();
        List<OcpAlarmGroup> dtoList = setAlarmGroupAlarmTypes(entityList);
        setReferredAlarmSubscriptions(dtoList);
        log.debug("listDone, DtoList.size={}", dtoList.size());
        return dtoList;
    }


    /**
     * Loads all link rows once and groups them by group id, so each group's types come from the
     * map instead of a query per group. A group with no link rows gets a null from the map and so
     * an empty list.
     */
    private List<OcpAlarmGroup> setAlarmGroupAlarmTypes(List<OcpAlarmGroupEntity> entityList) {
        List<OcpAlarmGroupAlarmTypeEntity> groupAlarmTypesEntiies = ocpAlarmGroupAlarmTypeRepository.findAll();
        Map<Long, List<OcpAlarmGroupAlarmTypeEntity>> groupAlarmTypes = groupAlarmTypesEntiies.stream()
                .collect(Collectors.groupingBy(OcpAlarmGroupAlarmTypeEntity::getGroupId));

        List<OcpAlarmGroup> dtoList = entityList.stream()
                .map(entity -> {
                    List<OcpAlarmGroupAlarmTypeEntity> alarmTypeEntities = groupAlarmTypes.get(entity.getId());
                    List<String> alarmTypes = CollectionUtils.isEmpty(alarmTypeEntities)
                            ? new ArrayList<>()
                            : alarmTypeEntities.stream()
                            .map(OcpAlarmGroupAlarmTypeEntity::getAlarmType)
                            .collect(Collectors.toList());
                    return alarmModelConverter.entity2dto(entity, alarmTypes, LocaleContextHolder.getLocale());
                })
                .collect(Collectors.toList());
        return dtoList;
    }

    /**
     * Maps each subscription to the group ids it covers, then gives each group the ids of the
     * subscriptions whose set contains it. When there are no subscriptions the groups'
     * alarmSubscriptionIds are left untouched. Example: subscription 1 subscribes to all,
     * subscription 2 lists [5] and subscription 3 is template-based; for groups 5 and 6, group 5
     * gets [1, 2] and group 6 gets [1]. The order inside each list follows a HashSet, so it is not
     * defined.
     */
    @VisibleForTesting
    void setReferredAlarmSubscriptions(List<OcpAlarmGroup> dtoList) {
        List<OcpSubscription> allSubs = ocpAlarmSubscriptionService.listAll();
        if (CollectionUtils.isEmpty(allSubs)) {
            // 没有订阅，不需要计算关联关系
            return;
        }
        // "Subscribe all" is resolved against the groups in dtoList only, not against every stored
        // group.
        Set<Long> allGroupIds = dtoList.stream().map(OcpAlarmGroup::getId).collect(Collectors.toSet());

        // Collectors.toMap throws IllegalStateException if two subscriptions share an id.
        Map<Long, Set> subId2GroupIds = allSubs.stream().collect(Collectors.toMap(OcpSubscription::getId, (t) -> {
            if (OcpSubscriptionCondition.SubscriptionType.TEMPLATE.equals(t.getCondition().getSubscriptionType())) {
                // 以模板为准创建的订阅，不关联任何 Group
                return Collections.emptySet();
            }
            if (t.getCondition().isSubscribeAll()) {
                // subscribe all means all group ids
                return allGroupIds;
            } else {
                return new HashSet<>(t.getCondition().getAlarmGroupIds());
            }
        }));


        for (OcpAlarmGroup group : dtoList) {
            Set<Long> subIds = new HashSet<>();

            for (Long subId : subId2GroupIds.keySet()) {
                if (subId2GroupIds.get(subId)
                        .contains(group.getId())) {
                    subIds.add(subId);
                }
            }
            group.setAlarmSubscriptionIds(new ArrayList<>(subIds));
        }
    }

    /**
     * Goes through listAll, so each call also loads every link row and every subscription before
     * scanning the groups' types.
     */
    public boolean existGroupReferAlarmType(String alarmType) {
        List<OcpAlarmGroup> ocpAlarmGroups = this.listAll();
        for (OcpAlarmGroup group : ocpAlarmGroups) {
            List<String> alarmTypes = group.getAlarmTypes();
            if (CollectionUtils.isNotEmpty(alarmTypes) && alarmTypes.contains(alarmType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unknown id raises ALARM_GROUP_NOT_EXIST, not an empty result, so callers such as delete
     * and update need no separate existence check.
     */
    public OcpAlarmGroup get(Long id) {
        Optional<OcpAlarmGroupEntity> findById = ocpAlarmGroupRepository.findById(id);
        if (!findById.isPresent()) {
            throw new BadRequestException(ALARM_GROUP_NOT_EXIST, id);
        }
        List<OcpAlarmGroupAlarmTypeEntity> alarmTypesEntities = ocpAlarmGroupAlarmTypeRepository.findByGroupId(id);
        return alarmModelConverter.entity2dto(findById.get(),
                alarmTypesEntities.stream()
                        .map(OcpAlarmGroupAlarmTypeEntity::getAlarmType)
                        .collect(Collectors.toList()),
                LocaleContextHolder.getLocale());
    }

    /**
     * Returns the count reported by the repository for the removed link rows.
     */
    public int deleteAlarmTypeInGroup(String alarmType) {
        return ocpAlarmGroupAlarmTypeRepository.deleteAllByAlarmType(alarmType);
    }

    private List<OcpAlarmGroupEntity> getByName(String name) {
        return ocpAlarmGroupRepository.getGroupsByName(name);
    }

    /**
     * Links alarmType to each named group and removes it from every group that is not named. A
     * name may match either a group's name or its originalName. Entries keyed by name are put
     * after those keyed by originalName, so name wins when the keys collide; within one key the
     * first group is kept. An unknown name throws before anything is written. Example: g1
     * (originalName G1) has [A] and g2 has []; a call with A and [G1, g2] skips g1, which already
     * has A, adds (g2, A), and removes A from all other groups.
     */
    public void addAlarmType2Groups(String alarmType, List<String> alarmGroupNames) {
        List<OcpAlarmGroup> allGroups = listAll();
        Map<String, List<String>> id2AlarmTypes = new HashMap<>();
        id2AlarmTypes.putAll(allGroups.stream()
                .collect(Collectors.toMap(OcpAlarmGroup::getOriginalName, OcpAlarmGroup::getAlarmTypes,
                        (oldGroup, newGroup) -> oldGroup)));
        id2AlarmTypes.putAll(allGroups.stream()
                .collect(Collectors.toMap(OcpAlarmGroup::getName, OcpAlarmGroup::getAlarmTypes,
                        (oldGroup, newGroup) -> oldGroup)));

        Map<String, OcpAlarmGroup> name2Group = new HashMap<>();
        name2Group.putAll(allGroups.stream()
                .collect(Collectors.toMap(OcpAlarmGroup::getOriginalName, Function.identity(), (oldGroup, newGroup) -> oldGroup)));
        name2Group.putAll(allGroups.stream()
                .collect(Collectors.toMap(OcpAlarmGroup::getName, Function.identity(), (oldGroup, newGroup) -> oldGroup)));

        List<OcpAlarmGroupAlarmTypeEntity> groupAlarmTypes = new ArrayList<>();

        for (String groupName : alarmGroupNames) {
            List<String> alarmTypes = id2AlarmTypes.get(groupName);
            if (alarmTypes == null) {
                throw new BadRequestException(ALARM_GROUP_NOT_EXIST, groupName);
            }
            // Groups that already hold the type are skipped, so no duplicate link row is added.
            HashSet<String> set = new HashSet<>(alarmTypes);
            if (!set.contains(alarmType)) {
                groupAlarmTypes.add(OcpAlarmGroupAlarmTypeEntity.builder()
                        .alarmType(alarmType)
                        .groupId(name2Group.get(groupName).getId())
                        .build());
            }
        }

        // 删除不在 alarmGroupNames 里面的组里面的该告警策略
        removedAlarmTypeExceptGroups(allGroups, alarmType, alarmGroupNames);

        ocpAlarmGroupAlarmTypeRepository.saveAll(groupAlarmTypes);
    }

    /**
     * Maps.uniqueIndex throws IllegalArgumentException when two groups share a name or an
     * originalName, unlike the merging toMap in addAlarmType2Groups. Names that match no group are
     * skipped here instead of raising an error.
     */
    public void removedAlarmTypeExceptGroups(List<OcpAlarmGroup> allGroups, String alarmType, List<String> alarmGroupNames) {
        Map<String, OcpAlarmGroup> name2Group = new HashMap<>();
        ImmutableMap<String, OcpAlarmGroup> uniqueOriginalName = Maps.uniqueIndex(allGroups, OcpAlarmGroup::getOriginalName);
        ImmutableMap<String, OcpAlarmGroup> uniqueName = Maps.uniqueIndex(allGroups, OcpAlarmGroup::getName);
        name2Group.putAll(uniqueOriginalName);
        name2Group.putAll(uniqueName);

        List<Long> groupIds = new ArrayList<>();
        for (String group : alarmGroupNames) {
            if (name2Group.containsKey(group)) {
                groupIds.add(name2Group.get(group).getId());
            }
        }
        ocpAlarmGroupAlarmTypeRepository.deleteAlarmTypeExceptGroups(alarmType, groupIds);
    }

    /**
     * Issues one delete call per group id for the same list of types; all of them share one
     * transaction, so a failure rolls back the earlier deletes.
     */
    @Transactional(rollbackFor = Exception.class, timeout = 10)
    public void deleteAlarmGroupsAlarmTypes(AlarmGroupsAlarmTypes groupsAlarmTypes) {
        for (Long groupId : groupsAlarmTypes.getAlarmGroupIds()) {
            ocpAlarmGroupAlarmTypeRepository.deleteByAlarmTypes(groupId, groupsAlarmTypes.getAlarmTypes());
        }
        log.info("multi delete groups alarmTypes success, {}", groupsAlarmTypes);
    }

    /**
     * Adds every requested type to every requested group, skipping pairs that already exist. An
     * unknown group id throws before anything is saved. Example: groups [1, 2] and types [A, B],
     * where group 1 already has A, add (1, B), (2, A) and (2, B).
     */
    public void addAlarmGroupsAlarmTypes(AlarmGroupsAlarmTypes groupsAlarmTypes) {
        List<OcpAlarmGroup> allGroups = listAll();
        Map<Long, List<String>> id2AlarmTypes = allGroups.stream()
                .collect(Collectors.toMap(OcpAlarmGroup::getId, OcpAlarmGroup::getAlarmTypes,
                        (oldGroup, newGroup) -> oldGroup));

        List<OcpAlarmGroupAlarmTypeEntity> groupAlarmTypes = new ArrayList<>();

        for (Long groupId : groupsAlarmTypes.getAlarmGroupIds()) {
            List<String> alarmTypes = id2AlarmTypes.get(groupId);
            if (alarmTypes == null) {
                throw new BadRequestException(ALARM_GROUP_NOT_EXIST, groupId);
            }
            HashSet<String> set = new HashSet<>(alarmTypes);
            for (String alarmType : groupsAlarmTypes.getAlarmTypes()) {
                if (!set.contains(alarmType)) {
                    groupAlarmTypes.add(OcpAlarmGroupAlarmTypeEntity.builder()
                            .alarmType(alarmType)
                            .groupId(groupId)
                            .build());
                }
            }
        }
        ocpAlarmGroupAlarmTypeRepository.saveAll(groupAlarmTypes);
        log.info("multi add groups alarmTypes success, {}", groupsAlarmTypes);
    }

}
