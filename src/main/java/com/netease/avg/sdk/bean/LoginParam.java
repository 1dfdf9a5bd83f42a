/*
 * Write-only login request: a client info block plus session id, numeric uid, user name, avatar
 * and gender, each stored by its setter and never read back here. sdkUid is an int, so a uid held
 * as text, like StartActivity's uid extra, has to be parsed first, and values above 2,147,483,647
 * do not fit.
 */
package com.netease.avg.sdk.bean;

public class LoginParam {
    private ClientInfoBean clientInfo;
    private String sdkSessionId;
    private int sdkUid;
    private String userName;
    private String avatar;
    private int gender;

    public void setClientInfo(ClientInfoBean clientInfo) {
        this.clientInfo = clientInfo;
    }

    public void setSdkSessionId(String sdkSessionId) {
        this.sdkSessionId = sdkSessionId;
    }

    public void setSdkUid(int sdkUid) {
        this.sdkUid = sdkUid;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * Device and app context: channel, device id, height and width as ints, app version, pay and
     * login channel, OS name and version; every setter just stores its value with no check.
     */
    public static class ClientInfoBean {
        private String appChannel;
        private String deviceId;
        private int deviceHeight;
        private int deviceWidth;
        private String appVersion;
        private String payChannel;
        private String osName;
        private String osVersion;
        private String loginChannel;

        public void setAppChannel(String appChannel) {
            this.appChannel = appChannel;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setDeviceHeight(int deviceHeight) {
            this.deviceHeight = deviceHeight;
        }

        public void setDeviceWidth(int deviceWidth) {
            this.deviceWidth = deviceWidth;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public void setPayChannel(String payChannel) {
            this.payChannel = payChannel;
        }

        public void setOsName(String osName) {
            this.osName = osName;
        }

        public void setOsVersion(String osVersion) {
            this.osVersion = osVersion;
        }

        public void setLoginChannel(String loginChannel) {
            this.loginChannel = loginChannel;
        }
    }
}
