// Stand-in for UMU3DCommonSDK, the Unity wrapper of Umeng's analytics SDK, which no registry serves.
// The real SDK sends reports to Umeng's servers; this one only logs what it was given.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMU3DCommonSDK {
    /**
     * Ignores context here, unlike the real init, which uses it.
     */
    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        Log.i("UMU3DCommonSDK", "init appkey=" + appkey + " channel=" + channel
                + " deviceType=" + deviceType + " pushSecret=" + pushSecret);
    }
}
