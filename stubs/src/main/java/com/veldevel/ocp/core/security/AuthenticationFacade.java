package com.veldevel.ocp.core.security;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the server's sign-in service, which is not part of this project. The current user is the one named
 * by {@code ocp.stub.current-user} and is an administrator.
 */
@Component
public class AuthenticationFacade {

    @Value("${ocp.stub.current-user:admin}")
    private String currentUser;

    public String currentUid() {
        return currentUser;
    }

    public boolean isAdmin() {
        return true;
    }
}
