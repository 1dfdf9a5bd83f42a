/*
 * Holds a list of loading records, each with engine fields, the loading location, the game id,
 * network fields (isp, ip, network), three loading times as strings and four memory figures. Only
 * setters are declared, so the private fields can be read only by reflection, which sees them
 * under these names.
 */
package com.netease.avg.sdk.bean;

import java.util.List;

public class ReportLoadingBean {
    private List<LoadingInfoBean> loadingInfos;

    public void setLoadingInfos(List<LoadingInfoBean> loadingInfos) {
        this.loadingInfos = loadingInfos;
    }

    /**
     * A setter that is never called leaves its field at 0 or null.
     */
    public static class LoadingInfoBean {
        private String engineInfo;
        private String loadingLocation;
        private int gameId;
        private int engineType;
        private String isp;
        private String ip;
        private String network;
        /**
         * The three times are kept as strings in whatever form the caller gives, and nothing here
         * checks that begin comes before end or that loadingTime matches their gap.
         */
        private String loadingTime;
        private String loadingBeginTime;
        private String loadingEndTime;
        /**
         * appUsedMemory and activeMemory are int, so they hold at most 2147483647; the two sizes
         * after them are long.
         */
        private int appUsedMemory;
        private int activeMemory;
        private long totalMemorySize;
        private long availableMemory;

        public void setEngineInfo(String engineInfo) {
            this.engineInfo = engineInfo;
        }

        public void setLoadingLocation(String loadingLocation) {
            this.loadingLocation = loadingLocation;
        }

        public void setGameId(int gameId) {
            this.gameId = gameId;
        }

        public void setEngineType(int engineType) {
            this.engineType = engineType;
        }

        public void setIsp(String isp) {
            this.isp = isp;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public void setNetwork(String network) {
            this.network = network;
        }

        public void setLoadingTime(String loadingTime) {
            this.loadingTime = loadingTime;
        }

        public void setLoadingBeginTime(String loadingBeginTime) {
            this.loadingBeginTime = loadingBeginTime;
        }

        public void setLoadingEndTime(String loadingEndTime) {
            this.loadingEndTime = loadingEndTime;
        }

        public void setAppUsedMemory(int appUsedMemory) {
            this.appUsedMemory = appUsedMemory;
        }

        public void setActiveMemory(int activeMemory) {
            this.activeMemory = activeMemory;
        }

        public void setTotalMemorySize(long totalMemorySize) {
            this.totalMemorySize = totalMemorySize;
        }

        public void setAvailableMemory(long availableMemory) {
            this.availableMemory = availableMemory;
        }
    }
}
