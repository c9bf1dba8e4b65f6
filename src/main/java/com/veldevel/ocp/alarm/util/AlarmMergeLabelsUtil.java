/*
 * Reads, merges and writes the JSON label values that track merged alarm abnormality per alarm
 * hash. abnormal_current maps each hash to a start timestamp, or to a start and last-alert pair;
 * abnormal_history maps each hash to a list of [start, end] intervals. The parsers return an empty
 * map for empty, "{}", null or unparsable input. The merge helpers move recovered or still-open
 * entries into history and coalesce their intervals, and the builders serialize the maps back.
 * trimLabelsIfNeeded keeps the serialized labels within 65535 characters by dropping the oldest
 * history intervals first.
 */
package com.veldevel.ocp.alarm.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.common.json.JsonUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * 告警合并标签工具类
 * 提供合并模式下告警标签的构建、解析和合并功能
 */
@Slf4j
public class AlarmMergeLabelsUtil {

    /**
     * 告警标签的最大长度限制
     */
    private static final int MAX_LABELS_LENGTH = 65535;

    // 合并标签 key
    public static final String ABNORMAL_CURRENT_START_TS_KEY = "start_ts";
    public static final String ABNORMAL_CURRENT_LAST_ALERT_TS_KEY = "last_alert_ts";

    /**
     * 当前异常状态（含首次异常与最近告警时间戳）
     */
    public static class AbnormalCurrentState {
        private final long startTs;
        private final long lastAlertTs;

        public AbnormalCurrentState(long startTs, long lastAlertTs) {
            this.startTs = startTs;
            this.lastAlertTs = lastAlertTs;
        }

        public long getStartTs() {
            return startTs;
        }

        public long getLastAlertTs() {
            return lastAlertTs;
        }
    }

