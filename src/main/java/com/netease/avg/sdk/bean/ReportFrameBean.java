/*
 * Holds a list of per-frame records, each with game and scene ids, the scene name, the current
 * line, the frame time, engine fields and a nested block of four memory figures. Only setters are
 * declared, so the private fields can be read only by reflection, which sees them under these
 * exact names.
 */
package com.netease.avg.sdk.bean;

import java.util.List;

public class ReportFrameBean {
    private List<ListBean> list;

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /**
     * One record; every field stays 0 or null until its setter runs.
     */
    public static class ListBean {
        private int gameId;
        private int sceneId;
        private String sceneName;
        private int currentLine;
        private int frameTime;
        private String engineInfo;
        private int engineType;
        private ClientInfoBean clientInfo;

        public void setGameId(int gameId) {
            this.gameId = gameId;
        }

        public void setSceneId(int sceneId) {
            this.sceneId = sceneId;
        }

        public void setSceneName(String sceneName) {
            this.sceneName = sceneName;
        }

        public void setCurrentLine(int currentLine) {
            this.currentLine = currentLine;
        }

        public void setFrameTime(int frameTime) {
            this.frameTime = frameTime;
        }

        public void setEngineInfo(String engineInfo) {
            this.engineInfo = engineInfo;
        }

        public void setEngineType(int engineType) {
            this.engineType = engineType;
        }

        public void setClientInfo(ClientInfoBean clientInfo) {
            this.clientInfo = clientInfo;
        }

        /**
         * activeMemory and appUsedMemory are int, so values must fit in 2147483647; the two sizes
         * below take long.
         */
        public static class ClientInfoBean {
            private int activeMemory;
            private int appUsedMemory;
            private long totalMemorySize;
            private long availableMemory;

            public void setActiveMemory(int activeMemory) {
                this.activeMemory = activeMemory;
            }

            public void setAppUsedMemory(int appUsedMemory) {
                this.appUsedMemory = appUsedMemory;
            }

            public void setTotalMemorySize(long totalMemorySize) {
                this.totalMemorySize = totalMemorySize;
            }

            public void setAvailableMemory(long availableMemory) {
                this.availableMemory = availableMemory;
            }
        }
    }
}
