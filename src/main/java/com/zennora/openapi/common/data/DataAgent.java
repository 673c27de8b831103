/*
 * Callback contract for tracking: paired page start and end calls, and events with no data, a
 * string map, or a map plus a long.
 */
package com.zennora.openapi.common.data;

import java.util.Map;

/**
 * Receives the page and event callbacks of the SDK's common module.
 */
public interface DataAgent {
    void onPageStart(String page);

    void onPageEnd(String page);

    void onEvent(String eventId);

    void onEvent(String eventId, Map<String, String> map);

    void onEvent(String eventId, Map<String, String> map, long value);
}
