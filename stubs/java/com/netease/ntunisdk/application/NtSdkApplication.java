// Stand-in for the NetEase unisdk app base class com.netease.ntunisdk.application.NtSdkApplication
// (not served): a plain Application, which is all com.netease.avg.qv.Application relies on.
package com.netease.ntunisdk.application;

public class NtSdkApplication extends android.app.Application {
}
