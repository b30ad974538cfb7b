package com.draleto.ags.utility.mq.transfer;

import com.draleto.ags.utility.mq.configuration.MQConfiguration;
import com.draleto.ags.utility.mq.transfer.listener.TransferMsgListener;
import com.draleto.ags.utility.mq.transfer.listener.TransferStateListener;
import com.draleto.ags.utility.mq.transfer.queue.QueueRole;
import com.draleto.ags.utility.mq.transfer.topic.TopicRole;

/**
 * Transfer interface
 * Used to operate transfer
 */
public abstract class MQTransferStayConnected {

    protected MQConfiguration configuration;
    protected MQConnectionPool connectionPool;

    public MQTransferStayConnected() {

    }

    public MQTransferStayConnected(MQConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Sets up the pool's connection manager at construction, so the pool must not be null here.
     */
    public MQTransferStayConnected(MQConfiguration configuration, MQConnectionPool connectionPool) {
        this.configuration = configuration;
        this.connectionPool = connectionPool;
        this.connectionPool.initConnectionManager();
    }


    public void setConfiguration(MQConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Passing null throws a NullPointerException, because the pool is used right after it is
     * stored.
     */
    public void setConnectionPool(MQConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
        // Runs again on every call, so setting a pool twice sets up its connection manager twice.
        this.connectionPool.initConnectionManager();
    }

    /**
     * Queue manager is connected
     *
     * @return
     */
    public abstract boolean isConnectQM();

    /**
     * Add topic
     *
     * @param topicName
     * @param role
     * @throws Exception
     */
    public abstract void addTopic(String topicName, TopicRole role) throws Exception;

    /**
     * When asyncMsgRecv is true, the topic is flagged to receive messages asynchronously.
     */
    public abstract void addTopic(String topicName, TopicRole role, boolean asyncMsgRecv) throws Exception;

    /**
     * Open all topics
     */
    public abstract void openAllTopics();

    /**
     * Close all topics
     */
    public abstract void closeAllTopics();

    /**
     * Set topic message listener
     *
     * @param topicName
     * @throws Exception
     */
    public abstract void setTopicMsgListener(String topicName) throws Exception;

    /**
     * Set message listener
     *
     * @param msgListener
     */
    public abstract void setMsgListener(TransferMsgListener msgListener);

    /**
     * Set state listener
     *
     * @param stateListener
     */
    public abstract void setStateListener(TransferStateListener stateListener);

    /**
     * Set queue message listener
     *
     * @param qName
     */
    public abstract void setQueueMsgListener(String qName) throws Exception;

    /**
     * Add queue
     *
     * @param qName
     */
    public abstract void addQueue(String qName) throws Exception;

    /**
     * Add queue
     *
     * @param qName
     */
    public abstract void addQueue(String qName, QueueRole role) throws Exception;

    /**
     * When asyncMsgRecv is true, the queue is flagged to receive messages asynchronously.
     */
    public abstract void addQueue(String qName, QueueRole role, boolean asyncMsgRecv) throws Exception;

    /**
     * Remove queue
     *
     * @param qName
     */
    public abstract void removeQueue(String qName) throws Exception;

    /**
     * Remove all queues
     */
    public abstract void removeAllQueues();

    /**
     * Open queue
     *
     * @param qName
     */
    public abstract void openQueue(String qName) throws Exception;

    /**
     * Open all queues
     */
    public abstract void openAllQueues();

    /**
     * Close queue
     *
     * @param qName
     */
    public abstract void closeQueue(String qName) throws Exception;

    /**
     * Close all queues
     */
    public abstract void closeAllQueues();

    /**
     * Connect
     *
     * @param isMonitor
     * @throws Exception
     */
    public abstract void connect(boolean isMonitor) throws Exception;

    /**
     * Connect
     *
     * @param isMonitor
     * @param sleepTime
     * @throws Exception
     */
    public abstract void connect(boolean isMonitor, int sleepTime) throws Exception;

    /**
     * Disconnect
     *
     * @throws Exception
     */
    public abstract void disconnect() throws Exception;

    /**
     * Send topic message
     *
     * @param topic
     * @param message
     * @param expiry
     * @throws Exception
     */
    public abstract void sendToTopic(String topic, byte[] message, int expiry) throws Exception;

    /**
     * Send queue message
     *
     * @param qName
     * @param message
     * @throws Exception
     */
    public abstract void send(String qName, String message) throws Exception;

}
