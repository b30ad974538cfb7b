/*
 * Stand-in for IBM MQ, used by the tests and the example only (stubs/ is not part of the packaged
 * library): written from the library's calls, it works on the in-memory queue managers of
 * StandInQueueManager.
 */
package com.ibm.mq;

import java.util.Deque;

/**
 * An open queue or topic: the open options decide what it may do (16 put, 1, 2 or 4 get, 32
 * inquire), and get takes the oldest of its messages.
 */
public abstract class MQDestination {

    final MQQueueManager owner;
    final String name;
    private final int options;
    final Deque<byte[]> messages;
    private boolean closed;

    MQDestination(MQQueueManager owner, String name, int options, Deque<byte[]> messages) {
        this.owner = owner;
        this.name = name;
        this.options = options;
        this.messages = messages;
    }

    void check(int needed, int reason) throws MQException {
        if (closed) {
            throw StandInQueueManager.fail(2019);
        }
        owner.check();
        if ((options & needed) == 0) {
            throw StandInQueueManager.fail(reason);
        }
    }

    /** Where a put message goes. */
    abstract void deliver(byte[] data);

    public boolean isOpen() {
        synchronized (StandInQueueManager.class) {
            return !closed;
        }
    }

    public void close() throws MQException {
        synchronized (StandInQueueManager.class) {
            if (closed) {
                throw StandInQueueManager.fail(2019);
            }
            closed = true;
            owner.handles[0]--;
            owner.qm.subscriptions(name).remove(this);
        }
    }

    public void put(MQMessage message, MQPutMessageOptions putMessageOptions) throws MQException {
        synchronized (StandInQueueManager.class) {
            check(16, 2039);
            deliver(message.data.clone());
        }
    }

    public void get(MQMessage message, MQGetMessageOptions getMessageOptions) throws MQException {
        // getMessageOptions is ignored here, so an empty queue fails at once with 2033, while IBM
        // MQ waits when the options ask.
        synchronized (StandInQueueManager.class) {
            check(1 | 2 | 4, 2037);
            if (messages.isEmpty()) {
                throw StandInQueueManager.fail(2033);
            }
            message.data = messages.poll();
            message.position = 0;
        }
    }
}
