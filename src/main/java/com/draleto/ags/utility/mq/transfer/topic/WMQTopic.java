/*
 * Publishes byte messages to, or reads them from, one MQ topic found by its topic string,
 * according to role. setMqm() must come before open(), which accesses the topic. For a subscriber
 * with async receiving on, open() also starts an inner thread that calls receiveByTopic() while
 * state is OPEN and hands messages to the listener. That thread shares this object's handle,
 * state, topic and listener, and close() clears its flag before closing the handle. Put and get
 * options are built fresh on every call.
 */
package com.draleto.ags.utility.mq.transfer.topic;

import com.draleto.ags.utility.log.Log;
import com.google.common.base.Optional;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.MQTopic;

/**
 * Use mq for topic
 */
public class WMQTopic {

    /**
     * The topic string; the topic is accessed by it alone, with no topic object name.
     */
    private String topic;

    /**
     * Null until open(); sendToTopic() and receiveByTopic() both use it, so they need open()
     * first.
     */
    private MQTopic mqTopic;

    /**
     * Only setMqm() sets it; open() and sendToTopic() log and do nothing while it is null.
     */
    private MQQueueManager mqm;

    private TopicRole role = TopicRole.PUBLICATION;

    private TopicState state = TopicState.CLOSED;

    private TopicMsgListener msgListener;

    /**
     * Read only in open() and close(), so set it before open().
     */
    private boolean asyncRecvMsg;

    private Optional<AsyncMsgReceiver> asyncMsgReceiver = Optional.absent();

    /**
     * Leaves the topic and queue manager null; set them before open().
     */
    public WMQTopic() {
    }

    public WMQTopic(String topicName, TopicRole role) {
        this.topic = topicName;
        this.role = role;
    }

    /**
     * Access errors are logged and swallowed with state unchanged, so callers should check
     * getState().
     */
    public void open() {
        try {
            if (mqm != null) {
                // Each role passes its own pair of numeric values to accessTopic.
                if (this.role == TopicRole.PUBLICATION) {
                    int options = 16;
                    mqTopic = mqm.accessTopic(this.topic, null, 2, options);
                } else if (this.role == TopicRole.SUBSCRIPTION) {
                    int options = 2;
                    mqTopic = mqm.accessTopic(this.topic, null, 1, options);
                }
                if (this.mqTopic.isOpen()) {
                    this.state = TopicState.OPEN;
                    // The thread starts only if setAsyncRecvMsg(true) came before open().
                    if (this.role == TopicRole.SUBSCRIPTION && this.asyncRecvMsg) {
                        this.asyncMsgReceiver = Optional.of(new AsyncMsgReceiver());
                        this.asyncMsgReceiver.get().setStart(true);
                        this.asyncMsgReceiver.get().start();
                    }
                }
            } else {
                Log.error(WMQTopic.class.getName(), "queue manager is null");
            }
        } catch (Exception ex) {
            Log.error(WMQTopic.class.getName(), "open() error", ex);
        }
    }

    public void close() {
        try {
            // A second close() does nothing.
            if (this.state != TopicState.CLOSED) {
                if (this.role == TopicRole.SUBSCRIPTION && this.asyncRecvMsg && this.asyncMsgReceiver.isPresent()) {
                    this.asyncMsgReceiver.get().setStart(false);
                }

                // State is set first, so it is CLOSED even if mqTopic.close() throws and is only
                // logged.
                this.state = TopicState.CLOSED;
                this.mqTopic.close();
            }
        } catch (Exception ex) {
            Log.error(WMQTopic.class.getName(), "close() error", ex);
        }
    }

    /**
     * A null queue manager is only logged, and a handle that isn't open is skipped without a log;
     * other errors are logged and rethrown.
     */
    public void sendToTopic(byte[] message, int expiry) throws Exception {
        try {
            if (mqm != null) {
                MQPutMessageOptions pmo = new MQPutMessageOptions();
                pmo.options = 2105344;
                if (mqTopic.isOpen()) {
                    MQMessage mqMessage = new MQMessage();
                    mqMessage.characterSet = 1208/*UNICODE*/;
                    mqMessage.expiry = expiry;
                    mqMessage.write(message, 0, message.length);
                    mqTopic.put(mqMessage, pmo);
                }
            } else {
                Log.error(WMQTopic.class.getName(), "queue manager is null");
            }
        } catch (Exception e) {
            Log.error(WMQTopic.class.getName(), "sendToTopic() error", e);
            throw e;
        }
    }

    /**
     * No message available (reason 2033) is reported as absent; any other error is rethrown, for
     * the receiver to log.
     */
    public Optional<byte[]> receiveByTopic() throws Exception {
        try {
            // Default get options, fresh on each call.
            MQGetMessageOptions gmo = new MQGetMessageOptions();
            if (mqTopic.isOpen()) {
                MQMessage msg = new MQMessage();
                msg.characterSet = 1208;
                mqTopic.get(msg, gmo);
                // A zero-length message is returned as absent, so it never reaches the listener;
                // e.g. a 5-byte message gives a 5-byte array.
                int msgLength = msg.getMessageLength();
                if (msgLength > 0) {
                    byte[] buffer = new byte[msgLength];
                    msg.readFully(buffer, 0, msgLength);
                    return Optional.of(buffer);
                } else {
                    return Optional.absent();
                }
            } else {
                return Optional.absent();
            }
        } catch (Exception e) {
            if (e instanceof MQException && ((MQException) e).getReason() == 2033) {
                return Optional.absent();
            }
            throw e;
        }

    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getTopic() {
        return this.topic;
    }

    public void setRole(TopicRole role) {
        this.role = role;
    }

    public TopicRole getRole() {
        return this.role;
    }

    public TopicState getState() {
        return this.state;
    }

    public void setMqm(MQQueueManager mqm) {
        this.mqm = mqm;
    }

    public void setMsgListener(TopicMsgListener msgListener) {
        this.msgListener = msgListener;
    }

    public void setAsyncRecvMsg(boolean asyncRecvMsg) {
        this.asyncRecvMsg = asyncRecvMsg;
    }

    /**
     * Each pass makes at most one get, and only while state is OPEN; errors are logged and the
     * loop goes on until setStart(false).
     */
    class AsyncMsgReceiver extends Thread {

        /**
         * volatile, so close()'s write from another thread is seen here.
         */
        private volatile boolean isStart;

        public void setStart(boolean isStart) {
            this.isStart = isStart;
        }

        @Override
        public void run() {
            try {
                while (this.isStart) {
                    try {
                        // After state leaves OPEN, passes do nothing but test the flag again.
                        if (state == TopicState.OPEN) {
                            Optional<byte[]> msg = receiveByTopic();
                            // A message read while no listener is set is discarded.
                            if (msg.isPresent() && msgListener != null) {
                                msgListener.onTopicMessage(topic, msg);
                            }
                        }
                    } catch (MQException ex) {
                        // Reason 2033 logs a short line; other MQ reasons also log the exception.
                        if (ex.getReason() == 2033) {
                            Log.error(AsyncMsgReceiver.class.getName(), "topic " + topic + " no message available");
                        } else {
                            Log.error(AsyncMsgReceiver.class.getName(), "topic " + topic + " receive message error", ex);
                        }
                    } catch (Exception ex) {
                        Log.error(AsyncMsgReceiver.class.getName(), "topic " + topic + " receive message error", ex);
                    }
                }
            } catch (Exception ex) {
                Log.error(AsyncMsgReceiver.class.getName(), "run() error", ex);
            }
        }
    }
}
