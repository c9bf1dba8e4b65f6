package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A variable that message templates can use, e.g. ${alarm_name}, with its description. Field
 * names equal those of OcpTemplateVariableMetaEntity, which it is copied to and from by property
 * name; description is the one of the request locale.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpTemplateVariableMeta {

    private Long id;

    private OffsetDateTime gmtCreate;

    private OffsetDateTime gmtModified;

    private String category;

    private String name;

    private String description1;

    private String description2;

    private String description3;

    private String descriptionI18nKey;

    private String description;
}
