/*
 * Manages one IBM MQ queue manager connection, the topics and queues registered on it, and an
 * optional background thread that keeps the connection alive. Callers register topics and queues
 * first and then connect, which gets the queue manager either directly or from the pool. Opening a
 * topic or queue afterwards hands it the queue manager handle current at that moment. Sends look
 * up the registered object by name and delegate to it. Incoming messages come back through
 * onTopicMessage and onQueueMessage, which forward them with the configured host and queue manager
 * name. With monitoring on, a TransferMonitor thread polls the asynchronous status, reports state
 * changes and reconnects on failure, while disconnect clears the reconnect flag under the same
 * lock that reconnectQM holds.
 */
package com.draleto.ags.utility.mq.transfer;

import com.draleto.ags.utility.log.Log;
import com.draleto.ags.utility.mq.configuration.MQConfiguration;
import com.draleto.ags.utility.mq.transfer.listener.TransferMsgListener;
import com.draleto.ags.utility.mq.transfer.listener.TransferState;
import com.draleto.ags.utility.mq.transfer.listener.TransferStateListener;
import com.draleto.ags.utility.mq.transfer.queue.QueueMsgListener;
import com.draleto.ags.utility.mq.transfer.queue.QueueRole;
import com.draleto.ags.utility.mq.transfer.queue.QueueState;
import com.draleto.ags.utility.mq.transfer.queue.WMQQueue;
import com.draleto.ags.utility.mq.transfer.topic.TopicMsgListener;
import com.draleto.ags.utility.mq.transfer.topic.TopicRole;
import com.draleto.ags.utility.mq.transfer.topic.TopicState;
import com.draleto.ags.utility.mq.transfer.topic.WMQTopic;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.ibm.mq.MQAsyncStatus;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

import java.util.List;

/**
 * Implements both message-listener interfaces so that setTopicMsgListener and setQueueMsgListener
 * can register this instance itself on a topic or queue.
 */
public class MQTransferStayConnectedImpl extends MQTransferStayConnected implements TopicMsgListener, QueueMsgListener {
    /**
     * Current queue manager handle. It stays null until connectQM succeeds, and only connectQM
     * replaces it. Open methods copy whatever handle it holds at that moment into each topic or
     * queue.
     */
    private MQQueueManager mqm;

    public MQTransferStayConnectedImpl() {
    }

    public MQTransferStayConnectedImpl(MQConfiguration configuration) {
        super(configuration);
    }

    public MQTransferStayConnectedImpl(MQConfiguration configuration, MQConnectionPool connectionPool) {
        super(configuration, connectionPool);

    }

    /**
     * Starts as DISCONNECT and is written only by the monitor thread, which moves it between
     * CONNECTED and CONNECTING.
     */
    private TransferState state = TransferState.DISCONNECT;
    /**
     * Volatile because connect and disconnect write it on the caller's thread while the monitor
     * loop reads it on its own thread.
     */
    private volatile boolean reconnect;
    /**
     * Milliseconds the monitor sleeps between status polls; connect(boolean, int) can replace this
     * value.
     */
    private int interval = 2000;

    private TransferStateListener stateListener;
    private TransferMsgListener msgListener;
    /**
     * The initial capacity of 100 is only a sizing hint, and the list still grows past it.
     */
    private List<WMQTopic> topicList = Lists.newArrayListWithCapacity(100);
    private List<WMQQueue> queueList = Lists.newArrayListWithCapacity(100);

    @Override
    public boolean isConnectQM() {
        try {
            // Short-circuiting means a null handle returns false before any method is called on
            // it.
            if (mqm == null || !mqm.isOpen() || !mqm.isConnected()) {
                return false;
            }
            return true;
        }
        catch (Exception ex) {
            Log.error(MQTransferStayConnectedImpl.class.getName(), "isConnectQM() error", ex);
            return false;
        }
    }

    @Override
    public void addTopic(String topicName, TopicRole role) throws Exception {

        // A duplicate means the same name and the same role. The same topic name may therefore be
        // registered once as publisher and once as subscriber.
        for (WMQTopic topic : topicList) {
            if (topic.getTopic().equals(topicName) && topic.getRole().equals(role)) {
                Log.error(MQTransferStayConnectedImpl.class.getName(), "addTopic() error,topic " + topicName + " is exist");
                return;
            }
        }

        WMQTopic topic = new WMQTopic(topicName, role);
        topicList.add(topic);
    }

    /**
     * Same duplicate rule as the two-argument form. The async flag is set only on a newly created
     * topic, never on one that already exists.
     */
    @Override
    public void addTopic(String topicName, TopicRole role, boolean asyncMsgRecv) throws Exception {
        for (WMQTopic topic : topicList) {
            if (topic.getTopic().equals(topicName) && topic.getRole().equals(role)) {
                Log.error(MQTransferStayConnectedImpl.class.getName(), "addTopic() error,topic " + topicName + " is exist");
                return;
            }
        }

        WMQTopic topic = new WMQTopic(topicName, role);
        topic.setAsyncRecvMsg(asyncMsgRecv);
        topicList.add(topic);
    }

