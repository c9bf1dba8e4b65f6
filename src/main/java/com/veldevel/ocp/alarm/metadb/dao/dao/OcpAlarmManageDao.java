/*
 * MyBatis mapper that finds alarm ids to resolve, by timeout or by deleted alarm type, and
 * resolves given ids by timeout.
 */
package com.veldevel.ocp.alarm.metadb.dao.dao;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OcpAlarmManageDao {

    List<Long> findTimeoutAlarmIds();

    List<Long> findAlarmTypeDeletedAlarmIds();

    int resolveByTimeout(@Param("alarmIds") List<Long> alarmIds);

    int resolveHistoryByTimeout(@Param("alarmIds") List<Long> alarmIds);

}
