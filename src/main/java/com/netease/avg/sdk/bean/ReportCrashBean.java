/*
 * Crash report filled through setters: a list of entries, each giving crash time, engine info and
 * type, network details, memory figures, an error text and a game id. Only engineInfo and gameId
 * can be read back.
 */
package com.netease.avg.sdk.bean;

import java.util.List;

public class ReportCrashBean {
    private List<CrashInfosBean> crashInfos;

    public void setCrashInfos(List<CrashInfosBean> crashInfos) {
        this.crashInfos = crashInfos;
    }

    public static class CrashInfosBean {
        /**
         * A String, so the time keeps whatever format the caller sets.
         */
        private String crashTime;
        private String engineInfo;
        private int engineType;
        private String isp;
        private String ip;
        private String network;
        /**
         * appUsedMemory and activeMemory are ints while totalMemorySize and availableMemory are
         * longs, so only the last two hold values past 2,147,483,647; a total of 4,294,967,296,
         * for example, needs a long.
         */
        private int appUsedMemory;
        private int activeMemory;
        private long totalMemorySize;
        private long availableMemory;
        private String appErrorInfo;
        private int gameId;

        public void setCrashTime(String crashTime) {
            this.crashTime = crashTime;
        }

        public String getEngineInfo() {
            return engineInfo;
        }

        public void setEngineInfo(String engineInfo) {
            this.engineInfo = engineInfo;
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

        public void setAppErrorInfo(String appErrorInfo) {
            this.appErrorInfo = appErrorInfo;
        }

        public int getGameId() {
            return gameId;
        }

        public void setGameId(int gameId) {
            this.gameId = gameId;
        }
    }
}
