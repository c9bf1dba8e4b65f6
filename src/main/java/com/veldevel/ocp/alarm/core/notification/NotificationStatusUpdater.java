/*
 * Turns the outcome of a send attempt into a notification status and stores it. The send response
 * is read first; an exception while reading it becomes a failed response carrying the root-cause
 * message. A done attempt maps to SUCCESS, LIMITED or FAILED from the response, and anything else
 * maps to FAILED. In-memory notifications stop after logging. Persisted ones get status, truncated
 * reply, send time and accumulated retries saved, and a success also stamps the channel's
 * lastSentAt.
 */
package com.veldevel.ocp.alarm.core.notification;

import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmChannelEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmChannelRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationRepository;
import com.veldevel.ocp.alarm.model.OcpNotificationStatus;
import com.veldevel.ocp.alarm.utils.StringSizeUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.time.OffsetDateTime;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class NotificationStatusUpdater implements IUpdateNotificationStatus {

    @Autowired
    private OcpAlarmNotificationRepository ocpAlarmNotificationRepository;
    @Autowired
    private OcpAlarmChannelRepository ocpAlarmChannelRepository;

    @Override
    public void update(OcpAlarmSendStatus sendStatus) {
        OcpAlarmSendResponse sendResponse = null;
        try {
            // Any exception from getSendResponse becomes a failed response stamped with the
            // current time, so a status is still recorded.
            sendResponse = sendStatus.getSendResponse();
        } catch (Exception e) {
            log.error(ExceptionUtils.getFullStackTrace(e));
            sendResponse = OcpAlarmSendResponse.builder().build();
            sendResponse.setSuccessful(false);
            sendResponse.setMessage(org.apache.commons.lang3.exception.ExceptionUtils.getRootCauseMessage(e));
            sendResponse.setSendTime(OffsetDateTime.now());
        }

        // A null response leaves the stored notification unchanged.
        if (sendResponse == null) {
            log.error("update alarm sent status failed, sendResponse is null, notification: {}",
                    sendStatus.getNotificationDo());
            return;
        }

        OcpNotificationStatus status;
        if (sendStatus.isDone()) {
            if (sendResponse.isSuccessful()) {
                status = OcpNotificationStatus.SUCCESS;
            } else {
                if (sendResponse.isLimited()) {
                    status = OcpNotificationStatus.LIMITED;
                } else {
                    status = OcpNotificationStatus.FAILED;
                }
            }
        } else if (sendStatus.isCancelled() || sendStatus.isTimeout() || sendStatus.isOnceTimeout()) {
            status = OcpNotificationStatus.FAILED;
        } else {
            status = OcpNotificationStatus.FAILED;
            log.warn("update alarm sent status failed, unexcepted status, notification: {}",
                    sendStatus.getNotificationDo());
            sendResponse.setMessage("unexcepted status");
        }
        log.info("send alarm notification, result {}", sendResponse);

        if (sendStatus.getNotificationDo().isInMemory()) {
            return;
        }

        Optional<OcpAlarmNotificationEntity> entity =
                ocpAlarmNotificationRepository.findById(sendStatus.getNotificationId());
        // Throws IllegalArgumentException if the notification row no longer exists.
        Validate.isTrue(entity.isPresent(), "find by id must not be null");

        OcpAlarmNotificationEntity notification = entity.get();
        notification.setStatus(status.toString());
        notification.setChannelResponse(StringSizeUtils.fixIfOverSize(sendResponse.getMessage(), 4096));
        notification.setSentAt(sendResponse.getSendTime());
        // The stored retry count plus this attempt's retries; e.g. 2 stored and 1 now saves 3.
        notification.setRetryTimes(sendStatus.getNotificationDo().getRetryTimes() + sendStatus.getRetryTimes());
        ocpAlarmNotificationRepository.save(notification);

        // sent
        if (status == OcpNotificationStatus.SUCCESS) {
            // A channel that no longer exists is skipped without error.
            Optional<OcpAlarmChannelEntity> updateAlarmChannel = ocpAlarmChannelRepository.findById(sendStatus.getNotificationDo().getChannelId());
            if (updateAlarmChannel.isPresent()) {
                updateAlarmChannel.get().setLastSentAt(sendResponse.getSendTime());
                ocpAlarmChannelRepository.save(updateAlarmChannel.get());
            }
        }
    }
}
