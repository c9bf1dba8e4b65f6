/*
 * Maps each bound ocp.stub.users entry to a new User on every lookup; a uid matches a username
 * exactly, and an unknown uid gives null.
 */
package com.veldevel.ocp.service.iam.user;

import com.veldevel.ocp.service.iam.user.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the server's IAM user service, which is not part of this project. Users are read from the settings
 * {@code ocp.stub.users[i].username/email/mobile/employee-id}; a uid is a username.
 */
@Component
@ConfigurationProperties(prefix = "ocp.stub")
@Data
public class UserService {

    private List<UserSetting> users = new ArrayList<>();

    public List<User> findAllUsers() {
        return users.stream().map(UserSetting::toUser).collect(Collectors.toList());
    }

    public List<User> findUsers(List<String> uids) {
        return findAllUsers().stream().filter(u -> uids.contains(u.getUsername())).collect(Collectors.toList());
    }

    public User findUser(String uid) {
        return findAllUsers().stream().filter(u -> Objects.equals(uid, u.getUsername())).findFirst().orElse(null);
    }

    /**
     * One configured user.
     */
    @Data
    public static class UserSetting {
        private String username;
        private String email;
        private String mobile;
        private String employeeId;

        User toUser() {
            User user = new User();
            user.setUsername(username);
            user.setEmail(email);
            user.setMobile(mobile);
            if (employeeId != null) {
                user.getExtraProperties().put("employee_id", employeeId);
            }
            return user;
        }
    }
}
