/*
 * Implements the administration operations by building PCF command messages, with command and
 * parameter identifiers written as bare integers, and sending them through a PCFMessageAgent. On
 * each call, getQueueManager and returnQueueManager choose between a direct connection built from
 * the configuration and the shared pool. release pairs the agent disconnect with the handle
 * return. The find methods turn every non-null reply message into an entity and copy the requested
 * type into it rather than reading the type from the reply.
 */
package com.draleto.ags.utility.mq.transfer.manager;

import com.draleto.ags.utility.log.Log;
import com.draleto.ags.utility.mq.configuration.MQConfiguration;
import com.draleto.ags.utility.mq.entity.Channel;
import com.draleto.ags.utility.mq.entity.Queue;
import com.draleto.ags.utility.mq.entity.Topic;
import com.draleto.ags.utility.mq.transfer.MQConnectionPool;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;

import java.util.List;

/**
 * Each operation takes a queue manager, sends one PCF command through a new agent, and always
 * disconnects the agent and returns the handle in finally; any failure is logged and rethrown
 * unchanged.
 */
public class MQManagerImpl extends MQManager {

    /**
     * With this constructor, setConfiguration must be called before any operation, because
     * getQueueManager reads the configuration and throws a NullPointerException while it is null.
     */
    public MQManagerImpl() {
    }

    public MQManagerImpl(MQConfiguration configuration) {
        super(configuration);
    }

    public MQManagerImpl(MQConfiguration configuration, MQConnectionPool connectionPool) {
        super(configuration, connectionPool);
    }

    /**
     * Without a pool, a fresh MQQueueManager is connected on every call from the configured name
     * and params. With a pool, the pool is asked for one using the same name and params.
     */
    @Override
    public MQQueueManager getQueueManager() throws Exception {
        MQQueueManager mqm = null;

        if (connectionPool == null) {
            mqm = new MQQueueManager(configuration.getQueueManager(), configuration.getParams());
        } else {
            mqm = connectionPool.getQueueManager(configuration.getQueueManager(), configuration.getParams());
        }

        return mqm;
    }

    /**
     * A null handle is ignored, so release can pass one even when getQueueManager never ran or
     * threw. Without a pool, the handle is disconnected and then closed if still open. With a
     * pool, it is handed back and is not disconnected here.
     */
    @Override
    public void returnQueueManager(MQQueueManager mqm) throws Exception {
        if (mqm != null) {
            if (connectionPool == null) {
                // Each step is guarded by its own state check, so a handle already disconnected or
                // closed is not acted on a second time.
                if (mqm.isConnected()) {
                    mqm.disconnect();
                }
                if (mqm.isOpen()) {
                    mqm.close();
                }
            } else {
                // Which pool receives the handle depends on the field at this moment, not on where
                // the handle came from.
                connectionPool.returnQueueManager(mqm);
            }
        }
    }

    /**
     * Disconnects the agent, if one was made, and returns the handle even when that disconnect
     * fails.
     */
    private void release(PCFMessageAgent pcfMessageAgent, MQQueueManager mqm) throws Exception {
        try {
            if (pcfMessageAgent != null) {
                pcfMessageAgent.disconnect();
            }
        } finally {
            // Because the return runs in finally, a failing agent disconnect still gives the
            // handle back. If returnQueueManager also throws, its exception replaces the one from
            // disconnect.
            this.returnQueueManager(mqm);
        }
    }

    @Override
    public void createChannel(Optional<Channel> channel) throws Exception {
        MQQueueManager mqm = null;
        PCFMessageAgent pcfMessageAgent = null;

        try {
            // An absent Optional is rejected before any connection is taken, so both variables are
            // still null in finally and release only hands null to returnQueueManager, which
            // ignores it.
            if (!channel.isPresent()) {
                // This NullPointerException is caught by the block below, logged and rethrown like
                // any failure.
                throw new NullPointerException("channel is null");
            }

            mqm = this.getQueueManager();

            pcfMessageAgent = new PCFMessageAgent(mqm);

            // Name, type and user are sent under 3501, 1511 and 3527, the same identifiers that
            // findChannel reads back.
            PCFMessage pcfMessage = new PCFMessage(23);

            pcfMessage.addParameter(3501, channel.get().getName());

            pcfMessage.addParameter(1511, channel.get().getType());
            pcfMessage.addParameter(3527, channel.get().getUser());

            // The reply array is discarded, so to this method only an exception from send marks a
            // failure.
            pcfMessageAgent.send(pcfMessage);
        } catch (Exception ex) {
            // Every operation logs under the MQManager class name, not MQManagerImpl.
            Log.error(MQManager.class.getName(), "createChannel() error", ex);
            throw ex;
        } finally {
            // The agent is disconnected and the handle returned in finally so both are released on
            // success, on a failed send and on a failed agent setup alike.
            this.release(pcfMessageAgent, mqm);
        }
    }

