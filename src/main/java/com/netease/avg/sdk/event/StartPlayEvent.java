/*
 * Carries one Intent in a public field, set by its constructor.
 */
package com.netease.avg.sdk.event;

import android.content.Intent;

public class StartPlayEvent {
    public Intent intent;

    public StartPlayEvent(Intent intent) {
        this.intent = intent;
    }
}
