/*
 * Adds to BaseBean's state a data object holding an engine entry of version and url strings. Both
 * data and engine may be null, so reading the url needs a check at each level.
 */
package com.netease.avg.sdk.bean;

public class AppVersionBean extends BaseBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private EngineBean engine;

        public EngineBean getEngine() {
            return engine;
        }

        public static class EngineBean {
            private String version;
            private String url;

            public String getVersion() {
                return version;
            }

            public String getUrl() {
                return url;
            }
        }
    }
}
