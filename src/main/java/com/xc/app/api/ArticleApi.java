/*
 * Declares the server's HTTP endpoints as GET methods whose paths come from XcGet and whose
 * argument values are placed by XcHeader, XcParam and XcPath. They cover the app version check,
 * current user news, the user's apps and shop print setups.
 */
package com.xc.app.api;

import com.xc.app.api.dto.PrintSetupDto;
import com.xc.app.api.dto.UserNewsDto;
import com.xc.app.api.dto.VersionDto;
import com.xc.tool.http.annotation.XcGet;
import com.xc.tool.http.annotation.XcHeader;
import com.xc.tool.http.annotation.XcParam;
import com.xc.tool.http.annotation.XcPath;

import java.util.List;
import java.util.Map;

public interface ArticleApi {
    /**
     * 获取app更新信息
     */
    @XcGet("/overt/android/newest_version")
    VersionDto getOpenNewestVersion();

    /**
     * 获取当前用户新闻
     */
    @XcGet("/current_user/news")
    UserNewsDto getCurrentUserNews(@XcHeader("token") String token);

    /**
     * 获取用户应用
     */
    @XcGet("/my_app")
    Map<String,Object> getMyApp(@XcParam("cipherText") String cipherText);

    /**
     * The shopNo argument fills {shopNo} in the path, while cipherText is sent as a query
     * parameter.
     */
    @XcGet("/overt/shop/{shopNo}/print_setup_list")
    List<PrintSetupDto> getOvertShopPrintSetupList(@XcPath("shopNo") String shopNo, @XcParam("cipherText") String cipherText);

}
