package com.dianping.pushservice;

import com.dianping.app.PushService;

/**
 * The push service's pull: started without an action (PhoneStatusReceiver), it is {@link PushService}
 * under this name and pulls the messages once.
 */
public class PullService extends PushService {
}
