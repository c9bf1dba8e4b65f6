/*
 * Pairs a target name with a level so the pair can serve as a set element, with equality depending
 * on both fields.
 */
package com.veldevel.ocp.alarm.core.detect;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AlarmDetectTarget {
    private String target;
    private Integer level;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AlarmDetectTarget) {
            AlarmDetectTarget other = (AlarmDetectTarget) obj;
            // Both target and level must be non-null, because they are dereferenced here and in
            // hashCode.
            return other.getTarget().equals(this.target) && other.getLevel().equals(this.level);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // For example, target "db1" with level 3 prints as "db1-3".
        return String.format("%s-%d", this.target, this.level);
    }

    @Override
    public int hashCode() {
        // The sum of both hashes, which agrees with equals.
        return this.target.hashCode() + this.level.hashCode();
    }
}
