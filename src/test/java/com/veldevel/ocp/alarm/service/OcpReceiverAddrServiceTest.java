/*
 * Checks how the receiver address service turns a user name into an address for a source. EMAIL,
 * MOBILE and EMPLOYE_ID read the user's settings from UserService, while UID gives back the name
 * itself. The batch call is checked with and without its flag, and a user lacking the chosen
 * address must be refused with a BadRequestException carrying a specific error code. The second
 * test adds a user to the shared user list and always removes it again, so the other tests in the
 * same Spring context never see it.
 */
package com.veldevel.ocp.alarm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.alarm.AlarmTestFixtures;
import com.veldevel.ocp.alarm.model.OcpRecipientAddrSource;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.service.iam.user.UserService;
import com.veldevel.ocp.service.iam.user.model.User;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * Recipient addresses of users, read from the configured users.
 */
@SpringBootTest
@ActiveProfiles("test")
class OcpReceiverAddrServiceTest {

    @Autowired
    private OcpReceiverAddrService receiverAddrService;

    @Autowired
    private UserService userService;

    @Test
    void addressesComeFromTheUsersByTheSource() {
        User admin = userService.findUser("admin");
        assertEquals(admin.getEmail(), receiverAddrService.getRecipientAddr("admin", OcpRecipientAddrSource.EMAIL));
        // UID needs no stored address: the user name comes back unchanged.
        assertEquals("admin", receiverAddrService.getRecipientAddr("admin", OcpRecipientAddrSource.UID));
        // With true as the last argument, the unconfigured name "nobody" adds no entry, so the
        // list holds only the admin's mobile.
        assertEquals(List.of(admin.getMobile()), receiverAddrService.batchGetRecipientAddr(List.of("admin", "nobody"),
                OcpRecipientAddrSource.MOBILE, true));
        // EMPLOYE_ID is read from the employee_id entry of the user's extra properties.
        assertEquals(List.of(admin.getExtraProperties().get("employee_id")), receiverAddrService
                .batchGetRecipientAddr(List.of("admin"), OcpRecipientAddrSource.EMPLOYE_ID, false));
    }

    @Test
    void aUserWithoutTheAddressIsRefused() {
        // Only the username is set, so the user has no email for the lookup to return.
        UserService.UserSetting noMail = new UserService.UserSetting();
        noMail.setUsername(AlarmTestFixtures.unique("u"));
        // The service resolves names against the list that getUsers returns, so the new user
        // becomes known at once.
        userService.getUsers().add(noMail);
        try {
            BadRequestException ex = assertThrows(BadRequestException.class,
                    () -> receiverAddrService.getRecipientAddr(noMail.getUsername(), OcpRecipientAddrSource.EMAIL));
            assertEquals(ErrorCodes.ALARM_NOTIFY_RECIPIENT_ADDR_SOURCE_INVALID, ex.getErrorCode());
        } finally {
            // Removed in finally so that a failed assertion still leaves the shared list as it
            // was.
            userService.getUsers().remove(noMail);
        }
    }
}
