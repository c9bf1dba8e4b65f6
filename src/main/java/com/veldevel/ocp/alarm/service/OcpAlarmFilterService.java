/*
 * Manages stored alarm filters: creating, updating, deleting, reading, searching them, and listing
 * the ones in force at a given moment. On writes, the DTO's alarm targets are completed from the
 * full target set for its app type and scope, and its label values are checked as regexes before
 * it is converted to an entity and saved. On reads, entities are converted back, their targets are
 * completed again, and fetch narrows the list by status and target before turning stored ".*"
 * label values back into "*". listAllActive combines a repository time query with a check of daily
 * time-of-day windows.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.converter.AlarmJsonConverter;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.converter.AlarmTargetConverter;
import com.veldevel.ocp.alarm.core.silence.AlarmFilterSilencer;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.helper.PaginationHelper;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmFilterEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmFilterRepository;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmFilterRequest;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.OcpAlarmFilter;
import com.veldevel.ocp.alarm.model.OcpAlarmFilterTimeRanges;
import com.veldevel.ocp.alarm.model.OcpAlarmFilters;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmTimeRange;
import com.veldevel.ocp.alarm.model.OcpAlarmTimeRangeType;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.QueryAlarmTarget;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.security.AuthenticationFacade;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class OcpAlarmFilterService {

    @Autowired
    private AlarmModelConverter alarmModelConverter;
    @Autowired
    private OcpAlarmFilterRepository ocpAlarmFilterRepository;
    @Autowired
    private AuthenticationFacade authenticationFacade;
    @Autowired
    private AlarmTargetService alarmTargetService;

    /**
     * The constructor assigns the same four collaborators that carry field injection, so the
     * service also works when built directly with its dependencies.
     */
    OcpAlarmFilterService(
            AlarmModelConverter alarmModelConverter,
            OcpAlarmFilterRepository ocpAlarmFilterRepository,
            AuthenticationFacade authenticationFacade,
            AlarmTargetService alarmTargetService) {
        this.alarmModelConverter = alarmModelConverter;
        this.ocpAlarmFilterRepository = ocpAlarmFilterRepository;
        this.authenticationFacade = authenticationFacade;
        this.alarmTargetService = alarmTargetService;
    }

    private AlarmJsonConverter jsonConverter = new AlarmJsonConverter();

    /**
     * Targets must be filled before validation and conversion, because dto2entity reads the same
     * target list and label map that these steps change in place. The id is cleared so that any id
     * sent by the caller is not written into the saved entity.
     */
    public OcpAlarmFilter create(OcpAlarmFilter dto) {
        fixAlarmTargets(dto.getAppType(), dto.getScope(), dto.getAlarmTargets());
        validateFilter(dto);
        // A null or empty description is stored as the empty string rather than left unset.
        if (StringUtils.isEmpty(dto.getDescription())) {
            log.info("description is empty, will use default description");
            dto.setDescription("");
        }
        OcpAlarmFilterEntity entity = alarmModelConverter.dto2entity(dto);
        entity.setCreatedBy(authenticationFacade.currentUid());
        entity.setModifiedBy(null);
        entity.setId(null);
        OcpAlarmFilterEntity saved = ocpAlarmFilterRepository.save(entity);
        log.info("create alarm filter, id={}", saved.getId());
        return alarmModelConverter.entity2dto(saved);
    }

    /**
     * Looks up the complete target set for this app type and scope and lets the helper fill the
     * given targets by id from it, so a caller may send partial target objects.
     */
    private void fixAlarmTargets(OcpAppType appType, OcpAlarmScope scope, List<AlarmTarget> alarmTargets) {
        AlarmTarget allAlarmTargets = alarmTargetService.getAlarmTarget(appType, scope);
        AlarmTargetHelper.fillAlarmTargetById(alarmTargets, allAlarmTargets);
    }

    public void delete(Long id) {
        ocpAlarmFilterRepository.deleteById(id);
        log.info("delete alarm filter, id={}", id);
    }

    /**
     * Follows the same fill-then-validate order as create. The original creator is copied from the
     * stored row so an update cannot change it, and the current user is recorded as modifier.
     */
    public OcpAlarmFilter update(OcpAlarmFilter dto) {
        fixAlarmTargets(dto.getAppType(), dto.getScope(), dto.getAlarmTargets());
        validateFilter(dto);
        // An unknown id fails with ALARM_FILTER_NOT_EXIST instead of the save creating a new row.
        Optional<OcpAlarmFilterEntity> currentEntity = ocpAlarmFilterRepository.findById(dto.getId());
        if (!currentEntity.isPresent()) {
            throw new BadRequestException(ErrorCodes.ALARM_FILTER_NOT_EXIST, dto.getId());
        }
        OcpAlarmFilterEntity entity = alarmModelConverter.dto2entity(dto);
        entity.setCreatedBy(currentEntity.get().getCreatedBy());
        entity.setModifiedBy(authenticationFacade.currentUid());
        OcpAlarmFilterEntity saved = ocpAlarmFilterRepository.save(entity);
        log.info("update alarm filter, id={}", saved.getId());
        return alarmModelConverter.entity2dto(entity);
    }

    public OcpAlarmFilters fetch(QueryAlarmFilterRequest req, Integer page, Integer size) {
        // Query targets are resolved against the OceanBase tenant-level and OBProxy cluster-level
        // target sets before matching.
        AlarmTarget obTargets = alarmTargetService.getAlarmTarget(OcpAppType.OCEANBASE, OcpAlarmScope.TENANT);
        AlarmTarget obproxyTargets = alarmTargetService.getAlarmTarget(OcpAppType.OBPROXY, OcpAlarmScope.CLUSTER);
        // When a JSON target description is present, it replaces any targets already in the
        // request.
        if (req.getTargetJson() != null) {
            req.setTargets(AlarmTargetConverter.targetJson2AlarmTargets(req.getTargetJson()));
        }
        List<QueryAlarmTarget> alarmTargets =
                AlarmTargetHelper.parseTarget2AlarmTargets(obTargets, obproxyTargets, req.getTargets());
        // The repository applies the request's own criteria. Status and target matching then
        // happen in memory on the converted DTOs, and the results are ordered by descending id.
        List<OcpAlarmFilterEntity> entities = ocpAlarmFilterRepository.findAllByQueryParam(req);
        List<OcpAlarmFilter> filters = entities.stream()
                .map(t -> {
                    OcpAlarmFilter dto = alarmModelConverter.entity2dto(t);
                    fixDtoAlarmTargets(dto);
                    return dto;
                })
                .filter((rule) -> req.getStatus() == null || req.getStatus().equals(rule.getStatus()))
                .filter((rule) -> CollectionUtils.isEmpty(alarmTargets) ? true :
                        alarmTargets.stream().filter(
                                alarmTarget -> isQueryTargetMatched(alarmTarget, rule)).count() > 0)
                .sorted(Comparator.comparing(OcpAlarmFilter::getId).reversed())
                .peek((rule) -> {
                    // replace '.*' to '*'
                    OcpLabels alarmLabels = rule.getAlarmLabels();
                    // Reverses the "*" to ".*" rewrite done at validation, so a label saved from
                    // "*" is shown as "*" again. Putting a new value for a key that already exists
                    // replaces the value without adding entries during iteration.
                    alarmLabels.forEach((labelName, labelValue) -> {
                        if (".*".equals(labelValue)) {
                            alarmLabels.put(labelName, "*");
                        }
                    });
                })
                .collect(Collectors.toList());
        OcpAlarmFilters dtos = new OcpAlarmFilters().contents(filters);
        // The full filtered list is returned as contents, and its size is passed as the total for
        // the page calculation.
        dtos.page(PaginationHelper.calcPage(filters.size(), page, size, filters.size()));
        return dtos;
    }

    /**
     * A null query target matches every filter. Otherwise, the filter needs a non-empty target
     * list with at least one entry that the helper matches against the query target.
     */
    private Boolean isQueryTargetMatched(QueryAlarmTarget alarmTarget, OcpAlarmFilter filter) {
        return alarmTarget == null || !CollectionUtils.isEmpty(filter.getAlarmTargets()) && 0 < filter.getAlarmTargets()
                .stream()
                .filter(t -> AlarmTargetHelper.isMatchAlarmTarget(alarmTarget, t))
                .count();
    }

    /**
     * Missing ids raise ALARM_FILTER_NOT_EXIST. The returned DTO has its targets filled, the same
     * as in fetch.
     */
    public OcpAlarmFilter get(Long id) {
        Optional<OcpAlarmFilterEntity> entity = ocpAlarmFilterRepository.findById(id);
        if (!entity.isPresent()) {
            throw new BadRequestException(ErrorCodes.ALARM_FILTER_NOT_EXIST, id);
        }
        OcpAlarmFilter dto = alarmModelConverter.entity2dto(entity.get());
        fixDtoAlarmTargets(dto);
        return dto;
    }

    /**
     * Mutates the DTO's own target list and returns the same instance for use in stream mapping.
     */
    private OcpAlarmFilter fixDtoAlarmTargets(OcpAlarmFilter dto) {
        AlarmTarget allAlarmTargets = alarmTargetService.getAlarmTarget(dto.getAppType(), dto.getScope());
        AlarmTargetHelper.fillAlarmTargetById(dto.getAlarmTargets(), allAlarmTargets);
        return dto;
    }

    /**
     * The repository narrows filters by the given time, then each filter's daily windows are
     * checked against the system clock. Targets are not filled here.
     */
    public List<OcpAlarmFilter> listAllActive(OffsetDateTime now) {
        List<OcpAlarmFilterEntity> entities = ocpAlarmFilterRepository.findAllAfterTime(now);
        return entities.stream()
                .map(alarmModelConverter::entity2dto)
                .filter((filter) -> isMatchTimeRange(filter.getFilterTimeRange()))
                .collect(Collectors.toList());
    }

    /**
     * With no ranges, a filter is always active. Only DAY ranges are accepted; any other type
     * makes Validate throw IllegalArgumentException. Bounds are strict: with a 09:00–18:00 window,
     * 12:30 matches, but exactly 09:00 does not. The first range that fails to parse makes the
     * whole filter inactive, even if a later range would match.
     */
    private boolean isMatchTimeRange(OcpAlarmFilterTimeRanges timeRange) {
        if (timeRange != null && !CollectionUtils.isEmpty(timeRange.getTimeRanges())) {
            Date now = new Date();
            Validate.isTrue(timeRange.getTimeRangeType().equals(OcpAlarmTimeRangeType.DAY),
                    "Time range type is not surpported.");
            for (OcpAlarmTimeRange range : timeRange.getTimeRanges()) {
                try {
                    Date startDate = parseDate(range.getStartTime(), now);
                    Date endDate = parseDate(range.getEndTime(), now);
                    if (startDate.before(now) && now.before(endDate)) {
                        return true;
                    }
                } catch (ParseException e) {
                    log.error("parse date {} failed,", range, e);
                    return false;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Keeps only the hour and minute of an "HH:mm" string and places them on today's date in the
     * default time zone, with seconds at zero, so "18:30" becomes 18:30:00 today. A new formatter
     * per call avoids sharing SimpleDateFormat, which is not thread-safe.
     */
    private Date parseDate(String dateStrSrc, Date now) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        Date src = simpleDateFormat.parse(dateStrSrc);
        @SuppressWarnings("deprecation") Date dst = new Date(now.getYear(), now.getMonth(), now.getDate(),
                src.getHours(), src.getMinutes());
        return dst;
    }

    /**
     * A bare "*" is not a valid Java regex, so it is rewritten in place to ".*" before compiling.
     * Any other value that fails to compile is rejected with ALARM_FILTER_INVALID and the
     * offending value.
     */
    private void validateFilter(OcpAlarmFilter filter) {
        OcpLabels alarmLabels = filter.getAlarmLabels();
        if (alarmLabels != null) {
            alarmLabels.forEach((labelName, labelValue) -> {
                try {
                    if ("*".equals(labelValue)) {
                        labelValue = ".*";
                        alarmLabels.put(labelName, labelValue);
                    }
                    Pattern.compile(labelValue);
                } catch (PatternSyntaxException ex) {
                    throw new BadRequestException(ex, ErrorCodes.ALARM_FILTER_INVALID, labelValue);
                }
            });
        }
        // The instance is discarded; only its construction matters, so any exception the
        // constructor throws leaves create or update before anything is saved.
        new AlarmFilterSilencer(filter);
    }

    /**
     * Compiles a single pattern and reports a syntax error as ALARM_LOG_KEYWORD_REGEXP_INVALID
     * with the given text.
     */
    private static void validateFilterLabelRegexp(String label) {
        try {
            Pattern.compile(label);
        } catch (PatternSyntaxException e) {
            throw new BadRequestException(ErrorCodes.ALARM_LOG_KEYWORD_REGEXP_INVALID, label);
        }
    }

}
