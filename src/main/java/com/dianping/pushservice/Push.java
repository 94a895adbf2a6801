/*
 * Picks one of two push implementations from the root config integer pushFlag, which is -1 when
 * the key is absent. Starting runs the selected implementation and stops the other one. Stopping
 * shuts down according to the same value.
 */
package com.dianping.pushservice;

import android.content.Context;

import com.dianping.pushservice.dp.DPPushService;
import com.dianping.pushservice.mi.MiPush;
import com.dianping.t.app.TuanApplication;

public class Push {

	// push service type,0 means dp tcp push service; 1 means mi push service; -1 means disable push.
	// default type is -1.
    public static int pushServiceType(Context context) {
        return TuanApplication.instance().configService().getRootInt("pushFlag", -1);
    }
    
    public static boolean isMiPush(Context context) {
    	return pushServiceType(context) == 1;
    }

    public static void startPushService(Context context) {
    	int type = pushServiceType(context);
    	// Values other than 0, 1 and -1 match no branch, so nothing is started or stopped.
    	if (type == 0) {
    		DPPushService.start(context);
    		MiPush.stop(context);
    	} else if (type == 1) {
    		MiPush.start(context);
    		DPPushService.stop(context);
    	} else if (type == -1){
    		MiPush.stop(context);
    		DPPushService.stop(context);
    	}
	}

    public static void stopPushService(Context context) {
    	int type = pushServiceType(context);
    	if (type == 0) {
    		DPPushService.stop(context);
    	} else if (type == 1) {
    		// don't do anything. 
    	} else if (type == -1){
    		MiPush.stop(context);
    		DPPushService.stop(context);
    	}
	}
}
