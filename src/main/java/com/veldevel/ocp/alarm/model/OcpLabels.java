package com.veldevel.ocp.alarm.model;

import java.util.HashMap;

/**
 * The labels of an alarm or notification: label name to label value, e.g. "ob_cluster_name" to
 * "c1". Stored in the database as a JSON object.
 */
public class OcpLabels extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
