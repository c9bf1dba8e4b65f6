/*
 * Loads every OB error code once at startup into a map from code to definition, and serves name
 * lookups from that map. Listing still queries the mapper each time.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.OcpObErrorCodeService;
import com.veldevel.ocp.alarm.metadb.dao.dao.OcpObErrorCodeMapper;
import com.veldevel.ocp.alarm.metadb.dao.entity.OcpObErrorCodeEntity;
import com.veldevel.ocp.alarm.model.OcpObErrorCode;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OcpObErrorCodeServiceImpl implements OcpObErrorCodeService {

    @Autowired
    private OcpObErrorCodeMapper ocpObErrorCodeRepository;

    /**
     * Filled only by init, so codes added later resolve to an empty string until the bean is
     * recreated.
     */
    private Map<String, String> ObErrorCodeAndNameMap;

    public List<OcpObErrorCode> listAllObErrorCode() {
        return ocpObErrorCodeRepository.findAll().stream()
                .map(this::mapToModel)
                .collect(Collectors.toList());
    }

    @Override
    public String getObErrorNameByCode(String obErrorCode) {
        // Unknown codes yield an empty string rather than null.
        return ObErrorCodeAndNameMap.getOrDefault(obErrorCode, "");
    }

    private OcpObErrorCode mapToModel(OcpObErrorCodeEntity ocpObErrorCodeEntity) {
        // The numeric code is stored as its String.valueOf form, which is the key format callers
        // must pass.
        return OcpObErrorCode.builder()
                .errorCode(String.valueOf(ocpObErrorCodeEntity.getErrorCode()))
                .errorCodeDefinition(ocpObErrorCodeEntity.getErrorCodeDefinition())
                .errorCodeDescription(ocpObErrorCodeEntity.getErrorCodeDescription())
                .build();
    }

    @PostConstruct
    public void init() {
        // Collectors.toMap throws on a duplicate code or a null definition, which fails bean
        // startup.
        ObErrorCodeAndNameMap = listAllObErrorCode().stream().collect(Collectors.toMap(
                OcpObErrorCode::getErrorCode,
                OcpObErrorCode::getErrorCodeDefinition
        ));
    }
}
