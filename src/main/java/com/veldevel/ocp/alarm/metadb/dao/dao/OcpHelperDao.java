/*
 * Reads the current timestamp from the database through two mapped queries.
 */
package com.veldevel.ocp.alarm.metadb.dao.dao;

import java.time.OffsetDateTime;

public interface OcpHelperDao {

    OffsetDateTime currentTimestamp();

    OffsetDateTime currentTimestampUs();
}
