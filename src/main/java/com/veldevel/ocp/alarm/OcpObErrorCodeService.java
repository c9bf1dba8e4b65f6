package com.veldevel.ocp.alarm;

/**
 * Names of the database's error codes.
 */
public interface OcpObErrorCodeService {

    /**
     * The name of the error code, or "" when the code is unknown.
     */
    String getObErrorNameByCode(String obErrorCode);
}
