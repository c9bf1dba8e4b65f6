package com.veldevel.ocp.service.iam.user.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Stand-in for a user of the server's IAM service, which is not part of this project; users come from
 * configuration (see UserService).
 */
@Data
public class User {

    private String username;
    private String email;
    private String mobile;
    private Map<String, String> extraProperties = new HashMap<>();
}