    /**
     * Opens only the first topic with this name that is not already OPEN. If no topic matches,
     * nothing happens and nothing is thrown. Open errors propagate to the caller.
     */
    public void openTopic(String topicName) throws Exception {
        for (WMQTopic topic : topicList) {
            if (topic.getTopic().equals(topicName) && topic.getState() != TopicState.OPEN) {
                topic.setMqm(this.mqm);
                topic.open();
                return;
            }
        }
    }

    @Override
    public void openAllTopics() {
        // Each topic's open failure is logged and the loop goes on, so one bad topic does not stop
        // the rest from opening.
        for (WMQTopic topic : topicList) {
            if (topic.getState() != TopicState.OPEN) {
                try {
                    topic.setMqm(this.mqm);
                    topic.open();
                } catch (Exception ex) {
                    Log.error(MQTransferStayConnectedImpl.class.getName(), "openAllTopics() error,topic " + topic.getTopic() + " open error", ex);
                }
            }
        }
    }

    /**
     * Closes the first topic with this name that is not already CLOSED. Close errors propagate,
     * unlike in closeAllTopics.
     */
    public void closeTopic(String topicName) throws Exception {
        for (WMQTopic topic : topicList) {
            if (topic.getTopic().equals(topicName) && topic.getState() != TopicState.CLOSED) {
                topic.close();
                return;
            }
        }
    }

    @Override
    public void closeAllTopics() {
        for (WMQTopic topic : topicList) {
            if (topic.getState() != TopicState.CLOSED) {
                try {
                    topic.close();
                } catch (Exception ex) {
                    Log.error(MQTransferStayConnectedImpl.class.getName(), "closeAllTopics() error,queue " + topic.getTopic() + " close error", ex);
                }
            }
        }
    }

    /**
     * Only a topic in the SUBSCRIPTION role gets the listener. A publisher-only name is silently
     * skipped, and an unknown name is ignored.
     */
    @Override
    public void setTopicMsgListener(String topicName) throws Exception {
        for (WMQTopic topic : topicList) {
            if (topicName.equals(topic.getTopic()) && topic.getRole() == TopicRole.SUBSCRIPTION) {
                topic.setMsgListener(this);
                return;
            }
        }
    }

    /**
     * Unlike topics, any role qualifies here. The first queue whose name matches gets the
     * listener.
     */
    @Override
    public void setQueueMsgListener(String queueName) throws Exception {
        for (WMQQueue q : queueList) {
            if (queueName.equals(q.getName())) {
                q.setMsgListener(this);
                return;
            }
        }
    }

    /**
     * Queue duplicates are checked by name only, so a second add with a different role is rejected
     * and logged.
     */
    @Override
    public void addQueue(String qName) throws Exception {
        for (WMQQueue q : queueList) {
            if (q.getName().equals(qName)) {
                Log.error(MQTransferStayConnectedImpl.class.getName(), "addQueue() error,queue " + qName + " is exist");
                return;
            }
        }

        WMQQueue queue = new WMQQueue(qName);
        queueList.add(queue);
    }

    @Override
    public void addQueue(String qName, QueueRole role) throws Exception {
        for (WMQQueue q : queueList) {
            if (q.getName().equals(qName)) {
                Log.error(MQTransferStayConnectedImpl.class.getName(), "addQueue() error,queue " + qName + " is exist");
                return;
            }
        }

        WMQQueue queue = new WMQQueue(qName, role);
        queueList.add(queue);
    }

    /**
     * The async flag is set only on a newly created queue. A rejected duplicate keeps its earlier
     * setting.
     */
    @Override
    public void addQueue(String qName, QueueRole role, boolean asyncMsgRecv) throws Exception {
        for (WMQQueue q : queueList) {
            if (q.getName().equals(qName)) {
                Log.error(MQTransferStayConnectedImpl.class.getName(), "addQueue() error,queue " + qName + " is exist");
                return;
            }
        }

        WMQQueue queue = new WMQQueue(qName, role);
        queue.setAsyncRecvMsg(asyncMsgRecv);
        queueList.add(queue);
    }

    /**
     * A close failure is logged, but the queue is still removed from the list.
     */
    @Override
    public void removeQueue(String qName) throws Exception {

        for (WMQQueue q : queueList) {
            if (q.getName().equals(qName)) {
                if (q.getState() == QueueState.OPEN) {
                    try {
                        q.close();
                    } catch (Exception ex) {
                        Log.error(MQTransferStayConnectedImpl.class.getName(), "removeQueue() error,queue " + qName + " close error", ex);
                    }
                }
                // Removing during a for-each is allowed here only because the break leaves the
                // loop at once. Advancing the iterator after a removal would throw
                // ConcurrentModificationException.
                queueList.remove(q);
                break;
            }
        }
    }

