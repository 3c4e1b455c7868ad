/*
 * Names fixed time intervals, each stored in milliseconds.
 */
package com.xc.app.enums;

/**
 * 间隔时间枚举
 */
public enum CommonTime {
    /**
     * Seconds times 1000 gives milliseconds, e.g. FIVE_MINUTE is 300 * 1000 = 300000.
     */
    SIXTY_SECONDS(60 * 1000L), FIVE_MINUTE(300 * 1000L), TEN_MINUTE(600 * 1000L), FIFTEEN_MINUTE(900 * 1000L)
    , THIRTY_MINUTE(1800 * 1000L), ONE_DAY(86400 * 1000L);

    private long time;

    private CommonTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
