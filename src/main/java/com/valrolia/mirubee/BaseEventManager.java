/*
 * post sends an event on the default EventBus and then unregisters this manager from that bus;
 * onEvent does nothing here.
 */
package com.valrolia.mirubee;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseEventManager {
    protected BaseEventManager() {
    }

    protected void post(BaseEvent event) {
        EventBus.getDefault().post(event);
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(BaseEvent event) {
    }
}
