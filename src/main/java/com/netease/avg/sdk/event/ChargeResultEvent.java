/*
 * Carries one success flag for a charge result.
 */
package com.netease.avg.sdk.event;

public class ChargeResultEvent {
    public boolean success;

    public ChargeResultEvent(boolean success) {
        this.success = success;
    }
}