    @Override
    public void deleteChannel(String channel) throws Exception {
        MQQueueManager mqm = null;
        PCFMessageAgent pcfMessageAgent = null;

        try {
            // A name made only of spaces passes this check and goes on to the command.
            if (Strings.isNullOrEmpty(channel)) {
                throw new NullPointerException("channel is null or empty");
            }

            mqm = this.getQueueManager();

            pcfMessageAgent = new PCFMessageAgent(mqm);

            // Only the name is sent, under 3501 as in createChannel.
            PCFMessage pcfMessage = new PCFMessage(24);

            pcfMessage.addParameter(3501, channel);

            pcfMessageAgent.send(pcfMessage);
        } catch (Exception ex) {
            Log.error(MQManager.class.getName(), "deleteChannel() error", ex);
            throw ex;
        } finally {
            // An exception thrown by release here replaces whichever exception the catch block
            // rethrew, so the error logged and the one the caller sees can differ.
            this.release(pcfMessageAgent, mqm);
        }
    }

    @Override
    public void updateChannel(Optional<Channel> channel) throws Exception {
        MQQueueManager mqm = null;
        PCFMessageAgent pcfMessageAgent = null;

        try {
            if (!channel.isPresent()) {
                throw new NullPointerException("channel is null");
            }

            mqm = this.getQueueManager();

            pcfMessageAgent = new PCFMessageAgent(mqm);

            // The parameter set matches createChannel and only the command id differs, so name,
            // type and user are all resent on every update.
            PCFMessage pcfMessage = new PCFMessage(21);

            pcfMessage.addParameter(3501, channel.get().getName());

            pcfMessage.addParameter(1511, channel.get().getType());
            pcfMessage.addParameter(3527, channel.get().getUser());

            pcfMessageAgent.send(pcfMessage);
        } catch (Exception ex) {
            Log.error(MQManager.class.getName(), "updateChannel() error", ex);
            throw ex;
        } finally {
            this.release(pcfMessageAgent, mqm);
        }
    }

    @Override
    public List<Channel> findChannel(String name, final int type) throws Exception {
        MQQueueManager mqm = null;
        PCFMessageAgent pcfMessageAgent = null;

        try {
            List<Channel> result = Lists.newArrayList();

            mqm = this.getQueueManager();
            pcfMessageAgent = new PCFMessageAgent(mqm);

            PCFMessage pcfMessage = new PCFMessage(25);

            pcfMessage.addParameter(3501, name);
            pcfMessage.addParameter(1511, type);

            PCFMessage[] messages = pcfMessageAgent.send(pcfMessage);

            if (messages != null && messages.length > 0) {
                for (PCFMessage pcf : messages) {
                    // A null entry in the reply array is skipped rather than failing the whole
                    // lookup.
                    if (pcf == null) {
                        continue;
                    }

                    Channel channel = new Channel();
                    // Name and user are read as objects, converted with toString and trimmed, so
                    // whitespace around them in the reply is dropped.
                    channel.setName(pcf.getParameterValue(3501).toString().trim());
                    channel.setType(type);
                    channel.setUser(pcf.getParameterValue(3527).toString().trim());

                    result.add(channel);
                }
            }

            return result;
        } catch (Exception ex) {
            Log.error(MQManager.class.getName(), "findChannel\u00df() error", ex);
            throw ex;
        } finally {
            this.release(pcfMessageAgent, mqm);
        }
    }

    // queue
    @Override
    public void createQueue(Optional<Queue> queue) throws Exception {
        MQQueueManager mqm = null;
        PCFMessageAgent pcfMessageAgent = null;

        try {
            if (!queue.isPresent()) {
                throw new NullPointerException("queue is null");
            }

            mqm = this.getQueueManager();

            pcfMessageAgent = new PCFMessageAgent(mqm);

            // Queue attributes are sent under 2016 (name), 20 (type), 6 (priority), 5
            // (persistence), 15 (depth), 13 (max message length) and 21 (retain interval).
            // findQueue reads the same identifiers back into the same fields.
            PCFMessage pcfMessage = new PCFMessage(11);

            pcfMessage.addParameter(2016, queue.get().getName());

            pcfMessage.addParameter(20, queue.get().getType());
            pcfMessage.addParameter(6, queue.get().getPriority());

            // default persistence: 1 persistent, 0 not persistent
            if (queue.get().isPersistent()) {
                pcfMessage.addParameter(5, 1);
            } else {
                pcfMessage.addParameter(5, 0);
            }

            pcfMessage.addParameter(15, queue.get().getDepth());
            pcfMessage.addParameter(13, queue.get().getMsgMaxLength());
            pcfMessage.addParameter(21, queue.get().getRetainInterval());

            pcfMessageAgent.send(pcfMessage);
        } catch (Exception ex) {
            Log.error(MQManager.class.getName(), "createQueue() error", ex);
            throw ex;
        } finally {
            this.release(pcfMessageAgent, mqm);
        }
    }

