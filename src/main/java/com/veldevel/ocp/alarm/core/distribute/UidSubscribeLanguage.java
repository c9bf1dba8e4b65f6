/*
 * Value object pairing a user id with a language and a subscription id, with Lombok builder and
 * accessors.
 */
package com.veldevel.ocp.alarm.core.distribute;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class UidSubscribeLanguage {
    private String uid;
    private String language;
    private Long subscriptionId;
}
