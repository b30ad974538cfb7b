/*
 * Checks MQTransferStayConnectedImpl against a queue manager that StandInQueueManager runs for the
 * whole class, with three queues and a topic defined once beforehand. Each test builds its
 * transfers through transfer(), whose listener turns every message into a line on heard, and the
 * teardown closes, removes and disconnects them afterwards. heard is polled with a timeout because
 * messages arrive through the listener, not as a result of send. What a transfer left behind is
 * checked on a separate connection through open(), and connection state is checked through
 * isConnectQM and the state listener.
 */
package com.draleto.ags.utility.mq.transfer;

import com.draleto.ags.utility.mq.configuration.MQConfiguration;
import com.draleto.ags.utility.mq.entity.Queue;
import com.draleto.ags.utility.mq.entity.Topic;
import com.draleto.ags.utility.mq.transfer.listener.TransferState;
import com.draleto.ags.utility.mq.transfer.manager.MQManagerImpl;
import com.draleto.ags.utility.mq.transfer.queue.QueueRole;
import com.draleto.ags.utility.mq.transfer.queue.QueueState;
import com.draleto.ags.utility.mq.transfer.queue.WMQQueue;
import com.draleto.ags.utility.mq.transfer.topic.TopicRole;
import com.google.common.base.Optional;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.StandInQueueManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class MQTransferStayConnectedImplTest {

    private static final String QM = "TRANSFER.TEST.QM";

    /**
     * Start of every recorded line; for instance, a message "one" from TRANSFER.RECEIVE is
     * recorded as HEARD + "TRANSFER.RECEIVE one".
     */
    private static final String HEARD = "localhost " + QM + " ";

    private static final MQConfiguration configuration = new MQConfiguration();

    /**
     * An instance field, so each test starts with an empty one: JUnit 4 makes a new instance of
     * the class for every test method.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    private final List<MQTransferStayConnectedImpl> transfers = new ArrayList<>();

    @BeforeClass
    public static void startQueueManager() throws Exception {
        StandInQueueManager.start(QM);
        configuration.setHost("localhost");
        configuration.setChannel("TRANSFER.SVRCONN");
        configuration.setQueueManager(QM);
        MQManagerImpl manager = new MQManagerImpl(configuration);
        // Each test uses its own queue, since messages that one test leaves, such as "waits" on
        // TRANSFER.CLOSE, stay on the queue manager for the rest of the class.
        for (String name : new String[]{"TRANSFER.SEND", "TRANSFER.RECEIVE", "TRANSFER.CLOSE"}) {
            Queue queue = new Queue();
            queue.setName(name);
            queue.setType(1);
            manager.createQueue(Optional.of(queue));
        }
        Topic topic = new Topic();
        topic.setName("TRANSFER.TOPIC");
        manager.createTopic(Optional.of(topic));
    }

    @AfterClass
    public static void stopQueueManager() {
        StandInQueueManager.stop(QM);
    }

    /**
     * Runs for every transfer made through transfer(), including ones the test already
     * disconnected or that never connected; the pooled one in the first test is not in the list.
     */
    @After
    public void disconnectAll() throws Exception {
        for (MQTransferStayConnectedImpl transfer : transfers) {
            transfer.closeAllTopics();
            transfer.removeAllQueues();
            transfer.disconnect();
        }
    }

    /** A transfer whose message listener records what it hears. */
    private MQTransferStayConnectedImpl transfer() {
        MQTransferStayConnectedImpl transfer = new MQTransferStayConnectedImpl(configuration);
        // Decodes with the default charset, so the texts compared through heard are all plain
        // ASCII.
        transfer.setMsgListener((host, queueManager, source, message) ->
                heard.add(host + " " + queueManager + " " + source + " " + new String(message.get())));
        transfers.add(transfer);
        return transfer;
    }

    /** A queue of its own connection, to look at what a transfer left on the queue manager. */
    private static WMQQueue open(String name, QueueRole role) throws Exception {
        // A connection of its own from the same configuration, outside any transfer; open() does
        // not throw for an undefined name but leaves the queue CLOSED, as the sending test checks.
        WMQQueue queue = new WMQQueue(name, role, new MQQueueManager(QM, configuration.getParams()));
        queue.open();
        return queue;
    }

    @Test
    public void connectsAndDisconnectsDirectlyOrThroughAPool() throws Exception {
        MQTransferStayConnectedImpl direct = transfer();
        direct.connect(false);
        assertTrue(direct.isConnectQM());
        direct.disconnect();
        assertFalse(direct.isConnectQM());

        MQTransferStayConnectedImpl pooled = new MQTransferStayConnectedImpl(configuration, new MQConnectionPool());
        pooled.connect(false);
        assertTrue(pooled.isConnectQM());
        pooled.disconnect();
        assertFalse(pooled.isConnectQM());

        // With the queue manager stopped, connect(false) returns without an exception and leaves
        // the transfer unconnected; the queue manager is started again before the assertion, so
        // the false result also shows that connect(false) did not retry.
        StandInQueueManager.stop(QM);
        MQTransferStayConnectedImpl stopped = transfer();
        stopped.connect(false);
        StandInQueueManager.start(QM);
        assertFalse(stopped.isConnectQM());
    }

    @Test
    public void staysConnectedAcrossAQueueManagerRestart() throws Exception {
        final BlockingQueue<TransferState> states = new LinkedBlockingQueue<>();
        MQTransferStayConnectedImpl monitored = transfer();
        monitored.setStateListener((host, queueManager, state) -> states.add(state));
        // Each state is polled in the order it was reported; poll returns null after 5 seconds
        // without a report, which fails the assertEquals.
        monitored.connect(true, 50);
        assertEquals(TransferState.CONNECTED, states.poll(5, SECONDS));
        StandInQueueManager.stop(QM);
        assertEquals(TransferState.CONNECTING, states.poll(5, SECONDS));
        assertFalse(monitored.isConnectQM());
        StandInQueueManager.start(QM);
        assertEquals(TransferState.CONNECTED, states.poll(5, SECONDS));
        assertTrue(monitored.isConnectQM());
    }

    @Test
    public void sendsToAQueue() throws Exception {
        MQTransferStayConnectedImpl producer = transfer();
        producer.addQueue("TRANSFER.SEND", QueueRole.PRODUCER);
        // The same queue is added in both roles; each send below still puts one message on it.
        producer.addQueue("TRANSFER.SEND", QueueRole.CONSUMER);
        producer.connect(false);
        producer.openQueue("TRANSFER.SEND");
        producer.send("TRANSFER.SEND", "first");
        // A name that was never added: no exception, and nothing extra lands on TRANSFER.SEND,
        // which ends with depth 2.
        producer.send("TRANSFER.UNKNOWN", "lost");
        producer.send("TRANSFER.SEND", "second \u00e9");

        WMQQueue queue = open("TRANSFER.SEND", QueueRole.CONSUMER);
        assertEquals(2, queue.getDepth());
        assertEquals("first", new String(queue.receive().get()));
        // Decoded as UTF-8, so the check pins that send writes the text's UTF-8 bytes.
        assertEquals("second \u00e9", new String(queue.receive().get(), StandardCharsets.UTF_8));
        queue.close();
    }

    @Test
    public void sendingNeedsAddedQueuesAndTopicsAndAQueueTheQueueManagerDefines() throws Exception {
        final MQTransferStayConnectedImpl transfer = transfer();
        transfer.connect(false);
        // With no queue or topic added, both sends end in ArrayIndexOutOfBoundsException, which
        // the test pins.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> transfer.send("TRANSFER.SEND", "text"));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> transfer.sendToTopic("TRANSFER.TOPIC", new byte[1], -1));
        assertEquals(QueueState.CLOSED, open("TRANSFER.UNDEFINED", QueueRole.PRODUCER).getState());
    }

    @Test
    public void receivesFromAQueueInOrder() throws Exception {
        MQTransferStayConnectedImpl consumer = transfer();
        // The consumer is open before the producer sends, and the three texts must be heard in the
        // order they were sent.
        consumer.addQueue("TRANSFER.RECEIVE", QueueRole.CONSUMER, true);
        consumer.setQueueMsgListener("TRANSFER.RECEIVE");
        consumer.connect(false);
        consumer.openAllQueues();
        MQTransferStayConnectedImpl producer = transfer();
        producer.addQueue("TRANSFER.RECEIVE", QueueRole.PRODUCER);
        producer.connect(false);
        producer.openAllQueues();
        for (String text : new String[]{"one", "two", "three"}) {
            producer.send("TRANSFER.RECEIVE", text);
        }
        for (String text : new String[]{"one", "two", "three"}) {
            assertEquals(HEARD + "TRANSFER.RECEIVE " + text, heard.poll(5, SECONDS));
        }
    }

    @Test
    public void closedAndRemovedQueuesNoLongerReceiveOrSend() throws Exception {
        final MQTransferStayConnectedImpl consumer = transfer();
        consumer.addQueue("TRANSFER.CLOSE", QueueRole.CONSUMER, true);
        consumer.setQueueMsgListener("TRANSFER.CLOSE");
        consumer.connect(false);
        consumer.openQueue("TRANSFER.CLOSE");
        final MQTransferStayConnectedImpl producer = transfer();
        producer.addQueue("TRANSFER.CLOSE", QueueRole.PRODUCER);
        producer.connect(false);
        producer.openQueue("TRANSFER.CLOSE");
        producer.send("TRANSFER.CLOSE", "open");
        assertEquals(HEARD + "TRANSFER.CLOSE open", heard.poll(5, SECONDS));

        // With the consumer closed, "waits" stays on the queue; with the producer's queues closed,
        // "dropped" is not put and send does not throw; so the observer sees exactly one message,
        // "waits".
        consumer.closeQueue("TRANSFER.CLOSE");
        producer.send("TRANSFER.CLOSE", "waits");
        producer.closeAllQueues();
        producer.send("TRANSFER.CLOSE", "dropped");
        WMQQueue observer = open("TRANSFER.CLOSE", QueueRole.OBSERVER);
        assertEquals(1, observer.getDepth());
        observer.close();

        // Once removed, the queue is no longer found by send, which now throws as if nothing had
        // been added.
        producer.removeQueue("TRANSFER.CLOSE");
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> producer.send("TRANSFER.CLOSE", "text"));
        consumer.removeAllQueues();
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> consumer.send("TRANSFER.CLOSE", "text"));
    }

    @Test
    public void publishesToOpenSubscriptions() throws Exception {
        MQTransferStayConnectedImpl subscriber = transfer();
        subscriber.addTopic("TRANSFER.TOPIC", TopicRole.SUBSCRIPTION, true);
        subscriber.setTopicMsgListener("TRANSFER.TOPIC");
        subscriber.connect(false);
        subscriber.openAllTopics();
        MQTransferStayConnectedImpl publisher = transfer();
        publisher.addTopic("TRANSFER.TOPIC", TopicRole.PUBLICATION);
        publisher.connect(false);
        publisher.openAllTopics();
        publisher.sendToTopic("TRANSFER.TOPIC", "news".getBytes(), -1);
        assertEquals(HEARD + "TRANSFER.TOPIC news", heard.poll(5, SECONDS));

        // A publication made while the subscription is closed is lost: poll returns the next
        // recorded line, and that line must be "again", so "missed" was never heard after
        // reopening.
        subscriber.closeTopic("TRANSFER.TOPIC");
        publisher.sendToTopic("TRANSFER.TOPIC", "missed".getBytes(), -1);
        subscriber.openTopic("TRANSFER.TOPIC");
        publisher.sendToTopic("TRANSFER.TOPIC", "again".getBytes(), -1);
        assertEquals(HEARD + "TRANSFER.TOPIC again", heard.poll(5, SECONDS));

        // The same holds for closeAllTopics followed by openAllTopics.
        subscriber.closeAllTopics();
        publisher.sendToTopic("TRANSFER.TOPIC", "missed".getBytes(), -1);
        subscriber.openAllTopics();
        publisher.sendToTopic("TRANSFER.TOPIC", "last".getBytes(), -1);
        assertEquals(HEARD + "TRANSFER.TOPIC last", heard.poll(5, SECONDS));

        // a topic string needs no topic object of its name
        subscriber.addTopic("TRANSFER/NEWS", TopicRole.SUBSCRIPTION, true);
        // Added, given a listener and opened while both transfers are already connected; the
        // publisher adds and opens its side the same way.
        subscriber.setTopicMsgListener("TRANSFER/NEWS");
        subscriber.openTopic("TRANSFER/NEWS");
        publisher.addTopic("TRANSFER/NEWS", TopicRole.PUBLICATION);
        publisher.openTopic("TRANSFER/NEWS");
        publisher.sendToTopic("TRANSFER/NEWS", "by string".getBytes(), -1);
        assertEquals(HEARD + "TRANSFER/NEWS by string", heard.poll(5, SECONDS));
    }
}
