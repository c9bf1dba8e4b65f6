package com.veldevel.ocp.monitor;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricMetaEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricMetaRepository;
import com.veldevel.ocp.monitor.model.AlarmMetricMeta;
import com.veldevel.ocp.monitor.model.MetricMeta;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Reads the monitor metric items. The identity of an item (key, class, group, dimension, versions)
 * comes from the metric meta repository; its display attributes (names, descriptions, unit,
 * collection interval, label names, alarm switch) from the other columns of table metric_meta.
 * Every call returns new objects, which callers may change.
 */
@Service
public class MetricMetaService {

    private static final String ATTRIBUTES_SQL = "SELECT name, name_i18n_key, name_cn, name_tw, description,"
            + " description_i18n_key, description_cn, description_tw, unit, interval_seconds, labels,"
            + " alarm_enabled, display_by_default, sort_order, app FROM metric_meta WHERE id = ?";

    @Autowired
    private MetricMetaRepository metricMetaRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The item of the class, group and dimension whose name (or key) is metricName; null if none.
     */
    public MetricMeta getMetricMetaByUniqueKey(String className, String groupName, String metricName,
            MetricDimension dimension) {
        return findItems(className, groupName, dimension).stream()
                .map(this::toMetricMeta)
                .filter(t -> Objects.equals(metricName, t.getName()) || Objects.equals(metricName, t.getKey()))
                .findFirst().orElse(null);
    }

    /**
     * The item of the class, group and dimension with the given key; null if none.
     */
    public MetricMeta getMetricMetaByUniqueKeyV2(String className, String groupName, String metricKey,
            MetricDimension dimension) {
        return findItems(className, groupName, dimension).stream()
                .filter(t -> Objects.equals(metricKey, t.getKey()))
                .findFirst().map(this::toMetricMeta).orElse(null);
    }

    /**
     * The item with the given id; null if there is none.
     */
    public AlarmMetricMeta getAlarmMetricMeta(Long metricMetaId) {
        if (metricMetaId == null) {
            return null;
        }
        return metricMetaRepository.findById(metricMetaId).map(this::toMetricMeta).orElse(null);
    }

    /**
     * Items of the class and group (each ignored when empty) and of the dimension (null counts as
     * no dimension), in id order.
     */
    private List<MetricMetaEntity> findItems(String className, String groupName, MetricDimension dimension) {
        MetricDimension expectedDimension = dimension == null ? MetricDimension.EMPTY : dimension;
        Predicate<MetricMetaEntity> filter = t -> (StringUtils.isEmpty(className)
                || className.equals(t.getClassName()))
                && (StringUtils.isEmpty(groupName) || groupName.equals(t.getGroupName()))
                && expectedDimension.equals(t.getDimension() == null ? MetricDimension.EMPTY : t.getDimension());
        return metricMetaRepository.findAll().stream().filter(filter)
                .sorted((a, b) -> Long.compare(a.getId(), b.getId()))
                .collect(Collectors.toList());
    }

    private AlarmMetricMeta toMetricMeta(MetricMetaEntity entity) {
        AlarmMetricMeta meta = new AlarmMetricMeta();
        meta.setId(entity.getId());
        meta.setKey(entity.getKey());
        meta.setClassName(entity.getClassName());
        meta.setGroupName(entity.getGroupName());
        meta.setMinVersion(entity.getMinVersion());
        meta.setMaxVersion(entity.getMaxVersion());
        meta.setBuiltIn(Boolean.TRUE.equals(entity.getIsBuiltIn()));
        jdbcTemplate.query(ATTRIBUTES_SQL, rs -> {
            meta.setName(rs.getString("name"));
            meta.setNameEn(rs.getString("name"));
            meta.setNameI18nKey(rs.getString("name_i18n_key"));
            meta.setNameCn(rs.getString("name_cn"));
            meta.setNameTw(rs.getString("name_tw"));
            meta.setDescription(rs.getString("description"));
            meta.setDescriptionEn(rs.getString("description"));
            meta.setDescriptionI18nKey(rs.getString("description_i18n_key"));
            meta.setDescriptionCn(rs.getString("description_cn"));
            meta.setDescriptionTw(rs.getString("description_tw"));
            meta.setUnit(StringUtils.defaultString(rs.getString("unit")));
            meta.setInterval(rs.getInt("interval_seconds"));
            meta.setLabels(StringUtils.defaultString(rs.getString("labels")));
            meta.setAlarmEnabled(rs.getBoolean("alarm_enabled"));
            meta.setDisplayByDefault(rs.getBoolean("display_by_default"));
            int order = rs.getInt("sort_order");
            meta.setOrder(rs.wasNull() ? null : order);
            meta.setApp(rs.getString("app"));
        }, entity.getId());
        if (meta.getName() == null) {
            meta.setName(entity.getKey());
        }
        return meta;
    }
}
