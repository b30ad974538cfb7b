/*
 * Stand-in for IBM MQ, used by the tests and the example only (stubs/ is not part of the packaged
 * library): written from the library's calls, it works on the in-memory queue managers of
 * StandInQueueManager.
 */
package com.ibm.mq;

import java.util.Hashtable;

/**
 * A connection handle. Made with an MQSimpleConnectionManager, it first takes an idle live
 * connection of that manager, and disconnect() hands its connection back to it.
 */
public class MQQueueManager {

    StandInQueueManager qm;
    int generation;
    /** Open objects of the connection, which a pooled handle shares; at most 256, as MAXHANDS. */
    int[] handles;
    private boolean released;
    private final MQSimpleConnectionManager connectionManager;

    public MQQueueManager(String queueManagerName, Hashtable properties) throws MQException {
        this(queueManagerName, properties, null);
    }

    /**
     * properties is ignored and the name alone picks the in-memory manager; the library builds a
     * client connection from host, port and channel.
     */
    public MQQueueManager(String queueManagerName, Hashtable properties, MQConnectionManager connectionManager)
            throws MQException {
        this.connectionManager = (MQSimpleConnectionManager) connectionManager;
        synchronized (StandInQueueManager.class) {
            MQQueueManager idle = this.connectionManager == null ? null : this.connectionManager.take(queueManagerName);
            qm = idle != null ? idle.qm : StandInQueueManager.connect(queueManagerName);
            generation = idle != null ? idle.generation : qm.generation;
            handles = idle != null ? idle.handles : new int[1];
        }
    }

    /** The connection is up: the queue manager has not stopped since it was made. */
    boolean live() {
        return qm.running && qm.generation == generation;
    }

    void check() throws MQException {
        if (released) {
            throw StandInQueueManager.fail(2018);
        }
        if (!live()) {
            throw StandInQueueManager.fail(2009);
        }
    }

    void open(int objects) throws MQException {
        check();
        if (handles[0] + objects > 256) {
            throw StandInQueueManager.fail(2017);
        }
        handles[0] += objects;
    }

    public boolean isConnected() {
        synchronized (StandInQueueManager.class) {
            return !released && live();
        }
    }

    public boolean isOpen() {
        synchronized (StandInQueueManager.class) {
            return !released;
        }
    }

    public void disconnect() throws MQException {
        synchronized (StandInQueueManager.class) {
            if (!released && connectionManager != null && live()) {
                connectionManager.idle.add(this);
            }
            released = true;
        }
    }

    public void close() throws MQException {
        disconnect();
    }

    public MQAsyncStatus getAsyncStatus() throws MQException {
        synchronized (StandInQueueManager.class) {
            check();
            return new MQAsyncStatus();
        }
    }

    public MQQueue accessQueue(String queueName, int openOptions) throws MQException {
        synchronized (StandInQueueManager.class) {
            check();
            if (!qm.messages.containsKey(queueName)) {
                throw StandInQueueManager.fail(2085);
            }
            open(1);
            return new MQQueue(this, queueName, openOptions, qm.messages.get(queueName));
        }
    }

    /**
     * openAs 2 opens a publication, 1 a subscription that gets a copy of each later publication. A
     * topic object name, if given, must be defined, and its topic string goes before topicString.
     */
    public MQTopic accessTopic(String topicString, String topicName, int openAs, int options) throws MQException {
        synchronized (StandInQueueManager.class) {
            check();
            String resolved = qm.topicString(topicName, topicString);
            open(1);
            // The caller's options are ignored here for a fixed value; the library opens the topic
            // with them.
            MQTopic topic = new MQTopic(this, resolved, openAs == 2 ? 16 : 1);
            if (openAs == 1) {
                qm.subscriptions(resolved).add(topic);
            }
            return topic;
        }
    }
}
