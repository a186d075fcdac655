package com.meldelix.Misocial;

import java.util.HashMap;
import java.util.Map;

/**
 * Runnable behind CheckCallback; its reply tells Unity that replies reach it.
 */
class MeldelixMisocial$2 implements Runnable {

    private final String callbackKey;

    MeldelixMisocial$2(String callbackKey) {
        this.callbackKey = callbackKey;
    }

    public void run() {
        Map data = new HashMap();
        data.put("data", "Facebook CheckCallback");
        MeldelixMisocial.UnitySendMessage(data, null, this.callbackKey);
    }
}
