/*
 * Abstract base for the events that BaseEventManager.post sends on the default EventBus.
 */
package com.valrolia.mirubee;

public abstract class BaseEvent {
    protected BaseEvent() {
    }
}
