/*
 * Exercises the alarm group service: a user group's life from create through clone and update to
 * delete, and the guards on built-in groups. A group's name must be unique, and a clone copies the
 * source's alarm types into a group with its own identity. A group is made built-in by writing the
 * flag straight to its table row. Refused operations must throw BadRequestException carrying the
 * expected error code.
 */
package com.veldevel.ocp.alarm.service;

import static com.veldevel.ocp.alarm.AlarmTestFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.alarm.model.OcpAlarmGroup;
import com.veldevel.ocp.alarm.model.OcpCloneAlarmGroupParam;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * Alarm groups: create, clone, update and delete, and what built-in groups refuse.
 */
@SpringBootTest
@ActiveProfiles("test")
class OcpAlarmGroupServiceTest {

    @Autowired
    private OcpAlarmGroupService groupService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Fails unless the call throws BadRequestException, and then compares that exception's error
     * code with the expected one.
     */
    private static void assertRefused(ErrorCodes expected, Executable executable) {
        assertEquals(expected, assertThrows(BadRequestException.class, executable).getErrorCode());
    }

    @Test
    void createCloneUpdateAndDeleteGroup() {
        String name = unique("group");
        // A group created through the service is never built-in, whatever the caller asked for.
        OcpAlarmGroup group = groupService.create(OcpAlarmGroup.builder().name(name).build());
        assertFalse(group.getIsBuildIn());
        // A second group with the same name is refused with ALARM_GROUP_SAME_NAME_EXISTS.
        assertRefused(ErrorCodes.ALARM_GROUP_SAME_NAME_EXISTS,
                () -> groupService.create(OcpAlarmGroup.builder().name(name).build()));
        // A mutable list is given, so the service may change the list it receives.
        group.setAlarmTypes(new ArrayList<>(List.of("type_a", "type_b")));
        groupService.update(group);

        // The clone gets the source's alarm types, which the fresh get confirms after reading them
        // back from storage.
        OcpAlarmGroup clone = groupService.clone(group.getId(),
                OcpCloneAlarmGroupParam.builder().targetName(name + " copy").build());
        assertEquals(List.of("type_a", "type_b"), groupService.get(clone.getId()).getAlarmTypes());

        // Renaming and retyping the clone must leave the source untouched; the last assertion
        // re-reads the original and still finds type_a and type_b.
        clone.setName(name + " renamed");
        clone.setAlarmTypes(new ArrayList<>(List.of("type_b", "type_c")));
        OcpAlarmGroup updated = groupService.update(clone);
        assertEquals(name + " renamed", updated.getName());
        assertEquals(List.of("type_b", "type_c"), updated.getAlarmTypes());
        assertEquals(List.of("type_a", "type_b"), groupService.get(group.getId()).getAlarmTypes());

        // After delete, a get is refused with ALARM_GROUP_NOT_EXIST.
        groupService.delete(clone.getId());
        assertRefused(ErrorCodes.ALARM_GROUP_NOT_EXIST, () -> groupService.get(clone.getId()));
    }

    @Test
    void builtInGroupIsProtected() {
        String name = unique("group");
        OcpAlarmGroup group = groupService.create(OcpAlarmGroup.builder().name(name).build());
        // only the bootstrap data holds built-in groups
        jdbcTemplate.update("UPDATE ocp2_alarm_group SET is_build_in = 1 WHERE id = ?", group.getId());

        // A clone name that differs from the source only in letter case is refused with
        // ALARM_GROUP_CLONE_REQUIRE_NEW_NAME, so the name check ignores case.
        assertRefused(ErrorCodes.ALARM_GROUP_CLONE_REQUIRE_NEW_NAME, () -> groupService.clone(group.getId(),
                OcpCloneAlarmGroupParam.builder().targetName(name.toUpperCase()).build()));
        // Deleting a built-in group is refused with ALARM_CANNOT_DELETE_BUILT_IN_GROUP.
        assertRefused(ErrorCodes.ALARM_CANNOT_DELETE_BUILT_IN_GROUP, () -> groupService.delete(group.getId()));
        // A fresh copy is read and only its name is changed, so the refusal must come from the
        // rename alone.
        OcpAlarmGroup renamed = groupService.get(group.getId());
        renamed.setName(name + " renamed");
        assertRefused(ErrorCodes.ALARM_CANNOT_RENAME_BUILT_IN_GROUP, () -> groupService.update(renamed));
        // a built-in group keeps its name but may change its alarm types
        OcpAlarmGroup retyped = groupService.get(group.getId());
        retyped.setAlarmTypes(List.of("type_a"));
        assertEquals(List.of("type_a"), groupService.update(retyped).getAlarmTypes());
        // a clone of a built-in group is not built-in
        assertFalse(groupService.clone(group.getId(),
                OcpCloneAlarmGroupParam.builder().targetName(name + " copy").build()).getIsBuildIn());
    }
}
