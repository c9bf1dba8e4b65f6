/*
 * Pairs an alarm level with a multi-expression and a detection duration in seconds, with Lombok
 * generating builder, accessors and constructor.
 */
package com.veldevel.ocp.alarm.core.detect;

import com.veldevel.ocp.alarm.core.detect.expression.MultiExpression;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Builder
@Data
@AllArgsConstructor
public class LevelMultiExpression {
    private Integer level;
    private MultiExpression multiExpression;
    private Integer detectDurationSeconds;
}
