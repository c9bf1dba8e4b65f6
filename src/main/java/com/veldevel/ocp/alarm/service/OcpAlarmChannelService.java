/*
 * Manages alarm channels stored through a repository and turns entities into DTOs with per-locale
 * names and templates. create and update both run fixAlarmChannel first. It checks the name is
 * unique in the request locale, fills i18n names and templates, applies type-specific defaults and
 * reuses stored email passwords. The channel then goes through ChannelValidator and name
 * validation before conversion and save inside a transaction. Read paths go through
 * entity2dtoAccordingLocale, which can blank email passwords and labels each channel as JSON or
 * MARKDOWN from its templates. getShouldExists also loads script file contents from the script
 * directory for script channels that only store a path.
 */
package com.veldevel.ocp.alarm.service;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.helper.AlarmI18nHelper;
import com.veldevel.ocp.alarm.helper.ChannelValidator;
import com.veldevel.ocp.alarm.helper.PropertyI18nHelper;
import com.veldevel.ocp.alarm.helper.TemplateProcessor;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmChannelEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmChannelRepository;
import com.veldevel.ocp.alarm.model.ChannelMessageTemplateType;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpChannelType;
import com.veldevel.ocp.alarm.model.OcpRecipientAddrSource;
import com.veldevel.ocp.alarm.model.OcpSubscription;
import com.veldevel.ocp.alarm.utils.ValidateUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.security.AuthenticationFacade;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class OcpAlarmChannelService {

    /**
     * Script paths are resolved relative to this directory. It defaults to the ocp-server/alarm
     * folder under the user's home.
     */
    @Value("${ocp.alarm.channel.script.directory:#{systemProperties['user.home'].concat('/ocp-server/alarm')}}")
    private String scriptDirectory;

    @Autowired
    private AlarmModelConverter alarmModelConverter;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private OcpAlarmChannelRepository ocpAlarmChannelRepository;

    @Autowired
    private OcpAlarmSubscriptionService ocpAlarmSubscriptionService;

    /**
     * Create alarm channel.
     *
     * @param channel - channel which to create
     * @return - entity after created.
     */
    @Transactional(rollbackFor = Exception.class)
    public OcpChannel create(OcpChannel channel) {
        // The locale is read once so the name check, the i18n fill and the returned DTO all use
        // the same locale.
        Locale locale = LocaleContextHolder.getLocale();
        Validate.notNull(channel, "channel is null");

        // This rejects names already used in the request locale. It also fills response
        // validation, recipient source and possibly the email password before the validator sees
        // the channel.
        // The id is cleared before fixAlarmChannel, so the channel is handled as new and save always
        // inserts a new row.
        channel.setId(null);
        fixAlarmChannel(channel, locale);
        ChannelValidator.validate(channel);
        ValidateUtils.validateChannelName(channel.getName());

        // The creator is the current user, modifiedBy is cleared and isDefault is forced to false
        // whatever the client sent, so this path can never create a default channel.
        OcpAlarmChannelEntity entity = alarmModelConverter.dto2entity(channel);
        entity.setCreatedBy(authenticationFacade.currentUid());
        entity.setUpdateTime(OffsetDateTime.now());
        entity.setModifiedBy(null);
        entity.setIsDefault(false);
        try {
            OcpAlarmChannelEntity saved = ocpAlarmChannelRepository.save(entity);
            log.info("create alarm channel, id={}", saved.getId());
            return entity2dtoAccordingLocale(saved, locale, true);
        } catch (DuplicateKeyException ex) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_SAME_NAME_EXISTS, channel.getName());
        }
    }

    public OcpChannel entity2dtoAccordingLocale(OcpAlarmChannelEntity entity, Locale locale, Boolean cleanPassword) {
        if (entity == null) {
            return null;
        }

        // A null entity yields null rather than an exception. When cleanPassword is true, an email
        // channel's password is replaced with an empty string so it is not returned.
        OcpChannel dto = alarmModelConverter.entity2dto(entity);
        if (dto.getChannelType().equals(OcpChannelType.EMAIL) && cleanPassword) {
            dto.getChannelSettings().getEmailChannel().setPassword("");
        }

        // The display name is taken for the requested locale, falling back to whatever name entry
        // is available.
        dto.setName(PropertyI18nHelper.getPropertyOrAnyDefault(dto.getNameI18n(), "name", locale));

        // set properties according to i18n
        setI18nProperties(dto.getPropertiesOfZhCN(),
            dto.getNameI18n(),
            dto.getMessageTemplateI18n(),
            dto.getAggregationMessageTemplateI18n(),
            dto.getRecoverMessageTemplateI18n(),
            dto.getRecoverAggregationMessageTemplateI18n(), Locale.CHINA);

        setI18nProperties(dto.getPropertiesOfZhTW(),
            dto.getNameI18n(),
            dto.getMessageTemplateI18n(),
            dto.getAggregationMessageTemplateI18n(),
            dto.getRecoverMessageTemplateI18n(),
            dto.getRecoverAggregationMessageTemplateI18n(), Locale.TAIWAN);

        setI18nProperties(dto.getPropertiesOfEnUS(),
            dto.getNameI18n(),
            dto.getMessageTemplateI18n(),
            dto.getAggregationMessageTemplateI18n(),
            dto.getRecoverMessageTemplateI18n(),
            dto.getRecoverAggregationMessageTemplateI18n(), Locale.US);

        setI18nProperties(dto.getPropertiesOfJaJP(),
            dto.getNameI18n(),
            dto.getMessageTemplateI18n(),
            dto.getAggregationMessageTemplateI18n(),
            dto.getRecoverMessageTemplateI18n(),
            dto.getRecoverAggregationMessageTemplateI18n(), Locale.JAPAN);

        // A single non-JSON message or aggregation template in any locale makes the whole channel
        // MARKDOWN. Recover templates are not counted, and empty template maps give JSON.
        long msgTemplNotJsonCount = dto.getMessageTemplateI18n().values().stream()
            .filter(e -> !TemplateProcessor.isJsonTemplate(e))
            .count();
        long aggrMsgTemplNotJsonCount = dto.getAggregationMessageTemplateI18n().values().stream()
            .filter(e -> !TemplateProcessor.isJsonTemplate(e))
            .count();
        dto.setChannelMessageTemplateType(msgTemplNotJsonCount + aggrMsgTemplNotJsonCount > 0
            ? ChannelMessageTemplateType.MARKDOWN : ChannelMessageTemplateType.JSON);
        return dto;
    }

    /**
     * Writes into the given map in place, reading each value under its snake_case key and storing
     * it under a camelCase key.
     */
    private void setI18nProperties(Map<String, String> i18nProperties, Map<String, String> nameI18n,
        Map<String, String> messageTemplateI18n, Map<String, String> aggregationMessageTemplateI18n,
        Map<String, String> recoverMessageTemplateI18n, Map<String, String> recoverAggregationMessageTemplateI18n,
        Locale locale) {

        i18nProperties.put("name", PropertyI18nHelper.getProperty(nameI18n, "name", locale));

        i18nProperties.put("messageTemplate",
            PropertyI18nHelper.getProperty(messageTemplateI18n, "message_template", locale));

        i18nProperties.put("aggregationMessageTemplate",
            PropertyI18nHelper.getProperty(aggregationMessageTemplateI18n, "aggregation_message_template", locale));

        i18nProperties.put("recoverMessageTemplate",
            PropertyI18nHelper.getProperty(recoverMessageTemplateI18n, "recover_message_template", locale));

        i18nProperties.put("recoverAggregationMessageTemplate",
            PropertyI18nHelper.getProperty(recoverAggregationMessageTemplateI18n,
                "recover_aggregation_message_template", locale));
    }

    /**
     * Fix alarm channel properties according to channel type.
     */
    @VisibleForTesting
    void fixAlarmChannel(OcpChannel dto, Locale locale) {
        Validate.notNull(dto, "OcpChannel dto is null");
        // All channels are loaded once here and used both for the name check and for looking up
        // stored email passwords.
        List<OcpAlarmChannelEntity> allChannels = ocpAlarmChannelRepository.findAll();

        // Each stored channel's name is resolved in the request locale and compared with the
        // incoming name.
        List<OcpAlarmChannelEntity> sameNameChannels = allChannels.stream().filter(t -> {
            Map<String, String> nameI18n = alarmModelConverter.resolveI18n(t.getNameI18nJson(),
                t.getNameI18nKey(), "name");
            return dto.getName().equals(PropertyI18nHelper.getProperty(nameI18n, "name", locale));
        }).collect(Collectors.toList());
        // The check passes only with no match, or with one match that has this channel's own id,
        // which is an update keeping its name. For create the id is null, so any match throws.
        if (CollectionUtils.isEmpty(sameNameChannels)
            || (sameNameChannels.size() == 1 && sameNameChannels.get(0).getId().equals(dto.getId()))) {
            log.info("same channel with name {}", dto.getName());
        } else {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_SAME_NAME_EXISTS, dto.getName());
        }

        // The submitted name is stored under the request locale. Locales other than US, Taiwan and
        // Japan are treated as China, and names in other locales are left as they are.
        if (Locale.US.equals(locale)) {
            PropertyI18nHelper.updateProperties(dto.getNameI18n(), "name", dto.getName(), Locale.US);
        } else if (Locale.TAIWAN.equals(locale)) {
            PropertyI18nHelper.updateProperties(dto.getNameI18n(), "name", dto.getName(), Locale.TAIWAN);
        } else if (Locale.JAPAN.equals(locale)) {
            PropertyI18nHelper.updateProperties(dto.getNameI18n(), "name", dto.getName(), Locale.JAPAN);
        } else {
            PropertyI18nHelper.updateProperties(dto.getNameI18n(), "name", dto.getName(), Locale.CHINA);
        }
        // Templates for each of the four locales are taken from the matching per-locale property
        // map.
        AlarmI18nHelper.setTemplateProperties(dto, dto.getPropertiesOfZhCN(), Locale.CHINA, locale);
        AlarmI18nHelper.setTemplateProperties(dto, dto.getPropertiesOfZhTW(), Locale.TAIWAN, locale);
        AlarmI18nHelper.setTemplateProperties(dto, dto.getPropertiesOfEnUS(), Locale.US, locale);
        AlarmI18nHelper.setTemplateProperties(dto, dto.getPropertiesOfJaJP(), Locale.JAPAN, locale);

        // existing channels with passwords kept, used to fill in an empty email password
        List<OcpChannel> dtos = allChannels.stream().map(t -> entity2dtoAccordingLocale(t, Locale.US, false))
            .collect(Collectors.toList());
        // For these types the response validation and recipient source are always overwritten,
        // whatever the client sent.
        if (dto.getChannelType().equals(OcpChannelType.DINGTALK)) {
            dto.setResponseValidation("{\"errcode\":0,\"errmsg\":\"ok\"}");
            dto.setRecipientAddrSource(OcpRecipientAddrSource.UID);
        } else if (dto.getChannelType().equals(OcpChannelType.WECOM)) {
            dto.setResponseValidation("{\"errcode\":0,\"errmsg\":\"ok\"}");
            dto.setRecipientAddrSource(OcpRecipientAddrSource.UID);
        } else if (dto.getChannelType().equals(OcpChannelType.FEISHU)) {
            dto.setResponseValidation("{\"StatusCode\":0,\"StatusMessage\":\"success\"}");
            dto.setRecipientAddrSource(OcpRecipientAddrSource.UID);
        } else if (dto.getChannelType().equals(OcpChannelType.EMAIL)) {
            dto.setResponseValidation("success");
            dto.setRecipientAddrSource(OcpRecipientAddrSource.UID);
            // This is an update of an email channel that left the password empty, so it keeps the
            // stored password of the same id. The dtos were built with cleanPassword false, so
            // they still hold real passwords. An id that is not stored gives a not-exist error.
            if (dto.getId() != null && OcpChannelType.EMAIL.equals(dto.getChannelType())
                && StringUtils.isEmpty(dto.getChannelSettings().getEmailChannel().getPassword())) {
                Optional<OcpChannel> sameIdChannel = dtos.stream().filter(t -> t.getId().equals(dto.getId()))
                    .findFirst();
                if (!sameIdChannel.isPresent()) {
                    throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_NOT_EXIST);
                }
                dto.getChannelSettings().getEmailChannel().setPassword(
                    sameIdChannel.get().getChannelSettings().getEmailChannel().getPassword());
            }
        } else if (OcpChannelType.SLACK.equals(dto.getChannelType())) {
            dto.setResponseValidation("ok");
            dto.setRecipientAddrSource(OcpRecipientAddrSource.UID);
        } else if (OcpChannelType.SCRIPT.equals(dto.getChannelType())) {
            // A script channel keeps the client's recipient source and defaults to NONE only when
            // none is given.
            if (dto.getRecipientAddrSource() == null) {
                dto.setRecipientAddrSource(OcpRecipientAddrSource.NONE);
            }
        } else {
            // Any other channel type must supply its own response validation.
            if (StringUtils.isEmpty(dto.getResponseValidation())) {
                throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_INVALID_WITH_EMPTY_PROPERTY, "responseValidation");
            }
        }
        // This only takes effect for new email channels, because setEmailPassword returns early
        // otherwise.
        setEmailPassword(dto, dtos);
    }

    @VisibleForTesting
    public void setEmailPassword(OcpChannel dto, List<OcpChannel> allChannels) {
        // only used when create email channel and password is empty
        if (!(OcpChannelType.EMAIL.equals(dto.getChannelType()) && dto.getId() == null &&
            !StringUtils.isNotEmpty(dto.getChannelSettings().getEmailChannel().getPassword()))) {
            return;
        }
        // The password is reused from the first stored email channel with the same SMTP host and
        // username. For example, a new channel for host H and user U copies the password of an
        // existing H/U channel.
        Optional<OcpChannel> sameSmtpSetting = allChannels.stream().filter(t ->
            OcpChannelType.EMAIL.equals(t.getChannelType()) &&
            dto.getChannelSettings().getEmailChannel().getSmtpHost().equals(
                t.getChannelSettings().getEmailChannel().getSmtpHost()) &&
            dto.getChannelSettings().getEmailChannel().getUsername().equals(
                t.getChannelSettings().getEmailChannel().getUsername())
        ).findFirst();
        // With no matching stored channel there is no password to reuse, so the request is
        // rejected as missing a password.
        if (!sameSmtpSetting.isPresent()) {
            log.error("smtp and username are not found, password of email is needed!");
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_INVALID_WITH_EMPTY_PROPERTY, "password");
        }
        log.info("smtp {} and username {} set password of channel {}",
            dto.getChannelSettings().getEmailChannel().getSmtpHost(),
            dto.getChannelSettings().getEmailChannel().getUsername(),
            sameSmtpSetting.get().getId());
        dto.getChannelSettings().getEmailChannel().setPassword(
            sameSmtpSetting.get().getChannelSettings().getEmailChannel().getPassword()
        );
    }

    /**
     * Delete the specified alarm channel
     *
     * @param id - id
     */
    @Transactional(rollbackFor = Exception.class)
    public void delete(Long id) {
        // Checks run in this order: the channel exists, it is not a default channel, and no
        // subscription refers to it. The error cites the first referencing subscription.
        Optional<OcpAlarmChannelEntity> channel = ocpAlarmChannelRepository.findById(id);
        if (!channel.isPresent()) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_NOT_EXIST);
        }
        if (channel.get().getIsDefault()) {
            throw new BadRequestException(ErrorCodes.ALARM_CANNOT_DELETE_DEFAULT_CHANNEL);
        }
        List<OcpSubscription> subs = ocpAlarmSubscriptionService.querySubscriptionByChannelId(id);
        if (!CollectionUtils.isEmpty(subs)) {
            throw new BadRequestException(ErrorCodes.ALARM_SUBSCRIBE_REFER_CHANNEL, id, subs.get(0).getId());
        }
        ocpAlarmChannelRepository.deleteById(id);
        log.info("delete alarm channel, id={}", id);
    }

    /**
     * Fetch alarm channels with page, order and sort param.
     *
     * @param createAtOrderBy - sort direction
     * @param pageable - pageable
     * @return result of page
     */
    public Page<OcpChannel> fetch(String createAtOrderBy, Pageable pageable) {
        // Sorting and paging are left to the repository. Each page entry is localized to the
        // request locale with its password blanked.
        Page<OcpAlarmChannelEntity> entities = ocpAlarmChannelRepository.findAllAndOrderBy(createAtOrderBy, pageable);
        return entities.map(t -> entity2dtoAccordingLocale(t, LocaleContextHolder.getLocale(), true));
    }

    /**
     * Get a alarm channel which should exists.
     *
     * @param id - alarm channel's id which wanted.
     * @return - entity wanted.
     */
    public OcpChannel getShouldExists(Long id) {
        // Goes through get with cleanPassword true, so the returned email password is always
        // blank.
        OcpChannel channel = get(id, true);
        if (channel == null) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_NOT_EXIST);
        }
        // This applies only to script channels that have content disabled and a script path set.
        // The file content is filled into the returned DTO and not saved.
        if (OcpChannelType.SCRIPT.equals(channel.getChannelType()) && channel.getChannelSettings().getScriptChannel() != null
            && !channel.getChannelSettings().getScriptChannel().getScriptContentEnabled() && StringUtils.isNotEmpty(channel.getChannelSettings().getScriptChannel().getScriptPath())) {
            String scriptFileName = scriptDirectory + File.separator + channel.getChannelSettings().getScriptChannel().getScriptPath();
            // A path that resolves outside the script directory, or a file that cannot be read,
            // gives empty content and leaves the DTO unchanged.
            String content = isInScriptDirectory(scriptFileName) ? tryToReadScriptFile(scriptFileName) : "";
            if (StringUtils.isNotEmpty(content)) {
                channel.getChannelSettings().getScriptChannel().setScriptContent(content);
                channel.getChannelSettings().getScriptChannel().setScriptContentEnabled(true);
            }
        }
        return channel;
    }

    private boolean isInScriptDirectory(String scriptFileName) {
        // Both paths are made absolute and normalized, so ".." segments are resolved before the
        // prefix check. For example, with base /home/u/ocp-server/alarm, a script path of
        // "../other.sh" normalizes to /home/u/ocp-server/other.sh and is refused. Path.startsWith
        // compares whole name elements, so a sibling such as alarm2 does not match.
        Path base = Paths.get(scriptDirectory + File.separator).toAbsolutePath().normalize();
        Path target = Paths.get(scriptFileName).toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            log.warn("script file {} is not under script directory {}", scriptFileName, base);
            return false;
        }
        return true;
    }

    /**
     * Reads the file as UTF-8. An IO failure is logged and yields an empty string, so the caller
     * keeps the stored channel as it is.
     */
    String tryToReadScriptFile(String scriptFileName) {
        File scriptFile = new File(scriptFileName);
        try {
            return FileUtils.readFileToString(scriptFile, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warn("read script file {}, got exception", scriptFile, e);
            return "";
        }
    }

    /**
     * Get a alarm channel which may not exists.
     *
     * @param id - alarm channel's id which wanted.
     * @return - entity wanted.
     */
    public OcpChannel get(Long id, Boolean cleanPassword) {
        // A null id fails fast. A missing channel returns null, and names are localized to the
        // request locale.
        Validate.notNull(id, "given channel id is null");
        Optional<OcpAlarmChannelEntity> entity = ocpAlarmChannelRepository.findById(id);
        if (!entity.isPresent()) {
            return null;
        }
        return entity2dtoAccordingLocale(entity.get(), LocaleContextHolder.getLocale(), cleanPassword);
    }

    /**
     * Update alarm channel to new.
     *
     * @param channel - alarm channel to update with.
     * @return - result after updated.
     */
    @Transactional(rollbackFor = Exception.class)
    public OcpChannel update(OcpChannel channel) {
        Locale locale = LocaleContextHolder.getLocale();
        Validate.notNull(channel, "channel is null");
        // fixAlarmChannel runs before the existence check because it needs the incoming id both
        // for the name check and to copy a stored email password.
        fixAlarmChannel(channel, locale);
        ChannelValidator.validate(channel);
        ValidateUtils.validateChannelName(channel.getName());
        // Throws not-exist when the id is unknown, and supplies the stored fields the client may
        // not change.
        OcpChannel current = getShouldExists(channel.getId());
        // Stored names in every locale are kept, and only locales present in the incoming channel
        // overwrite them.
        Map<String, String> nameI18n = current.getNameI18n();
        nameI18n.putAll(channel.getNameI18n());
        channel.setNameI18n(nameI18n);
        OcpAlarmChannelEntity entity = alarmModelConverter.dto2entity(channel);
        // The id, creator, creation time and default flag come from the stored record. modifiedBy
        // is set to the current user.
        entity.setId(current.getId());
        entity.setCreatedBy(current.getCreatedBy());
        entity.setGmtCreate(current.getGmtCreate());
        entity.setUpdateTime(OffsetDateTime.now());
        entity.setModifiedBy(authenticationFacade.currentUid());
        entity.setIsDefault(current.getIsDefault());
        try {
            OcpAlarmChannelEntity saved = ocpAlarmChannelRepository.save(entity);
            log.info("update alarm channel, id={}", entity.getId());
            return entity2dtoAccordingLocale(saved, locale, true);
        } catch (DuplicateKeyException ex) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_SAME_NAME_EXISTS, channel.getName());
        }
    }

    /**
     * List all enabled alarm channels.
     *
     * @return - all enabled alarm channels in list.
     */
    public List<OcpChannel> listAll() {
        List<OcpAlarmChannelEntity> entities = ocpAlarmChannelRepository.findAll();
        // Only enabled channels are returned. Names are always resolved for Locale.CHINA whatever
        // the request locale, and passwords are blanked.
        List<OcpChannel> dtoList = entities.stream().filter(t -> t.getIsEnabled())
            .map(t -> entity2dtoAccordingLocale(t, Locale.CHINA, true)).collect(Collectors.toList());
        log.debug("listDone, dtoList.size={}", dtoList.size());
        return dtoList;
    }
}
