package com.veldevel.ocp.alarm.metadb.repo;

import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmSubscriptionRequest;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface OcpAlarmSubscriptionRepository extends JpaRepository<OcpAlarmSubscriptionEntity, Long>,
        JpaSpecificationExecutor<OcpAlarmSubscriptionEntity> {

    /**
     * App type, scope, keyword and subscription type are all held in JSON or in the comma list,
     * so the service filters them on the converted subscriptions; every row is read here.
     */
    default List<OcpAlarmSubscriptionEntity> findAllByQueryParam(QueryAlarmSubscriptionRequest req) {
        return findAll();
    }
}
