package com.d6.lib.event;

/**
 * Bus event: the followed feeds' settings have been refreshed.
 */
public class FeedSettingsLoadedEvent {
}
