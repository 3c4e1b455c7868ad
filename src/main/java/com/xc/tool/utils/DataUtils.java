/*
 * Feeds a list to a processor in batches and merges what each batch returns. Duplicates are
 * removed through HashSet before and after processing, so elements need consistent equals and
 * hashCode, and input order is not kept.
 */
package com.xc.tool.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

/**
 * @desc 数据工具类
 */
public class DataUtils {

    /**
     * 批量处理集合
     *
     * @param list          集合
     * @param partSize      每次处理的个数
     * @param dataProcessor 数据处理逻辑
     * @param <T>           处理后的集合元素类型
     * @param <R>           处理前的集合元素类型
     * @return
     */
    public static <T, R> List<T> batchHandleList(List<R> list, int partSize, Function<List<R>, List<T>> dataProcessor) {
        // 去除重复节点
        List<R> distinctList = new ArrayList<>(new HashSet<>(list));

        // Five distinct items with partSize 2 give calls with 2, 2 and 1 items. A partSize of zero
        // or less never matches, so one call at the end gets everything. An empty list calls
        // nothing.
        List<R> part = new ArrayList<>();

        List<T> result = new ArrayList<>();
        for (int i = 0; i < distinctList.size(); i++) {
            part.add(distinctList.get(i));
            if (part.size() == partSize || i == distinctList.size() - 1) {
                List<T> processed = dataProcessor.apply(part);
                if (processed != null) {
                    result.addAll(processed);
                }

                // A fresh list per batch means a processor that keeps its batch never sees it
                // change.
                part = new ArrayList<>();
            }
        }
        // 去除重复节点
        return new ArrayList<>(new HashSet<>(result));
    }
}
