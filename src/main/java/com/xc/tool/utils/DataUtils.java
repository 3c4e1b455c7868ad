package com.xc.tool.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
        Set<R> set = new HashSet<R>(list);
        List<R> allNodeParts1 = new ArrayList<>(set);

        List<R> cuAllNodeParts = new ArrayList<>();

        List<T> list2 = new ArrayList<>();
        for (int i = 0; i < allNodeParts1.size(); i++) {
            cuAllNodeParts.add(allNodeParts1.get(i));
            if (cuAllNodeParts.size() == partSize || i == allNodeParts1.size() - 1) {
                List<T> list1 = dataProcessor.apply(cuAllNodeParts);
                if (list1 != null) {
                    list2.addAll(list1);
                }

                cuAllNodeParts = new ArrayList<>();
            }
        }
        // 去除重复节点
        return new ArrayList<>(new HashSet<>(list2));
    }
}
