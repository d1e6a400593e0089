/*
 * Holds the callback method names as constants. When one is passed as methodName to
 * GameContext.callGoogleIabCallback, it must equal a GoogleIabCallback method name or a function
 * of the game's iabSdkCallback handler, because the call resolves the name by reflection or as
 * text.
 */
package com.mellador.inappsdk.util;

public class IabCallbackNames {

    /**
     * 不支持google实例化
     */
    public static final String unSupportGoogleIab = "unSupportGoogleIab";

    /**
     * google实例化成功
     */
    public static final String onBillingSetupFinished = "onBillingSetupFinished";

    /**
     * sku请求成功
     */
    public static final String querySkuSuccess = "querySkuSuccess";

    /**
     * sku获取失败
     */
    public static final String querySkuFailed = "querySkuFailed";

    /**
     * 购买成功
     */
    public static final String purchaseSuccessCallback = "purchaseSuccess";

    /**
     * 查询购买结果
     */
    public static final String queryPurchaseResult = "queryPurchaseResult";

    /**
     * 恢复购买成功
     */
    public static final String restoreSuccess = "restoreSuccess";
}
