/*
 * Holds an amount and a unit label; getTimeUnit joins the amount's text and the unit with no
 * separator, and throws when time is null.
 */
package com.xc.tool.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @desc 将毫秒数转为最高单位
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
public class TimeUnitModel {

    /**
     * 数字
     */
    private BigDecimal time;

    /**
     * 单位
     */
    private String unit;

    public String getTimeUnit() {
        return time.toString() + this.getUnit();
    }
}
