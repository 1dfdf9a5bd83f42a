/*
 * Empty nested classes only; none of the three types holds fields or methods.
 */
package com.netease.avg.sdk.bean;

public class AdSdkBean {
    public static class DataBean {
        public static class SlotListBean {
        }
    }
}