    /**
     * 解析 abnormal_current JSON 为 Map
     * @param json JSON 字符串
     * @return Map，key 为告警 hash，value 为首次异常时间戳
     */
    public static Map<String, Long> parseAbnormalCurrent(String json) {
        // The last-alert timestamp is dropped and only the start is kept; entries missing either
        // timestamp were already skipped by the state parser.
        Map<String, AbnormalCurrentState> currentState = parseAbnormalCurrentState(json);
        Map<String, Long> result = new HashMap<>();
        for (Map.Entry<String, AbnormalCurrentState> entry : currentState.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getStartTs());
        }
        return result;
    }

    /**
     * 解析 abnormal_current JSON 为状态 Map
     * @param json JSON 字符串
     * @return Map，key 为告警 hash，value 为当前异常状态
     */
    public static Map<String, AbnormalCurrentState> parseAbnormalCurrentState(String json) {
        // Empty input or "{}" returns at once with a new mutable map and makes no parse attempt.
        if (StringUtils.isEmpty(json) || "{}".equals(json)) {
            return new HashMap<>();
        }

        try {
            // The expected shape is {"hash": {"start_ts": n, "last_alert_ts": n}}.
            Map<String, Map<String, Long>> raw = JsonUtils.fromJsonToType(json,
                    new TypeReference<Map<String, Map<String, Long>>>() {
                    }.getType());
            Map<String, AbnormalCurrentState> result = new HashMap<>();
            // A null parse result gives an empty map instead of failing.
            if (raw == null) {
                return result;
            }
            for (Map.Entry<String, Map<String, Long>> entry : raw.entrySet()) {
                Map<String, Long> currentState = entry.getValue();
                if (currentState == null) {
                    continue;
                }
                Long startTs = currentState.get(ABNORMAL_CURRENT_START_TS_KEY);
                Long lastAlertTs = currentState.get(ABNORMAL_CURRENT_LAST_ALERT_TS_KEY);
                // An entry lacking either timestamp is skipped on its own, without discarding the
                // other entries.
                if (startTs == null || lastAlertTs == null) {
                    continue;
                }
                result.put(entry.getKey(), new AbnormalCurrentState(startTs, lastAlertTs));
            }
            return result;
        } catch (Exception e) {
            log.warn("Failed to parse abnormal_current: {}", json, e);
            return new HashMap<>();
        }
    }

    /**
     * 解析 abnormal_history JSON 为 Map
     * @param json JSON 字符串
     * @return Map，key 为告警 hash，value 为历史异常区间列表 [[start, end], ...]
     */
    public static Map<String, List<List<Long>>> parseAbnormalHistory(String json) {
        if (StringUtils.isEmpty(json) || "{}".equals(json)) {
            return new HashMap<>();
        }
        try {
            // The expected shape is {"hash": [[start, end], ...]}.
            Map<String, List<List<Long>>> map = JsonUtils.fromJsonToType(json,
                    new TypeReference<Map<String, List<List<Long>>>>() {
                    }.getType());
            return map != null ? map : new HashMap<>();
        } catch (Exception e) {
            log.warn("Failed to parse abnormal_history: {}", json, e);
            return new HashMap<>();
        }
    }

    /**
     * 合并 abnormal_current 列表（多个分组告警）
     * @param existing 已存在的映射
     * @param newCurrent 新增的映射
     * @return 合并后的 Map，保留最早的异常时间
     */
    public static Map<String, Long> mergeAbnormalCurrent(Map<String, Long> existing, Map<String, Long> newCurrent) {
        // The result starts as a copy of newCurrent, so keys found only in existing are dropped;
        // for shared keys the smaller timestamp wins. For example, existing {a:100, b:50} and new
        // {a:200, c:300} give {a:100, c:300}.
        Map<String, Long> merged = new HashMap<>(newCurrent);
        for (Map.Entry<String, Long> entry : newCurrent.entrySet()) {
            Long existingTs = existing.get(entry.getKey());
            if (existingTs != null && existingTs < entry.getValue()) {
                // 保留更早的异常时间
                merged.put(entry.getKey(), existingTs);
            }
        }
        return merged;
    }

    /**
     * 将恢复的告警从 abnormal_current 移到 abnormal_history
     * @param existingCurrent 旧的 abnormal_current
     * @param newCurrent 新的 abnormal_current
     * @param existingHistory 旧的 abnormal_history
     * @param endTimestamp 异常结束时间戳
     * @return 更新后的 abnormal_history
     */
    public static Map<String, List<List<Long>>> moveRecoveredToHistory(
            Map<String, Long> existingCurrent,
            Map<String, Long> newCurrent,
            Map<String, List<List<Long>>> existingHistory,
            long endTimestamp) {

        // The copy is shallow, so appending to an existing key's list also changes the list held
        // in existingHistory.
        Map<String, List<List<Long>>> updatedHistory = new HashMap<>(existingHistory);

        for (Map.Entry<String, Long> entry : existingCurrent.entrySet()) {
            String key = entry.getKey();
            // A key present before but absent now counts as recovered and closes at endTimestamp.
            // For example, existingCurrent {a:100}, an empty newCurrent, endTimestamp 500 and
            // history {a:[[10,40]]} give a: [[10,40],[100,500]].
            if (!newCurrent.containsKey(key)) {
                // 该异常已恢复，移到 history
                List<List<Long>> intervals = updatedHistory.computeIfAbsent(key, k -> new ArrayList<>());
                intervals.add(List.of(entry.getValue(), endTimestamp));
                // 合并相邻或重叠的区间
                updatedHistory.put(key, mergeOverlappingIntervals(intervals));
            }
        }

        return updatedHistory;
    }

    /**
     * 将窗口结束时仍在异常的项落到 abnormal_history
     * @param abnormalCurrent 当前异常状态
     * @param abnormalHistory 历史异常状态
     * @param endTimestamp 窗口结束时间戳
     * @return 更新后的 abnormal_history
     */
    public static Map<String, List<List<Long>>> finalizeAbnormalHistory(
            Map<String, Long> abnormalCurrent,
            Map<String, List<List<Long>>> abnormalHistory,
            long endTimestamp) {
        // Unlike moveRecoveredToHistory, every entry in abnormalCurrent is closed at endTimestamp,
        // not just the recovered ones; the outer map is again only shallow-copied.
        Map<String, List<List<Long>>> updated = new HashMap<>(abnormalHistory);
        for (Map.Entry<String, Long> entry : abnormalCurrent.entrySet()) {
            List<List<Long>> intervals = updated.computeIfAbsent(entry.getKey(), k -> new ArrayList<>());
            intervals.add(List.of(entry.getValue(), endTimestamp));
            updated.put(entry.getKey(), mergeOverlappingIntervals(intervals));
        }
        return updated;
    }

    /**
     * 合并重叠或相邻的时间区间
     * @param intervals 时间区间列表 [[start, end], ...]
     * @return 合并后的区间列表
     */
    public static List<List<Long>> mergeOverlappingIntervals(List<List<Long>> intervals) {
        // A null or empty input gives a new empty list.
        if (intervals == null || intervals.isEmpty()) {
            return new ArrayList<>();
        }

        // 按开始时间排序
        List<List<Long>> sorted = new ArrayList<>(intervals);
        // Sorting a copy leaves the caller's list order untouched. Each interval is read as two
        // elements, start then end.
        sorted.sort(Comparator.comparingLong(a -> a.get(0)));

        List<List<Long>> merged = new ArrayList<>();
        // The first sorted interval seeds the running interval, which grows until a gap appears.
        long start = sorted.get(0).get(0);
        long end = sorted.get(0).get(1);

        for (int i = 1; i < sorted.size(); i++) {
            long s = sorted.get(i).get(0);
            long e = sorted.get(i).get(1);

            // Using <= means touching intervals merge too. For example,
            // [[1,5],[5,8],[10,12],[2,3]] sorts to [[1,5],[2,3],[5,8],[10,12]] and merges to
            // [[1,8],[10,12]].
            if (s <= end) {
                // 重叠或相邻，扩展区间
                end = Math.max(end, e);
            } else {
                // 不重叠，保存当前区间，开始新区间
                merged.add(List.of(start, end));
                start = s;
                end = e;
            }
        }

        // 添加最后一个区间
        merged.add(List.of(start, end));
        return merged;
    }

    /**
     * 检查 labels 长度并在超过限制时进行裁剪
     * 裁剪策略：从 abnormal_history 中移除最早的异常区间
     *
     * @param labels OcpLabels 对象
     * @return 裁剪后的 OcpLabels 对象
     */
    public static OcpLabels trimLabelsIfNeeded(OcpLabels labels) {
        // A null input is passed straight through.
        if (labels == null) {
            return labels;
        }

        // Length is measured on the JSON of the whole labels object, so every label counts toward
        // the limit, not just history.
        String labelsJson = JsonUtils.toJsonString(labels);
        if (labelsJson.length() <= MAX_LABELS_LENGTH) {
            return labels;
        }

        log.warn("Labels exceeds max length {}, current length: {}, start trimming", MAX_LABELS_LENGTH,
                labelsJson.length());

        // 获取 abnormal_history 并裁剪
        String abnormalHistoryStr = labels.get("abnormal_history");
        // With no history there is nothing this method can remove, so the labels are returned
        // still over the limit.
        if (StringUtils.isEmpty(abnormalHistoryStr) || "{}".equals(abnormalHistoryStr)) {
            // abnormal_history 为空却超长，无法继续裁剪 history
            log.error("Labels exceeds max length but abnormal_history is empty, cannot trim further");
            return labels;
        }

        Map<String, List<List<Long>>> abnormalHistory = parseAbnormalHistory(abnormalHistoryStr);
        // The interval count before trimming is kept for the counts reported afterward.
        int originalCount = countHistoryIntervals(abnormalHistory);

        // 逐步移除最早的异常区间，直到长度符合要求
        while (labelsJson.length() > MAX_LABELS_LENGTH && !abnormalHistory.isEmpty()) {
            removeOldestInterval(abnormalHistory);
            labels.put("abnormal_history", JsonUtils.toJsonString(abnormalHistory));
            labelsJson = JsonUtils.toJsonString(labels);
        }

        if (labelsJson.length() > MAX_LABELS_LENGTH) {
            // 即使清空 abnormal_history 仍然超长（可能是 abnormal_current 太大）
            // 只能清空 abnormal_history
            log.warn("Labels still exceeds max length after trimming, clear abnormal_history");
            // Even an empty history leaves the labels too long here, so history is set to "{}" and
            // the count records every interval that was present.
            labels.put("abnormal_history", "{}");
            // 标记 history 已被清空
            labels.put("abnormal_history_overflow", "1");
            labels.put("abnormal_history_count", String.valueOf(originalCount));
        } else {
            // 裁剪成功，标记裁剪统计信息
            int trimmedCount = originalCount - countHistoryIntervals(abnormalHistory);
            if (trimmedCount > 0) {
                log.info("Trimmed {} history intervals to fit labels length", trimmedCount);
                labels.put("abnormal_history_overflow", "1");
                labels.put("abnormal_history_count", String.valueOf(trimmedCount));
            }
        }

        return labels;
    }

    /**
     * 从 abnormal_history 中移除最早的一个异常区间
     *
     * @param abnormalHistory 异常历史 Map
     */
    private static void removeOldestInterval(Map<String, List<List<Long>>> abnormalHistory) {
        if (abnormalHistory.isEmpty()) {
            return;
        }

        // 找到最早的区间所属的 key
        String oldestKey = null;
        long oldestStartTs = Long.MAX_VALUE;

        // Only the first interval of each key is checked, which is that key's earliest once its
        // list is sorted as mergeOverlappingIntervals leaves it. On a tie, the first key seen in
        // map iteration wins.
        for (Map.Entry<String, List<List<Long>>> entry : abnormalHistory.entrySet()) {
            List<List<Long>> intervals = entry.getValue();
            if (!intervals.isEmpty()) {
                Long startTs = intervals.get(0).get(0);
                if (startTs < oldestStartTs) {
                    oldestStartTs = startTs;
                    oldestKey = entry.getKey();
                }
            }
        }

        if (oldestKey != null) {
            List<List<Long>> intervals = abnormalHistory.get(oldestKey);
            intervals.remove(0);
            // 如果该 key 的列表为空，移除整个 key
            if (intervals.isEmpty()) {
                abnormalHistory.remove(oldestKey);
            }
        }
    }

    /**
     * 统计 abnormal_history 中总的区间数
     *
     * @param abnormalHistory 异常历史 Map
     * @return 区间总数
     */
    private static int countHistoryIntervals(Map<String, List<List<Long>>> abnormalHistory) {
        // The total is the sum of list sizes across all keys.
        return abnormalHistory.values().stream()
                .mapToInt(List::size)
                .sum();
    }

    /**
     * 构建 abnormal_current 标签值
     * @param abnormalCurrent 当前异常映射
     * @return JSON 字符串
     */
    public static String buildAbnormalCurrentLabel(Map<String, Long> abnormalCurrent) {
        // A null map is serialized as an empty map.
        return JsonUtils.toJsonString(abnormalCurrent != null ? abnormalCurrent : new HashMap<>());
    }

    /**
     * 构建包含最近告警时间戳的 abnormal_current 标签值
     * @param abnormalCurrentState 当前异常状态
     * @return JSON 字符串
     */
    public static String buildAbnormalCurrentStateLabel(Map<String, AbnormalCurrentState> abnormalCurrentState) {
        // This writes the nested shape that parseAbnormalCurrentState reads back; LinkedHashMap
        // keeps start_ts ahead of last_alert_ts in each entry.
        Map<String, Object> normalized = new HashMap<>();
        if (abnormalCurrentState != null) {
            for (Map.Entry<String, AbnormalCurrentState> entry : abnormalCurrentState.entrySet()) {
                Map<String, Long> value = new LinkedHashMap<>();
                value.put(ABNORMAL_CURRENT_START_TS_KEY, entry.getValue().getStartTs());
                value.put(ABNORMAL_CURRENT_LAST_ALERT_TS_KEY, entry.getValue().getLastAlertTs());
                normalized.put(entry.getKey(), value);
            }
        }
        return JsonUtils.toJsonString(normalized);
    }

    /**
     * 构建 abnormal_history 标签值
     * @param abnormalHistory 历史异常映射
     * @return JSON 字符串
     */
    public static String buildAbnormalHistoryLabel(Map<String, List<List<Long>>> abnormalHistory) {
        // A null map is serialized as an empty map, matching what the parsers treat as no history.
        return JsonUtils.toJsonString(abnormalHistory != null ? abnormalHistory : new HashMap<>());
    }
}
