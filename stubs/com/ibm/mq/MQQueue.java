/*
 * Stand-in for IBM MQ, used by the tests and the example only (stubs/ is not part of the packaged
 * library): written from the library's calls, it works on the in-memory queue managers of
 * StandInQueueManager.
 */
package com.ibm.mq;

import java.util.Deque;

/**
 * An open queue; its messages are the queue manager's, so they outlive the handle.
 */
public class MQQueue extends MQDestination {

    MQQueue(MQQueueManager owner, String name, int options, Deque<byte[]> messages) {
        super(owner, name, options, messages);
    }

    @Override
    void deliver(byte[] data) {
        messages.add(data);
    }

    public int getCurrentDepth() throws MQException {
        synchronized (StandInQueueManager.class) {
            check(32, 2038);
            return messages.size();
        }
    }
}