    @Override
    public void deleteQueue(String queue) throws Exception {
        MQQueueManager mqm = null;
        PCFMessageAgent pcfMessageAgent = null;

        try {
            if (Strings.isNullOrEmpty(queue)) {
                throw new NullPointerException("queue is null or empty");
            }

            mqm = this.getQueueManager();

            pcfMessageAgent = new PCFMessageAgent(mqm);

            // Only the name is sent, under 2016.
            PCFMessage pcfMessage = new PCFMessage(12);

            pcfMessage.addParameter(2016, queue);

            pcfMessageAgent.send(pcfMessage);
        } catch (Exception ex) {
            Log.error(MQManager.class.getName(), "deleteQueue() error", ex);
            throw ex;
        } finally {
            this.release(pcfMessageAgent, mqm);
        }
    }

    @Override
    public void updateQueue(Optional<Queue> queue) throws Exception {
        MQQueueManager mqm = null;
        PCFMessageAgent pcfMessageAgent = null;

        try {
            if (!queue.isPresent()) {
                throw new NullPointerException("queue is null");
            }

            mqm = this.getQueueManager();

            pcfMessageAgent = new PCFMessageAgent(mqm);

            // Sends the same attribute set as createQueue under command 8, so every attribute is
            // resent on each update, not only the changed ones.
            PCFMessage pcfMessage = new PCFMessage(8);

            pcfMessage.addParameter(2016, queue.get().getName());

            pcfMessage.addParameter(20, queue.get().getType());
            pcfMessage.addParameter(6, queue.get().getPriority());

            // Uses the same 1/0 mapping as createQueue, and findQueue reverses it by treating only
            // 1 as persistent.
            if (queue.get().isPersistent()) {
                pcfMessage.addParameter(5, 1);
            } else {
                pcfMessage.addParameter(5, 0);
            }

            pcfMessage.addParameter(15, queue.get().getDepth());
            pcfMessage.addParameter(13, queue.get().getMsgMaxLength());
            pcfMessage.addParameter(21, queue.get().getRetainInterval());

            pcfMessageAgent.send(pcfMessage);
        } catch (Exception ex) {
            Log.error(MQManager.class.getName(), "updateQueue() error", ex);
            throw ex;
        } finally {
            this.release(pcfMessageAgent, mqm);
        }
    }

    @Override
    public List<Queue> findQueue(String name, final int type) throws Exception {
        MQQueueManager mqm = null;
        PCFMessageAgent pcfMessageAgent = null;

        try {
            List<Queue> result = Lists.newArrayList();

            mqm = this.getQueueManager();
            pcfMessageAgent = new PCFMessageAgent(mqm);

            // name and type are sent without checks, and the reply is read back under the same
            // identifiers that createQueue writes.
            PCFMessage pcfMessage = new PCFMessage(13);

            pcfMessage.addParameter(2016, name);
            pcfMessage.addParameter(20, type);

            PCFMessage[] messages = pcfMessageAgent.send(pcfMessage);

            if (messages != null && messages.length > 0) {
                for (PCFMessage pcf : messages) {
                    if (pcf == null) {
                        continue;
                    }

                    Queue queue = new Queue();
                    queue.setName(pcf.getParameterValue(2016).toString().trim());
                    queue.setType(type);

                    // The numeric attributes are read with getIntParameterValue, whereas the name
                    // is read as an object and trimmed.
                    queue.setPriority(pcf.getIntParameterValue(6));

                    // Any value other than 1 maps to false, so both 0 and an unexpected 2 read as
                    // not persistent.
                    queue.setPersistent(pcf.getIntParameterValue(5) == 1);

                    queue.setDepth(pcf.getIntParameterValue(15));
                    queue.setMsgMaxLength(pcf.getIntParameterValue(13));
                    queue.setRetainInterval(pcf.getIntParameterValue(21));

                    result.add(queue);
                }
            }

            return result;
        } catch (Exception ex) {
            Log.error(MQManager.class.getName(), "findQueue() error", ex);
            throw ex;
        } finally {
            this.release(pcfMessageAgent, mqm);
        }
    }

