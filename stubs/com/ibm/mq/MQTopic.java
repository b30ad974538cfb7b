/*
 * Stand-in for IBM MQ, used by the tests and the example only (stubs/ is not part of the packaged
 * library): written from the library's calls, it works on the in-memory queue managers of
 * StandInQueueManager.
 */
package com.ibm.mq;

import java.util.ArrayDeque;

/**
 * An open publication or subscription; a subscription keeps the publications it was given.
 */
public class MQTopic extends MQDestination {

    MQTopic(MQQueueManager owner, String name, int options) {
        super(owner, name, options, new ArrayDeque<byte[]>());
    }

    @Override
    void deliver(byte[] data) {
        // Only subscriptions to the exact same string get a copy; MQ also delivers to wildcard
        // subscriptions.
        for (MQDestination subscription : owner.qm.subscriptions(name)) {
            subscription.messages.add(data);
        }
    }
}
