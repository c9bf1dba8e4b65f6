package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.common.json.JacksonFactory;
import com.veldevel.ocp.obsdk.operator.cluster.dto.OcpAlarmMViewRefreshDelayDTO;
import com.veldevel.ocp.obsdk.operator.cluster.dto.OcpAlarmMViewRefreshResultDTO;
import com.veldevel.ocp.obsdk.operator.cluster.dto.OcpAlarmSessionKillResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the service that queries the managed database clusters, which are not part of this project. It
 * answers from the JSON file named by {@code ocp.stub.cluster.data-file}, read at each call so a run can feed it:
 * <pre>{"&lt;cluster id&gt;": {"mviewRefreshResults": [...], "mviewRefreshDelays": [...], "sessionKills": [...]}}</pre>
 * No file, or no entry for a cluster, means the cluster has nothing to report.
 */
@Component
public class ClusterService {

    @Value("${ocp.stub.cluster.data-file:}")
    private String dataFile;

    public List<OcpAlarmMViewRefreshResultDTO> getMViewRefreshResultDtoList(Long clusterId) {
        return read(clusterId).getMviewRefreshResults();
    }

    public List<OcpAlarmMViewRefreshDelayDTO> getMViewRefreshDelayDtoList(Long clusterId) {
        return read(clusterId).getMviewRefreshDelays();
    }

    public List<OcpAlarmSessionKillResult> getSessionKillResult(Long clusterId) {
        return read(clusterId).getSessionKills();
    }

    private ClusterData read(Long clusterId) {
        if (StringUtils.isBlank(dataFile) || !new File(dataFile).isFile()) {
            return new ClusterData();
        }
        ObjectMapper mapper = JacksonFactory.jsonMapper();
        JavaType type = mapper.getTypeFactory().constructMapType(Map.class, String.class, ClusterData.class);
        try {
            Map<String, ClusterData> all = mapper.readValue(new File(dataFile), type);
            return all.getOrDefault(String.valueOf(clusterId), new ClusterData());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read cluster data file " + dataFile, e);
        }
    }

    /**
     * What one cluster reports.
     */
    @Data
    public static class ClusterData {
        private List<OcpAlarmMViewRefreshResultDTO> mviewRefreshResults = new ArrayList<>();
        private List<OcpAlarmMViewRefreshDelayDTO> mviewRefreshDelays = new ArrayList<>();
        private List<OcpAlarmSessionKillResult> sessionKills = new ArrayList<>();
    }
}
