/*
 * Drives the library end to end against the queue manager that StandInQueueManager starts. An
 * MQManagerImpl with a connection pool defines two queues, a channel and a topic, then lists them
 * back. A receiving transfer and a sending transfer then exchange three queue messages and three
 * publications, and a latch counts them. Last, a monitored transfer reports its states while the
 * queue manager is stopped and started again. Each transfer gets its queues, topics and listeners
 * before connect, and is opened after it.
 */
package com.draleto.ags.utility.mq.example;

import com.draleto.ags.utility.mq.configuration.MQConfiguration;
import com.draleto.ags.utility.mq.entity.Channel;
import com.draleto.ags.utility.mq.entity.Queue;
import com.draleto.ags.utility.mq.entity.Topic;
import com.draleto.ags.utility.mq.transfer.MQConnectionPool;
import com.draleto.ags.utility.mq.transfer.MQTransferStayConnectedImpl;
import com.draleto.ags.utility.mq.transfer.listener.TransferMsgListener;
import com.draleto.ags.utility.mq.transfer.listener.TransferState;
import com.draleto.ags.utility.mq.transfer.listener.TransferStateListener;
import com.draleto.ags.utility.mq.transfer.manager.MQManagerImpl;
import com.draleto.ags.utility.mq.transfer.queue.QueueRole;
import com.draleto.ags.utility.mq.transfer.topic.TopicRole;
import com.google.common.base.Optional;
import com.ibm.mq.StandInQueueManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the library on the stand-in queue manager from stubs/: administers queues, a channel and a
 * topic, moves messages through queues and a topic, and watches a monitored connection while the
 * queue manager stops and starts.
 */
public class MQExample {

    public static void main(String[] args) throws Exception {
        // the host's part: a running queue manager
        StandInQueueManager.start("EXAMPLE.QM");

        MQConfiguration configuration = new MQConfiguration();
        configuration.setHost("localhost");
        configuration.setPort(1414);
        configuration.setChannel("EXAMPLE.SVRCONN");
        configuration.setQueueManager("EXAMPLE.QM");

        MQManagerImpl manager = new MQManagerImpl(configuration, new MQConnectionPool());
        for (String name : new String[]{"EXAMPLE.ORDERS", "EXAMPLE.REPLIES"}) {
            Queue queue = new Queue();
            queue.setName(name);
            queue.setType(1);
            queue.setPriority(5);
            queue.setPersistent(true);
            queue.setDepth(5000);
            queue.setMsgMaxLength(4194304);
            manager.createQueue(Optional.of(queue));
        }
        Channel channel = new Channel();
        channel.setName("EXAMPLE.SVRCONN");
        channel.setType(7);
        channel.setUser("app");
        manager.createChannel(Optional.of(channel));
        Topic topic = new Topic();
        topic.setName("EXAMPLE.PRICES");
        topic.setPriority(-1);
        manager.createTopic(Optional.of(topic));
        // findQueue is asked for type 1, the type each queue was created with, so the pattern
        // EXAMPLE.* lists both queues.
        for (Queue queue : manager.findQueue("EXAMPLE.*", 1)) {
            System.out.println("queue " + queue.getName() + " priority " + queue.getPriority() + " persistent " + queue.isPersistent() + " max depth " + queue.getDepth());
        }
        for (Channel found : manager.findChannel("EXAMPLE.*", 7)) {
            System.out.println("channel " + found.getName() + " type " + found.getType() + " user " + found.getUser());
        }
        for (Topic found : manager.findTopic("EXAMPLE.*", 0)) {
            System.out.println("topic " + found.getName() + " priority " + found.getPriority() + " persistent " + found.isPersistent());
        }

        // Six counts: each of the three rounds below puts one message on EXAMPLE.ORDERS and
        // publishes one on EXAMPLE.PRICES, and this one listener hears both.
        final CountDownLatch received = new CountDownLatch(6);
        MQTransferStayConnectedImpl receiver = new MQTransferStayConnectedImpl(configuration);
        receiver.setMsgListener(new TransferMsgListener() {
            @Override
            public void onMessage(String host, String queueManager, String source, Optional<byte[]> message) {
                // Decodes with the platform's default charset; Guava's get() throws
                // IllegalStateException if the message is absent.
                System.out.println("received on " + host + "/" + queueManager + " from " + source + ": " + new String(message.get()));
                received.countDown();
            }
        });
        // The receiver is connected and opened before the sender sends, so its subscription is
        // open when the first price is published; the transfer test shows that a publication made
        // while a subscription is closed is not delivered.
        receiver.addQueue("EXAMPLE.ORDERS", QueueRole.CONSUMER, true);
        receiver.setQueueMsgListener("EXAMPLE.ORDERS");
        receiver.addTopic("EXAMPLE.PRICES", TopicRole.SUBSCRIPTION, true);
        receiver.setTopicMsgListener("EXAMPLE.PRICES");
        receiver.connect(false);
        receiver.openAllQueues();
        receiver.openAllTopics();

        MQTransferStayConnectedImpl sender = new MQTransferStayConnectedImpl(configuration);
        sender.addQueue("EXAMPLE.ORDERS", QueueRole.PRODUCER);
        sender.addTopic("EXAMPLE.PRICES", TopicRole.PUBLICATION);
        sender.connect(false);
        sender.openAllQueues();
        sender.openAllTopics();
        for (int i = 1; i <= 3; i++) {
            sender.send("EXAMPLE.ORDERS", "order " + i);
            sender.sendToTopic("EXAMPLE.PRICES", ("price " + i).getBytes(), -1);
        }
        // await gives false if the six messages have not all arrived within 10 seconds; the
        // cleanup below runs either way.
        System.out.println("all messages received: " + received.await(10, TimeUnit.SECONDS));

        for (MQTransferStayConnectedImpl transfer : new MQTransferStayConnectedImpl[]{receiver, sender}) {
            transfer.closeAllTopics();
            transfer.closeAllQueues();
            transfer.removeAllQueues();
            transfer.disconnect();
        }

        // connected waits for two CONNECTED reports, one from connect and one after the restart;
        // any other state counts down connecting.
        final CountDownLatch connected = new CountDownLatch(2);
        final CountDownLatch connecting = new CountDownLatch(1);
        MQTransferStayConnectedImpl monitored = new MQTransferStayConnectedImpl(configuration);
        monitored.setStateListener(new TransferStateListener() {
            @Override
            public void onStatus(String host, String queueManager, TransferState state) {
                System.out.println("state of " + host + "/" + queueManager + ": " + state);
                (state == TransferState.CONNECTED ? connected : connecting).countDown();
            }
        });
        monitored.connect(true, 100);
        // Nothing waits on connected here, so the pause gives the first connection time to come up
        // before the stop.
        Thread.sleep(300);
        StandInQueueManager.stop("EXAMPLE.QM");
        // Its result is ignored: after at most 10 seconds the queue manager is started again
        // anyway.
        connecting.await(10, TimeUnit.SECONDS);
        StandInQueueManager.start("EXAMPLE.QM");
        // True only once the transfer has reported CONNECTED a second time, after the restart.
        System.out.println("reconnected: " + connected.await(10, TimeUnit.SECONDS));
        monitored.disconnect();
        System.out.println("done");
    }
}
