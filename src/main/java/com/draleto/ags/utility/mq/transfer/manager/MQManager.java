/*
 * Abstract base for administering a queue manager's channels, queues and topics. It holds the
 * configuration and an optional connection pool, which subclasses use to obtain a queue manager
 * handle and give it back. Create and update take their object wrapped in a Guava Optional, and
 * delete takes only a name. Supplying a pool, through the two-argument constructor or the setter,
 * calls its initConnectionManager at once, so the pool must be non-null there.
 */
package com.draleto.ags.utility.mq.transfer.manager;

import com.draleto.ags.utility.mq.configuration.MQConfiguration;
import com.draleto.ags.utility.mq.entity.Channel;
import com.draleto.ags.utility.mq.entity.Queue;
import com.draleto.ags.utility.mq.entity.Topic;
import com.draleto.ags.utility.mq.transfer.MQConnectionPool;
import com.google.common.base.Optional;
import com.ibm.mq.MQQueueManager;

import java.util.List;

/**
 * Class for operation with mq.
 */
public abstract class MQManager {

    /**
     * Supplies the queue manager name and connection params that MQManagerImpl passes on every
     * connection, whether the connection is direct or pooled.
     */
    protected MQConfiguration configuration;

    /**
     * Stays null with the no-arg or configuration-only constructor, and in that case MQManagerImpl
     * opens a direct connection on every call.
     */
    protected MQConnectionPool connectionPool;

    public MQManager() {
    }

    public MQManager(MQConfiguration configuration) {
        this.configuration = configuration;
    }

    public MQManager(MQConfiguration configuration, MQConnectionPool connectionPool) {
        this.configuration = configuration;
        this.connectionPool = connectionPool;
        this.connectionPool.initConnectionManager();
    }

    public void setConfiguration(MQConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setConnectionPool(MQConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
        // Any previous pool is overwritten without being shut down or otherwise called.
        this.connectionPool.initConnectionManager();
    }

    public abstract MQQueueManager getQueueManager() throws Exception;

    /**
     * Each handle obtained from getQueueManager is passed back here, so it can be torn down or
     * returned to the pool.
     */
    public abstract void returnQueueManager(MQQueueManager mqm) throws Exception;

    // channel
    public abstract void createChannel(Optional<Channel> channel) throws Exception;

    public abstract void deleteChannel(String channel) throws Exception;

    public abstract void updateChannel(Optional<Channel> channel) throws Exception;

    public abstract List<Channel> findChannel(String channel, final int type) throws Exception;

    // queue
    public abstract void createQueue(Optional<Queue> queue) throws Exception;

    public abstract void deleteQueue(String queue) throws Exception;

    public abstract void updateQueue(Optional<Queue> queue) throws Exception;

    public abstract List<Queue> findQueue(String queue, final int type) throws Exception;

    // topic
    public abstract void createTopic(Optional<Topic> topic) throws Exception;

    public abstract void deleteTopic(String topic) throws Exception;

    public abstract void updateTopic(Optional<Topic> topic) throws Exception;

    public abstract List<Topic> findTopic(String topic, final int type) throws Exception;

}
