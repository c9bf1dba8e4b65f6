/*
 * Serves paged reads of alarm channel rows, with the sort order built inside a JPA Specification.
 * findAllAndOrderBy wraps that specification and passes it with the page request to findAll.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import com.veldevel.ocp.common.util.StringUtils;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface OcpAlarmChannelRepository extends JpaRepository<OcpAlarmChannelEntity, Long>,
        JpaSpecificationExecutor<OcpAlarmChannelEntity> {

    default Page<OcpAlarmChannelEntity> findAllAndOrderBy(String createAtOrderBy, Pageable pageable) {
        return findAll(Specification.where(orderBy(createAtOrderBy)), pageable);
    }

    /**
     * The returned predicate is an empty conjunction, so no rows are filtered. The lambda sets the
     * query's ordering. A null or empty value sorts by id descending, and exactly "DESC" sorts by
     * gmtCreate descending. Any other string, such as "desc" or "ASC", sorts by gmtCreate
     * ascending.
     */
    static Specification<OcpAlarmChannelEntity> orderBy(String createAtOrderBy) {
        return (root, query, cb) -> {
            if (StringUtils.isEmpty(createAtOrderBy)) {
                return query.orderBy(cb.desc(root.get("id"))).where(cb.conjunction()).getRestriction();
            } else if ("DESC".equals(createAtOrderBy)) {
                return query.orderBy(cb.desc(root.get("gmtCreate"))).where(cb.conjunction()).getRestriction();
            } else {
                return query.orderBy(cb.asc(root.get("gmtCreate"))).where(cb.conjunction()).getRestriction();
            }
        };
    }

}
