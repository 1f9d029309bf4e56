package com.kk.kkads.ads;

/**
 * actionType is read by AdClickHandler.handleAdClick: 1 and 3 need a live activity, 2 goes to
 * openUrl, 4 does nothing.
 */
public class AdData
{
    // action target: URL or JSON
    public String actionData;
    
    // ad id
    public int adId;
    
    // message
    public String message;
    
    // 请求类型 1：内置浏览器打开， 2：打开链接 3：跳转应用 4：不拦截
    public int actionType;
}