    // topic
    @Override
    public void createTopic(Optional<Topic> topic) throws Exception {
        MQQueueManager mqm = null;
        PCFMessageAgent pcfMessageAgent = null;

        try {
            if (!topic.isPresent()) {
                throw new NullPointerException("topic is null");
            }

            mqm = this.getQueueManager();

            pcfMessageAgent = new PCFMessageAgent(mqm);

            // The name is sent twice, under 2092 and 2094. updateTopic sends it only under 2092,
            // and findTopic reads only 2092.
            PCFMessage pcfMessage = new PCFMessage(172);

            pcfMessage.addParameter(2092, topic.get().getName());
            pcfMessage.addParameter(2094, topic.get().getName());

            // a negative priority is sent as -2
            if (topic.get().getPriority() >= 0) {
                // Zero counts as valid and is sent as is. For example, 4 goes out as 4, while -1
                // or -7 goes out as -2.
                pcfMessage.addParameter(6, topic.get().getPriority());
            } else {
                pcfMessage.addParameter(6, -2);
            }

            if (topic.get().isPersistent()) {
                // Topic persistence goes under 185, not the 5 used for queues, with the same 1/0
                // encoding.
                pcfMessage.addParameter(185, 1);
            } else {
                pcfMessage.addParameter(185, 0);
            }

            pcfMessageAgent.send(pcfMessage);
        } catch (Exception ex) {
            Log.error(MQManager.class.getName(), "createTopic() error", ex);
            throw ex;
        } finally {
            this.release(pcfMessageAgent, mqm);
        }
    }

    @Override
    public void deleteTopic(String topic) throws Exception {
        MQQueueManager mqm = null;
        PCFMessageAgent pcfMessageAgent = null;

        try {
            if (Strings.isNullOrEmpty(topic)) {
                throw new NullPointerException("topic is null or empty");
            }

            mqm = this.getQueueManager();

            pcfMessageAgent = new PCFMessageAgent(mqm);

            // Only the name is sent, under 2092.
            PCFMessage pcfMessage = new PCFMessage(173);

            pcfMessage.addParameter(2092, topic);

            pcfMessageAgent.send(pcfMessage);
        } catch (Exception ex) {
            Log.error(MQManager.class.getName(), "deleteTopic() error", ex);
            throw ex;
        } finally {
            this.release(pcfMessageAgent, mqm);
        }
    }

    @Override
    public void updateTopic(Optional<Topic> topic) throws Exception {
        MQQueueManager mqm = null;
        PCFMessageAgent pcfMessageAgent = null;

        try {
            if (!topic.isPresent()) {
                throw new NullPointerException("topic is null");
            }

            mqm = this.getQueueManager();

            pcfMessageAgent = new PCFMessageAgent(mqm);

            // Command 170 follows the same priority and persistence rules as createTopic but
            // leaves out the 2094 parameter.
            PCFMessage pcfMessage = new PCFMessage(170);

            pcfMessage.addParameter(2092, topic.get().getName());

            if (topic.get().getPriority() >= 0) {
                pcfMessage.addParameter(6, topic.get().getPriority());
            } else {
                pcfMessage.addParameter(6, -2);
            }

            if (topic.get().isPersistent()) {
                pcfMessage.addParameter(185, 1);
            } else {
                pcfMessage.addParameter(185, 0);
            }

            pcfMessageAgent.send(pcfMessage);
        } catch (Exception ex) {
            Log.error(MQManager.class.getName(), "updateTopic() error", ex);
            throw ex;
        } finally {
            this.release(pcfMessageAgent, mqm);
        }
    }

    @Override
    public List<Topic> findTopic(String name, final int type) throws Exception {
        MQQueueManager mqm = null;
        PCFMessageAgent pcfMessageAgent = null;

        try {
            List<Topic> result = Lists.newArrayList();

            mqm = this.getQueueManager();
            pcfMessageAgent = new PCFMessageAgent(mqm);

            PCFMessage pcfMessage = new PCFMessage(174);

            pcfMessage.addParameter(2092, name);
            pcfMessage.addParameter(208, type);

            PCFMessage[] messages = pcfMessageAgent.send(pcfMessage);

            if (messages != null && messages.length > 0) {
                for (PCFMessage pcf : messages) {
                    if (pcf == null) {
                        continue;
                    }

                    Topic topic = new Topic();
                    topic.setName(pcf.getParameterValue(2092).toString().trim());
                    topic.setType(type);

                    // Priority is taken from the reply, so a topic created with -5, which was sent
                    // as -2, can never come back as -5.
                    topic.setPriority(pcf.getIntParameterValue(6));

                    // As with queues, only 1 reads as persistent.
                    topic.setPersistent(pcf.getIntParameterValue(185) == 1);

                    result.add(topic);
                }
            }

            return result;
        } catch (Exception ex) {
            Log.error(MQManager.class.getName(), "findTopic() error", ex);
            throw ex;
        } finally {
            this.release(pcfMessageAgent, mqm);
        }
    }
}
