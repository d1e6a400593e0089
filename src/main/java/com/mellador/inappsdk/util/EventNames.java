/*
 * Defines the event codes used in analytics reports as string constants, and maps each code to a
 * readable description. The static block fills the map once, when the class is loaded.
 * EventReporter.EventBuilder's one-argument constructor looks up that description to fill an
 * event's wds.
 */
package com.mellador.inappsdk.util;

import java.util.HashMap;

public class EventNames {

    /**
     * 商品展示
     */
    public static final String purchaseItemShow = "purchase_item_show";

    /**
     * 商品点击
     */
    public static final String purchaseItemClick = "purchase_item_click";

    /**
     * 付款弹窗展示
     */
    public static final String purchaseShow = "purchase_show";

    /**
     * 购买成功
     */
    public static final String purchaseSuccess = "purchase_success";

    /**
     * 购买失败
     */
    public static final String purchaseFail = "purchase_fail";

    /**
     * 取消购买
     */
    public static final String purchaseCancel = "purchase_cancel";

    /**
     * 服务器校验成功
     */
    public static final String purchaseVerifySuccess = "purchase_verify_success";

    /**
     * 服务器校验失败
     */
    public static final String purchaseVerifyFail = "purchase_verify_fail";

    /**
     * 游戏发货
     */
    public static final String purchaseItemSold = "purchase_item_sold";

    /**
     * 恢复购买入口点击
     */
    public static final String purchaseRestoreClick = "purchase_restore_click";

    /**
     * 恢复购买成功
     */
    public static final String purchaseRestoreSuccess = "purchase_restore_success";

    /**
     * 恢复购买失败
     */
    public static final String purchaseRestoreFail = "purchase_restore_fail";

    /**
     * 活跃用户
     */
    public static final String userLogin = "user_login";

    /**
     * 下发广告id
     */
    public static final String adAppId = "ad_appid";

    /**
     * Keys are the constant values, such as "purchase_show", not the field names. An act code with
     * no entry here leaves wds null in the one-argument builder constructor. The map is public and
     * can be changed, and any change alters later reports.
     */
    public static HashMap<String, String> eventDescriptions = new HashMap<>();

    static {
        eventDescriptions.put(purchaseItemShow, "商品展示");
        eventDescriptions.put(purchaseItemClick, "商品点击");
        eventDescriptions.put(purchaseShow, "付款弹窗展示");
        eventDescriptions.put(purchaseSuccess, "购买成功");
        eventDescriptions.put(purchaseFail, "购买失败");
        eventDescriptions.put(purchaseCancel, "取消购买");
        eventDescriptions.put(purchaseVerifySuccess, "服务器校验成功");
        eventDescriptions.put(purchaseVerifyFail, "服务器校验失败");
        eventDescriptions.put(purchaseItemSold, "游戏发货");
        eventDescriptions.put(purchaseRestoreClick, "恢复购买入口点击");
        eventDescriptions.put(purchaseRestoreSuccess, "恢复购买成功");
        eventDescriptions.put(purchaseRestoreFail, "恢复购买失败");
        // The map text does not always match the field's javadoc, as for userLogin and adAppId.
        // The map entry is the text that reaches reports.
        eventDescriptions.put(userLogin, "活跃用户统计");
        eventDescriptions.put(adAppId, "获取下发配置-广告AppID");
    }
}
