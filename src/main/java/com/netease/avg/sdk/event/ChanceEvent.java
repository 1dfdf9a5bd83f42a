package com.netease.avg.sdk.event;

/**
 * The ad chance left after a reward video. No subscriber reads isShow yet; both posts pass false.
 */
public class ChanceEvent {
    public boolean isShow;
    public int chance;
    public int credit;
    public int adType;

    public ChanceEvent(boolean isShow, int chance, int credit, int adType) {
        this.isShow = isShow;
        this.chance = chance;
        this.credit = credit;
        this.adType = adType;
    }
}