    @Override
    public void removeAllQueues() {
        for (WMQQueue q : queueList) {
            if (q.getState() == QueueState.OPEN) {
                try {
                    q.close();
                } catch (Exception ex) {
                    Log.error(MQTransferStayConnectedImpl.class.getName(), "removeAllQueues() error,queue " + q.getName() + " close error", ex);
                }
            }
        }
        // Clears the list even if some closes failed, so a queue that failed to close is dropped
        // from tracking.
        queueList.clear();
    }

    /**
     * Opens the first matching queue that is not yet OPEN with the current handle. Open errors
     * propagate to the caller.
     */
    @Override
    public void openQueue(String qName) throws Exception {
        for (WMQQueue q : queueList) {
            if (q.getName().equals(qName) && q.getState() != QueueState.OPEN) {
                q.setQm(this.mqm);
                q.open();
                return;
            }
        }
    }

    @Override
    public void openAllQueues() {
        for (WMQQueue q : queueList) {
            if (q.getState() != QueueState.OPEN) {
                try {
                    q.setQm(this.mqm);
                    q.open();
                } catch (Exception ex) {
                    Log.error(MQTransferStayConnectedImpl.class.getName(), "openAllQueues() error,queue " + q.getName() + " open error", ex);
                }
            }
        }
    }

    /**
     * Closes the first matching queue that is not already CLOSED. Close errors propagate to the
     * caller.
     */
    @Override
    public void closeQueue(String qName) throws Exception {
        for (WMQQueue q : queueList) {
            if (q.getName().equals(qName) && q.getState() != QueueState.CLOSED) {
                q.close();
                return;
            }
        }
    }

    @Override
    public void closeAllQueues() {
        for (WMQQueue q : queueList) {
            if (q.getState() != QueueState.CLOSED) {
                try {
                    q.close();
                } catch (Exception ex) {
                    Log.error(MQTransferStayConnectedImpl.class.getName(), "closeAllQueues() error,queue " + q.getName() + " close error", ex);
                }
            }
        }
    }

    @Override
    public void setMsgListener(TransferMsgListener msgListener) {
        this.msgListener = msgListener;
    }

