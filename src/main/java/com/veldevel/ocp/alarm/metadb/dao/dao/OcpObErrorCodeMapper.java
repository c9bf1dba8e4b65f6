/*
 * MyBatis mapper whose single annotated query loads every row of ocp_ob_error_code, with id, code,
 * definition and description, into entities.
 */
package com.veldevel.ocp.alarm.metadb.dao.dao;

import com.veldevel.ocp.alarm.metadb.dao.entity.OcpObErrorCodeEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface OcpObErrorCodeMapper {

    @Select("SELECT id, error_code, error_code_definition, error_code_description FROM "
            + "ocp_ob_error_code")
    List<OcpObErrorCodeEntity> findAll();
}
