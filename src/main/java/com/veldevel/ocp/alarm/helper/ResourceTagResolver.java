/*
 * Finds the tags attached to the resource an alarm concerns, returning them as primary tags plus
 * related tags. The primary resource comes from the alarm's scope, app type and id labels, and
 * related resources come from a separate target-id map. Each resource's tag ids are read from
 * TagService mappings, then every tag is loaded in one batch call and split back per resource. A
 * related tag is dropped when its key already appears among the primary tags. Any exception during
 * resolution is logged and yields an empty result instead of propagating, while formatTags renders
 * a tag list as text.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;
import com.veldevel.ocp.core.tag.TagService;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.model.TagResourceMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Resolve resource tags for alarm records by scope and alarm labels.
 */
@Slf4j
@Component
public class ResourceTagResolver {

    /**
     * The order of this list fixes the order of related resources, so when two related resources
     * carry the same tag key, the tag from the earlier source is the one kept.
     */
    private static final List<ResourceTagSource> COMPATIBLE_RESOURCE_SOURCES = Arrays.asList(
            new ResourceTagSource("__ob_cluster.id", TagResourceType.OB_CLUSTER),
            new ResourceTagSource("__obproxy_cluster.id", TagResourceType.OBPROXY_CLUSTER),
            new ResourceTagSource("__ob_tenant.id", TagResourceType.OB_TENANT),
            new ResourceTagSource("__host.id", TagResourceType.HOST),
            new ResourceTagSource("__arbitration.id", TagResourceType.ARBITRATION));

    private final TagService tagService;

    public ResourceTagResolver(TagService tagService) {
        this.tagService = tagService;
    }

    /**
     * Passes an empty target-id map, so no related resources are selected and only the primary
     * resource's tags are returned.
     */
    public List<Tag> resolveTags(OcpAppType appType, OcpAlarmScope scope, Map<String, String> labels) {
        return this.resolveTags(appType, scope, labels, Collections.emptyMap()).getPrimaryTags();
    }

    public ResolvedResourceTags resolveTags(OcpAppType appType, OcpAlarmScope scope, Map<String, String> labels,
            Map<String, String> targetIds) {
        // Every exception below is caught and turned into an empty result, so callers never see a
        // failure from tag lookup.
        try {
            ResourceTagContext primaryResource = selectResource(appType, scope, labels);
            List<ResourceTagContext> relatedResources = selectRelatedResources(targetIds, primaryResource);
            if (primaryResource == null && relatedResources.isEmpty()) {
                return ResolvedResourceTags.empty();
            }
            Map<ResourceTagContext, List<Long>> tagIdsByResource = new LinkedHashMap<>();
            Set<Long> allTagIds = new LinkedHashSet<>();
            // Related resources go into the map before the primary one; selectRelatedResources
            // already excludes the primary, so the later put never overwrites a related entry.
            for (ResourceTagContext resource : relatedResources) {
                List<Long> tagIds = safeFindTagIds(resource);
                tagIdsByResource.put(resource, tagIds);
                allTagIds.addAll(tagIds);
            }
            if (primaryResource != null) {
                List<Long> tagIds = safeFindTagIds(primaryResource);
                tagIdsByResource.put(primaryResource, tagIds);
                allTagIds.addAll(tagIds);
            }
            // No mappings anywhere means no batch tag lookup is issued at all.
            if (allTagIds.isEmpty()) {
                return ResolvedResourceTags.empty();
            }
            List<Tag> allTags = tagService.findAllByIds(new ArrayList<>(allTagIds));
            if (allTags == null || allTags.isEmpty()) {
                return ResolvedResourceTags.empty();
            }
            // Tags without an id or key are dropped here, which keeps getKey non-null for the key
            // set and the sorting below; if the same id appears twice, the first tag is kept.
            Map<Long, Tag> tagsById = allTags.stream()
                    .filter(Objects::nonNull)
                    .filter(tag -> tag.getId() != null && tag.getKey() != null)
                    .collect(Collectors.toMap(Tag::getId, tag -> tag, (first, ignored) -> first,
                            LinkedHashMap::new));

            // Primary tags follow the order of the mapping ids for the primary resource.
            List<Tag> primaryTags = primaryResource == null
                    ? Collections.emptyList()
                    : findTags(tagIdsByResource.get(primaryResource), tagsById);
            Set<String> primaryTagKeys = primaryTags.stream()
                    .map(Tag::getKey)
                    .collect(Collectors.toSet());
            // Example: the primary has env=prod, a cluster has env=test and team=db, and a host
            // has team=ops. The related list is then only team=db, because env is a primary key
            // and team was already taken from the earlier cluster source.
            Map<String, Tag> relatedTagsByKey = new LinkedHashMap<>();
            for (ResourceTagContext relatedResource : relatedResources) {
                for (Tag tag : findTags(tagIdsByResource.get(relatedResource), tagsById)) {
                    if (!primaryTagKeys.contains(tag.getKey())) {
                        relatedTagsByKey.putIfAbsent(tag.getKey(), tag);
                    }
                }
            }
            return new ResolvedResourceTags(primaryTags, new ArrayList<>(relatedTagsByKey.values()));
        } catch (Exception e) {
            log.warn("resolve alarm resource tags failed, appType={}, scope={}", appType, scope, e);
            return ResolvedResourceTags.empty();
        }
    }

