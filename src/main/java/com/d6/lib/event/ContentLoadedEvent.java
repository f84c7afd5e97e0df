package com.d6.lib.event;

/**
 * Bus event: content for the followed feeds has loaded.
 */
public class ContentLoadedEvent {
}
