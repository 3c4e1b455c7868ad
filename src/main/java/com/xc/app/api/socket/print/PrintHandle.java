package com.xc.app.api.socket.print;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xc.app.api.dto.PrintSetupDto;
import com.xc.app.utils.TipsUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.posprinter.posprinterface.PrinterBinder;
import net.posprinter.posprinterface.TaskCallback;
import net.posprinter.utils.StringUtils;

/**
 * 打印帮助类
 */
public class PrintHandle {

    /**
     * 连接打印机
     *
     * @param binder
     * @param printSetupDto
     * @param callback
     */
    public static void connect(PrinterBinder binder, PrintSetupDto printSetupDto, Consumer<Boolean> callback) {
        String printAddress = printSetupDto.getPrintAddress();
        String printName = printSetupDto.getName();
        // The outcome reaches the caller only through callback, which the printer library's
        // TaskCallback calls: true once connected, false on failure.
        binder.connectNetPort(printAddress, new TaskCallback() {
            @Override
            public void OnSucceed() {
                TipsUtils.log(printName + "打印机连接成功！");
                callback.accept(true);
            }

            @Override
            public void OnFailed() {
                TipsUtils.log(printName + "打印机连接失败！");
                callback.accept(false);
            }
        });
    }

    /**
     * 打印
     *
     * @param binder
     * @param printSetupDto
     * @param data
     * @param callback
     */
    public static void print(PrinterBinder binder, PrintSetupDto printSetupDto, List<byte[]> data, Consumer<Boolean> callback) {
        String printAddress = printSetupDto.getPrintAddress();
        String printName = printSetupDto.getName();
        // The lambda hands back the same list object, so changes made to data before the library
        // reads it are what gets sent. callback gets true or false.
        binder.writeDataByYouself(printAddress, new TaskCallback() {
            @Override
            public void OnSucceed() {
                TipsUtils.log(printName + "打印成功！");
                callback.accept(true);
            }

            @Override
            public void OnFailed() {
                TipsUtils.log(printName + "打印失败！");
                callback.accept(false);
            }
        }, () -> data);
    }


    /**
     * 断开所有打印机
     *
     * @param binder
     */
    public static void close(PrinterBinder binder) {
        // Success or failure of disconnecting is ignored, so callers get no result.
        binder.disconnectAll(new TaskCallback() {
            @Override
            public void OnFailed() {
            }

            @Override
            public void OnSucceed() {
            }
        });
    }

    /**
     * 模板解析
     *
     * @param orderInfo
     * @param template
     */
    public static List<byte[]> templateAnalysis(JSONObject orderInfo, List<byte[]> template) {
        // 控制for循环
        boolean ready = true;
        // for循环模板
        List<byte[]> foreach = new ArrayList<>();
        // 最终结果
        List<byte[]> result = new ArrayList<>();
        // 遍历
        for (byte[] data : template) {
            // Markers are matched on the whole entry using the default charset. Marker entries
            // themselves are never copied to the result.
            String s = new String(data);
            // Entries between start and end are held back, then emitted once for each element of
            // orderGoodsList, resolved against that element. Each block repeats only its own.
            if (s.equals("xc-for-start")) {
                ready = false;
            } else if (s.equals("xc-for-end")) {
                // If orderGoodsList is absent, the held-back entries produce no output.
                JSONArray orderGoodsList = (JSONArray) orderInfo.get("orderGoodsList");
                if (orderGoodsList != null) {
                    for (Object object : orderGoodsList) {
                        // Each element must be a JSONObject, or the cast throws
                        // ClassCastException.
                        JSONObject goods = (JSONObject) object;
                        for (byte[] goodsData : foreach) {
                            result.add(fieldAnalysis(goods, goodsData));
                        }
                    }
                }
                ready = true;
                foreach.clear();
            } else {
                // 将数据进行解析
                if (ready) {
                    // Entries outside a loop block are resolved against the whole order.
                    result.add(fieldAnalysis(orderInfo, data));
                } else {
                    // 添加到循环里面数据
                    foreach.add(data);
                }

            }
        }
        return result;
    }


    /**
     * 字段解析
     *
     * @param orderInfo
     * @param data
     * @return
     */
    private static byte[] fieldAnalysis(JSONObject orderInfo, byte[] data) {
        try {
            // Placeholders are read as GBK text.
            String s = new String(data, "gbk");
            if (s.contains("${")) {
                // Only the first placeholder in an entry is replaced. For example, "合计:${total}元"
                // gives the key "total". A missing key is written as the text "null". A "${" with
                // no later "}" throws StringIndexOutOfBoundsException.
                String[] split = s.split("\\$\\{");
                String key = split[1].substring(0, split[1].indexOf("}"));
                String value = String.valueOf(orderInfo.get(key));
                s = s.replace("${" + key + "}", value);
                // Only entries containing a placeholder are re-encoded. All other entries keep
                // their original bytes.
                data = StringUtils.strTobytes(s);
            }
        } catch (UnsupportedEncodingException e) {
            // If decoding fails, the original bytes are returned unchanged.
            e.printStackTrace();
        }
        return data;
    }
}
