/*
 * Archive list filled through setters: a status and a list of saves, each with image, ids, name,
 * two int flags, create and modify times and a position. Only image and saveId can be read back.
 */
package com.netease.avg.sdk.bean;

import java.util.List;

public class ListArchiveBean {
    private int status;
    private List<DataBean> data;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {
        private String image;
        private String saveId;
        private String saveName;
        private int isAuto;
        private int isZip;
        /**
         * Times are long, so values past 2,147,483,647 fit.
         */
        private long createTime;
        private long modifyTime;
        private String save;
        /**
         * An Integer, so it may be null while the int fields default to 0; unboxing a null
         * position into an int throws NullPointerException.
         */
        private Integer position;

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getSaveId() {
            return saveId;
        }

        public void setSaveId(String saveId) {
            this.saveId = saveId;
        }

        public void setSaveName(String saveName) {
            this.saveName = saveName;
        }

        public void setIsAuto(int isAuto) {
            this.isAuto = isAuto;
        }

        public void setIsZip(int isZip) {
            this.isZip = isZip;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public void setModifyTime(long modifyTime) {
            this.modifyTime = modifyTime;
        }

        public void setSave(String save) {
            this.save = save;
        }

        public void setPosition(Integer position) {
            this.position = position;
        }
    }
}
