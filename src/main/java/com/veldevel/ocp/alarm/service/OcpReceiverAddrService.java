/*
 * Turns user ids into notification addresses (mobile, email or employee id), chosen by an address
 * source. Batch lookups read either from UserService or from a user snapshot taken at startup by
 * refresh. Single lookups always query the service and fail when no address exists.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.model.OcpRecipientAddrSource;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.service.iam.user.UserService;
import com.veldevel.ocp.service.iam.user.model.User;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OcpReceiverAddrService {

    @Autowired
    private UserService userService;

    /**
     * Replaced as a whole by refresh. It holds whatever findAllUsers returned at the last refresh.
     */
    private List<User> allUsers = new ArrayList<>();

    @PostConstruct
    public void refresh() {
        allUsers = this.userService.findAllUsers();
    }

    /**
     * Users are matched to uids by username. Users with no address for the source are dropped, so
     * the result can be shorter than uids and follows the user list order. Sources other than
     * MOBILE, EMAIL and EMPLOYE_ID, such as UID, map to null for every user, so the result is
     * empty. An empty or null uids list returns an empty list without any lookup.
     */
    public List<String> batchGetRecipientAddr(List<String> uids, OcpRecipientAddrSource recipientAddrSource, boolean inMemory) {
        Validate.notNull(recipientAddrSource, "recipientAddrSource is null");
        if (CollectionUtils.isEmpty(uids)) {
            return Collections.emptyList();
        }

        List<User> users;
        if (!inMemory) {
            users = userService.findUsers(uids);
        } else {
            users = allUsers.stream().filter(t -> uids.contains(t.getUsername())).collect(Collectors.toList());
        }
        return users.stream().map(
                user -> extractRecipientAddr(user, recipientAddrSource)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * A null source defaults to UID, which returns the uid itself without a lookup. A "none"
     * source returns an empty string. Any other source needs a non-blank address, or a
     * BadRequestException naming the source is thrown.
     */
    public String getRecipientAddr(String uid, OcpRecipientAddrSource recipientAddrSource) throws BadRequestException {
        Validate.notEmpty(uid, "uid is null or empty");
        recipientAddrSource = recipientAddrSource == null ? OcpRecipientAddrSource.UID : recipientAddrSource;
        if (OcpRecipientAddrSource.UID.equals(recipientAddrSource)) {
            return uid;
        }
        if (OcpRecipientAddrSource.isNone(recipientAddrSource)) {
            return "";
        }

        User user = userService.findUser(uid);
        String recipientAddress = extractRecipientAddr(user, recipientAddrSource);
        if (StringUtils.isNotBlank(recipientAddress)) {
            return recipientAddress;
        }
        throw new BadRequestException(ErrorCodes.ALARM_NOTIFY_RECIPIENT_ADDR_SOURCE_INVALID,
            recipientAddrSource.name());
    }

    /**
     * Employee id comes from the "employee_id" extra property and stays null when the extra
     * properties are null. Any unlisted source yields null, while an empty address is returned as
     * is.
     */
    private String extractRecipientAddr(User user, OcpRecipientAddrSource recipientAddrSource) {
        Validate.notNull(user, "user is null");
        String recipientAddress = null;
        switch (recipientAddrSource) {
            case MOBILE:
                recipientAddress = user.getMobile();
                break;
            case EMAIL:
                recipientAddress = user.getEmail();
                break;
            case EMPLOYE_ID:
                Map<String, String> extraProperties = user.getExtraProperties();
                if (extraProperties != null) {
                    recipientAddress = extraProperties.get("employee_id");
                }
                break;
            default:
                break;
        }
        return recipientAddress;
    }
}
