/*
 * Checks AesUtils round trips and how it fits keys, DataUtils batching of a list with repeated
 * items, and the unit DateUtils picks for a duration in milliseconds.
 */
package com.xc.tool.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class ToolUtilsTest {

    @Test
    public void aesRoundTripsWithKeysPaddedOrCutTo16() {
        String value = "{\"serialNo\":\"a1\",\"brand\":\"品牌\"}";
        String hex = AesUtils.encrypt(value, "abc");
        assertEquals(value, AesUtils.decrypt(hex, "abc"));
        // "abc" is repeated to 16 characters
        assertEquals(value, AesUtils.decrypt(hex, "abcabcabcabcabca"));
        String base64 = AesUtils.encodeToBase64(value, "0123456789abcdefXYZ");
        // a longer key is cut to its first 16 characters
        assertEquals(value, AesUtils.decodeToBase64(base64, "0123456789abcdef"));
        // With a different key, decoding gives null instead of throwing.
        assertNull(AesUtils.decodeToBase64(base64, "another key"));
        // a key of 16 Chinese characters: its UTF-8 bytes are cut to 16 too
        String chinese = "一二三四五六七八九十壹贰叁肆伍陆";
        assertEquals(value, AesUtils.decrypt(AesUtils.encrypt(value, chinese), chinese));
    }

    @Test
    public void batchHandleListHandsOnBatchesWithoutDuplicates() {
        List<Integer> sizes = new ArrayList<>();
        List<String> result = DataUtils.batchHandleList(Arrays.asList(1, 2, 2, 3, 4, 5, 5), 2, batch -> {
            sizes.add(batch.size());
            return batch.stream().map(i -> "n" + (i % 3)).collect(Collectors.toList());
        });
        // The seven items hold two repeats, so five distinct ones remain, and at 2 per batch they
        // come as 2, 2 and 1.
        assertEquals(Arrays.asList(2, 2, 1), sizes);
        // The five inputs map to n1, n2, n0, n1, n2 and come back with repeats dropped; their
        // order is not asserted, so they are sorted first.
        Collections.sort(result);
        assertEquals(Arrays.asList("n0", "n1", "n2"), result);
    }

    @Test
    public void timeUnitIsTheLargestUnitRoundedUp() {
        // Below 1000 ms the value stays in milliseconds; each later line is just over 1 of the
        // next unit and is rounded up to 2.
        assertEquals("999毫秒", DateUtils.getTimeUnit(999).getTimeUnit());
        assertEquals("2秒", DateUtils.getTimeUnit(1001).getTimeUnit());
        assertEquals("2分钟", DateUtils.getTimeUnit(60_001).getTimeUnit());
        assertEquals("2小时", DateUtils.getTimeUnit(3_600_001).getTimeUnit());
        assertEquals("2天", DateUtils.getTimeUnit(86_400_001).getTimeUnit());
        // 31,536,000,000 ms is 365 days, so one more millisecond gives 2年.
        assertEquals("2年", DateUtils.getTimeUnit(31_536_000_001L).getTimeUnit());
    }
}
