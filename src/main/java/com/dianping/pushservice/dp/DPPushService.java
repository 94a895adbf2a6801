package com.dianping.pushservice.dp;

import com.dianping.app.PushService;

/**
 * The app's own push channel (config pushFlag 0): {@link PushService} under this name, with its
 * static start and stop.
 */
public class DPPushService extends PushService {
}
