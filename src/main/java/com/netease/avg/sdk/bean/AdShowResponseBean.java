/*
 * Read-only response whose data holds two ints, chance and credit; getData returns null until data
 * is assigned.
 */
package com.netease.avg.sdk.bean;

public class AdShowResponseBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int chance;
        private int credit;

        public int getChance() {
            return chance;
        }

        public int getCredit() {
            return credit;
        }
    }
}
