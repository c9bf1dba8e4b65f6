package com.veldevel.ocp.alarm.core.detect;

import com.veldevel.ocp.alarm.utils.factory.IVersionalProduct;

import java.time.OffsetDateTime;

/**
 * nextDetectAtMillis returns a long, while detect takes an OffsetDateTime.
 */
public interface IDetector extends IVersionalProduct {

    /**
     * @return next detect timestamp
     */
    long nextDetectAtMillis();

    /**
     * do detect action
     *
     * @param now current timestamp
     * @return detected result
     */
    AlarmDetectMetricResult detect(OffsetDateTime now);

}