    /**
     * A failed mapping query for one resource only removes that resource's tags; the other
     * resources are still resolved.
     */
    private List<Long> safeFindTagIds(ResourceTagContext resource) {
        try {
            return findTagIds(resource);
        } catch (Exception e) {
            log.warn("find alarm resource tag mappings failed, resourceType={}, resourceId={}",
                    resource.resourceType, resource.resourceId, e);
            return Collections.emptyList();
        }
    }

    /**
     * Queries mappings for this single resource id and type, and returns the distinct non-null tag
     * ids in mapping order, or an empty list when there are none.
     */
    private List<Long> findTagIds(ResourceTagContext resource) {
        List<TagResourceMapping> mappings = tagService.findTagMappingByResourceIdAndType(
                Collections.singletonList(resource.resourceId), resource.resourceType);
        if (mappings == null || mappings.isEmpty()) {
            return Collections.emptyList();
        }
        return mappings.stream()
                .filter(Objects::nonNull)
                .map(TagResourceMapping::getTagId)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Tries every compatible label against the target ids and skips absent or non-numeric values.
     * It also skips any resource equal to the primary (same id and type), so the primary's own
     * tags are never reported as related.
     */
    private List<ResourceTagContext> selectRelatedResources(Map<String, String> targetIds,
            ResourceTagContext primaryResource) {
        if (targetIds == null || targetIds.isEmpty()) {
            return Collections.emptyList();
        }
        Set<ResourceTagContext> resources = new LinkedHashSet<>();
        for (ResourceTagSource source : COMPATIBLE_RESOURCE_SOURCES) {
            ResourceTagContext resource = selectByLabel(targetIds, source.labelKey, source.resourceType);
            if (resource != null && !resource.equals(primaryResource)) {
                resources.add(resource);
            }
        }
        return new ArrayList<>(resources);
    }

    /**
     * Ids whose tag was not loaded, or was filtered out for a missing id or key, are silently
     * skipped.
     */
    private List<Tag> findTags(List<Long> tagIds, Map<Long, Tag> tagsById) {
        if (tagIds == null || tagIds.isEmpty()) {
            return Collections.emptyList();
        }
        return tagIds.stream()
                .map(tagsById::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Sorts by key and prints key(value). Example: env=prod and app=x give "app(x), env(prod)",
     * and a null or empty list gives "-".
     */
    public static String formatTags(List<Tag> tags) {
        if (tags == null || tags.isEmpty()) {
            return "-";
        }
        return tags.stream()
                .sorted(Comparator.comparing(Tag::getKey))
                .map(tag -> tag.getKey() + "(" + tag.getValueOrEmpty() + ")")
                .collect(Collectors.joining(", "));
    }

    /**
     * Returns null for a null app type, scope or labels. Otherwise each scope reads one id label,
     * and for most scopes only when the app type matches, e.g. TENANT with OCEANBASE reads
     * __ob_tenant.id; HOST scope reads __host.id for any app type.
     */
    private ResourceTagContext selectResource(OcpAppType appType, OcpAlarmScope scope, Map<String, String> labels) {
        if (appType == null || scope == null || labels == null) {
            return null;
        }
        ResourceTagContext resource;
        switch (scope) {
            case CLUSTER:
                resource = selectClusterResource(appType, labels);
                break;
            case TENANT:
                resource = appType == OcpAppType.OCEANBASE
                        ? selectByLabel(labels, "__ob_tenant.id", TagResourceType.OB_TENANT)
                        : null;
                break;
            // The binlog service scope resolves to the OceanBase tenant's tags, not to a resource
            // of its own.
            case BINLOG_SERVICE:
                resource = appType == OcpAppType.BINLOG
                        ? selectByLabel(labels, "__ob_tenant.id", TagResourceType.OB_TENANT)
                        : null;
                break;
            case HOST:
                resource = selectByLabel(labels, "__host.id", TagResourceType.HOST);
                break;
            case OCEANBASELOG:
            case OBPROXYLOG:
            case HOSTLOG:
                resource = appType == OcpAppType.LOG
                        ? selectByLabel(labels, "__host.id", TagResourceType.HOST)
                        : null;
                break;
            case ARBITRATION:
                resource = appType == OcpAppType.OCEANBASE
                        ? selectByLabel(labels, "__arbitration.id", TagResourceType.ARBITRATION)
                        : null;
                break;
            case ARBITRATION_LOG:
                resource = appType == OcpAppType.LOG
                        ? selectByLabel(labels, "__arbitration.id", TagResourceType.ARBITRATION)
                        : null;
                break;
            case BACKUP:
                resource = appType == OcpAppType.OCP
                        ? selectBackupResource(labels)
                        : null;
                break;
            default:
                resource = null;
        }
        // An unresolved primary is logged only at debug level; tags may still come from related
        // target ids.
        if (resource == null) {
            log.debug("alarm resource tags not resolved, appType={}, scope={}", appType, scope);
        }
        return resource;
    }

    /**
     * Only OCEANBASE and OBPROXY have cluster-level tag resources; any other app type yields null.
     */
    private ResourceTagContext selectClusterResource(OcpAppType appType, Map<String, String> labels) {
        if (appType == OcpAppType.OCEANBASE) {
            return selectByLabel(labels, "__ob_cluster.id", TagResourceType.OB_CLUSTER);
        }
        if (appType == OcpAppType.OBPROXY) {
            return selectByLabel(labels, "__obproxy_cluster.id", TagResourceType.OBPROXY_CLUSTER);
        }
        return null;
    }

    /**
     * The first present and parseable label wins, in the order tenant, cluster, host. Example:
     * labels holding both a tenant id and a cluster id resolve to the tenant.
     */
    private ResourceTagContext selectBackupResource(Map<String, String> labels) {
        ResourceTagContext ctx = selectByLabel(labels, "__ob_tenant.id", TagResourceType.OB_TENANT);
        if (ctx != null) {
            return ctx;
        }
        ctx = selectByLabel(labels, "__ob_cluster.id", TagResourceType.OB_CLUSTER);
        if (ctx != null) {
            return ctx;
        }
        return selectByLabel(labels, "__host.id", TagResourceType.HOST);
    }

    /**
     * A missing or non-numeric label yields null rather than an error, e.g. "12" gives id 12 and
     * "abc" gives null.
     */
    private ResourceTagContext selectByLabel(Map<String, String> labels, String labelKey,
            TagResourceType resourceType) {
        String value = labels.get(labelKey);
        if (value == null) {
            return null;
        }
        try {
            return new ResourceTagContext(Long.parseLong(value), resourceType);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    @Data
    private static final class ResourceTagContext {
        private final Long resourceId;
        private final TagResourceType resourceType;
    }

    /**
     * The empty() instance is returned for every no-data and failure path, so both lists are never
     * null.
     */
    @AllArgsConstructor
    @Getter
    @EqualsAndHashCode
    @ToString
    public static final class ResolvedResourceTags {
        private final List<Tag> primaryTags;
        private final List<Tag> relatedTags;

        static ResolvedResourceTags empty() {
            return new ResolvedResourceTags(Collections.emptyList(), Collections.emptyList());
        }
    }

    /**
     * Pairs a target-id label key with the resource type that its numeric value identifies.
     */
    @Data
    private static final class ResourceTagSource {
        private final String labelKey;
        private final TagResourceType resourceType;
    }
}