    @Override
    public void setStateListener(TransferStateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Drops the message when no message listener is set. It needs configuration to be non-null,
     * since the host and queue manager name are read from it.
     */
    @Override
    public void onTopicMessage(String topicName, Optional<byte[]> msg) {
        if (this.msgListener != null)
            this.msgListener.onMessage(this.configuration.getHost(), this.configuration.getQueueManager(), topicName, msg);
    }

    @Override
    public void onQueueMessage(String queueName, Optional<byte[]> msg) {
        if (this.msgListener != null)
            this.msgListener.onMessage(this.configuration.getHost(), this.configuration.getQueueManager(), queueName, msg);
    }

    /**
     * Connect Queue Manager
     */
    private void connectQM() {
        try {
            if (this.connectionPool == null)
                this.mqm = new MQQueueManager(this.configuration.getQueueManager(), this.configuration.getParams());
            else
                this.mqm = this.connectionPool.getQueueManager(this.configuration.getQueueManager(), this.configuration.getParams());
        } catch (Exception e) {
            Log.error(MQTransferStayConnectedImpl.class.getName(), "connectQM() error", e);
        }
    }

    /**
     * Disconnect Queue Manager
     */
    private void disconnectQM() {
        // Disconnects before closing. A null mqm throws here and ends up in the catch, which logs
        // without the exception.
        try {
            if (this.mqm.isConnected())
                this.mqm.disconnect();

            if (this.mqm.isOpen())
                this.mqm.close();
        } catch (Exception e) {
            Log.error(MQTransferStayConnectedImpl.class.getName(), "disconnectQM() error");
        }
    }

    /**
     * Reconnect Queue Manager, unless disconnect has run; disconnect holds the same lock.
     */
    private synchronized void reconnectQM() {
        // Disconnecting always happens, but a new connection is made only while reconnect is true.
        // Because disconnect() is synchronized on the same object, a reconnect that starts after
        // disconnect() has run leaves the manager disconnected.
        this.disconnectQM();
        if (reconnect)
            this.connectQM();
    }

    @Override
    public void connect(boolean isMonitor) throws Exception {
        // A failed connect is only logged inside connectQM, so this method can return normally
        // with mqm still null. A started monitor then sees the resulting exception and reconnects.
        this.connectQM();
        if (isMonitor) {
            // The reconnect flag is set only when monitoring is requested. Without a monitor,
            // nothing ever reconnects automatically.
            this.reconnect = isMonitor;
            TransferMonitor monitor = new TransferMonitor();
            monitor.start();
        }
    }

    @Override
    public void connect(boolean isMonitor, int sleepTime) throws Exception {
        this.connectQM();
        if (isMonitor) {
            this.reconnect = isMonitor;
            // Sets the polling interval before the thread starts, so the first sleep already uses
            // sleepTime, in milliseconds.
            this.interval = sleepTime;
            TransferMonitor monitor = new TransferMonitor();
            monitor.start();
        }
    }

    @Override
    public synchronized void disconnect() throws Exception {
        // Clearing reconnect stops the monitor loop after its current pass; a thread asleep still
        // wakes and checks once more. Holding the lock keeps a reconnect of the monitor from
        // following it.
        if (reconnect)
            this.reconnect = false;
        // Runs whether or not a monitor exists, and also when no connect has happened.
        this.disconnectQM();
    }

    @Override
    public void sendToTopic(String topic, byte[] message, int expiry) throws Exception {
        // An empty topic list throws, but a non-empty list with no matching name returns silently
        // without sending. The first topic with a matching name is used, whatever its role.
        if (topicList.size() > 0) {
            for (WMQTopic t : topicList) {
                if (topic.equals(t.getTopic())) {
                    t.sendToTopic(message, expiry);
                    return;
                }
            }
        } else {
            throw new ArrayIndexOutOfBoundsException("topic size is 0");
        }
    }

    @Override
    public void send(String qName, String message) throws Exception {
        // Same lookup rule as sendToTopic: no queues throws, and an unknown name with queues
        // registered sends nothing.
        if (queueList.size() > 0) {
            for (WMQQueue q : queueList) {
                if (qName.equals(q.getName())) {
                    q.send(message);
                    return;
                }
            }
        } else {
            throw new ArrayIndexOutOfBoundsException("queue size is 0");
        }
    }

    /**
     * Maintain a stable qm connection
     */
    class TransferMonitor extends Thread {
        @Override
        public void run() {
            try {
                // Re-reads the volatile flag at each pass, so a disconnect ends the loop at the
                // next check.
                while (reconnect) {
                    try {
                        MQAsyncStatus status = mqm.getAsyncStatus();
                        // Example: completion 0 with reason 0 or 2379 counts as CONNECTED.
                        // Completion 0 with any other reason only marks CONNECTING and does not
                        // reconnect.
                        if (status.completionCode == 0) {
                            if (status.reasonCode == 0 || status.reasonCode == 2379) {
                                // Listeners are notified only on a change of state. Repeated
                                // healthy polls fire no events.
                                if (state != TransferState.CONNECTED) {
                                    state = TransferState.CONNECTED;
                                    if (stateListener != null)
                                        stateListener.onStatus(configuration.getHost(), configuration.getQueueManager(), state);
                                }
                            } else {
                                if (state != TransferState.CONNECTING) {
                                    state = TransferState.CONNECTING;
                                    if (stateListener != null)
                                        stateListener.onStatus(configuration.getHost(), configuration.getQueueManager(), state);
                                }
                            }
                        } else {
                            if (state != TransferState.CONNECTING) {
                                state = TransferState.CONNECTING;
                                if (stateListener != null)
                                    stateListener.onStatus(configuration.getHost(), configuration.getQueueManager(), state);
                            }
                            // A failed status call causes a full reconnect, unless disconnect has
                            // run; topics and queues are not reopened here.
                            reconnectQM();
                        }
                        // This sleep is reached only on the normal path. After an exception the
                        // loop reconnects and polls again at once without waiting.
                        Thread.sleep(interval);
                    } catch (MQException ex) {

                        Log.error(MQTransferStayConnectedImpl.class.getName(), "connect transfer " + configuration.getQueueManager() + " error  completion code " + ex.completionCode + " reason code:" + ex.getReason());

                        if (state != TransferState.CONNECTING) {
                            state = TransferState.CONNECTING;
                            if (stateListener != null)
                                stateListener.onStatus(configuration.getHost(), configuration.getQueueManager(), state);
                        }
                        reconnectQM();
                    } catch (Exception ex) {
                        Log.error(MQTransferStayConnectedImpl.class.getName(), "connect transfer " + configuration.getQueueManager() + " error", ex);
                        if (state != TransferState.CONNECTING) {
                            state = TransferState.CONNECTING;
                            if (stateListener != null)
                                stateListener.onStatus(configuration.getHost(), configuration.getQueueManager(), state);
                        }
                        reconnectQM();
                    }
                }
            } catch (Exception ex) {
                Log.error(MQTransferStayConnectedImpl.class.getName(), "run() error", ex);
            }
        }
    }
}
