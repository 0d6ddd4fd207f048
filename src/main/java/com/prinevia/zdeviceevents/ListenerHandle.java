/*
 * Holds the native listener id returned at registration so it can later be deregistered.
 */
package com.prinevia.zdeviceevents;

public class ListenerHandle {

    final long listenerId;

    ListenerHandle(long listenerId) {
        this.listenerId = listenerId;
    }

}
