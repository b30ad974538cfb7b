/*
 * Checks MQManagerImpl's create, find, update and delete of queues, channels and topics on a queue
 * manager that StandInQueueManager runs for the whole class, so objects one test leaves stay
 * visible to the others. StandInQueueManager.connectionsOpened counts connections. With it the
 * tests tell a fresh handle per call from a pooled one, and show that refused arguments and failed
 * commands open no connection and keep no handle.
 */
package com.draleto.ags.utility.mq.transfer.manager;

import com.draleto.ags.utility.mq.configuration.MQConfiguration;
import com.draleto.ags.utility.mq.entity.Channel;
import com.draleto.ags.utility.mq.entity.Queue;
import com.draleto.ags.utility.mq.entity.Topic;
import com.draleto.ags.utility.mq.transfer.MQConnectionPool;
import com.google.common.base.Optional;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.StandInQueueManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class MQManagerImplTest {

    private static final String QM = "MANAGER.TEST.QM";

    private static final MQConfiguration configuration = new MQConfiguration();

    @BeforeClass
    public static void startQueueManager() {
        StandInQueueManager.start(QM);
        configuration.setHost("localhost");
        configuration.setChannel("ADMIN.SVRCONN");
        configuration.setQueueManager(QM);
    }

    @AfterClass
    public static void stopQueueManager() {
        StandInQueueManager.stop(QM);
    }

    /**
     * Fixed type 1 and sizes, so the find in the first test can check every field that is read
     * back.
     */
    private static Queue queue(String name, int priority, boolean persistent) {
        Queue queue = new Queue();
        queue.setName(name);
        queue.setType(1);
        queue.setPriority(priority);
        queue.setPersistent(persistent);
        queue.setDepth(5000);
        queue.setMsgMaxLength(1024);
        queue.setRetainInterval(60);
        return queue;
    }

    @Test
    public void queuesAreCreatedFoundUpdatedAndDeleted() throws Exception {
        MQManagerImpl manager = new MQManagerImpl(configuration);
        manager.createQueue(Optional.of(queue("ADMIN.QUEUE.1", 5, true)));
        manager.createQueue(Optional.of(queue("ADMIN.QUEUE.2", 3, false)));

        // An exact name finds one queue; get(0) is that queue.
        Queue found = manager.findQueue("ADMIN.QUEUE.1", 1).get(0);
        assertEquals("ADMIN.QUEUE.1", found.getName());
        assertEquals(5, found.getPriority());
        assertTrue(found.isPersistent());
        assertEquals(5000, found.getDepth());
        assertEquals(1024, found.getMsgMaxLength());
        assertEquals(60, found.getRetainInterval());
        assertFalse(manager.findQueue("ADMIN.QUEUE.2", 1).get(0).isPersistent());
        // The pattern matches both queues of type 1, and asking for type 2 gives none, since the
        // type is part of the search.
        assertEquals(2, manager.findQueue("ADMIN.QUEUE.*", 1).size());
        assertEquals(0, manager.findQueue("ADMIN.QUEUE.*", 2).size());

        // Matched by name: priority 5 becomes 7, and persistent true becomes false.
        manager.updateQueue(Optional.of(queue("ADMIN.QUEUE.1", 7, false)));
        found = manager.findQueue("ADMIN.QUEUE.1", 1).get(0);
        assertEquals(7, found.getPriority());
        assertFalse(found.isPersistent());

        manager.deleteQueue("ADMIN.QUEUE.1");
        // Two matches before the delete, one after; ADMIN.QUEUE.2 stays.
        assertEquals(1, manager.findQueue("ADMIN.QUEUE.*", 1).size());
    }

    @Test
    public void channelsAreCreatedFoundUpdatedAndDeleted() throws Exception {
        MQManagerImpl manager = new MQManagerImpl(configuration);
        Channel channel = new Channel();
        channel.setName("ADMIN.SVRCONN");
        channel.setType(7);
        channel.setUser("app");
        manager.createChannel(Optional.of(channel));
        assertEquals("app", manager.findChannel("ADMIN.SVRCONN", 7).get(0).getUser());

        channel.setUser("admin");
        manager.updateChannel(Optional.of(channel));
        // Exactly one, since the only ADMIN channel created in this class is ADMIN.SVRCONN, and
        // its user reads back as updated.
        List<Channel> found = manager.findChannel("ADMIN.*", 7);
        assertEquals(1, found.size());
        assertEquals("ADMIN.SVRCONN", found.get(0).getName());
        assertEquals(7, found.get(0).getType());
        assertEquals("admin", found.get(0).getUser());

        manager.deleteChannel("ADMIN.SVRCONN");
        assertEquals(0, manager.findChannel("ADMIN.*", 7).size());
    }

    @Test
    public void topicsAreCreatedFoundUpdatedAndDeleted() throws Exception {
        MQManagerImpl manager = new MQManagerImpl(configuration);
        Topic topic = new Topic();
        topic.setName("ADMIN.PRICES");
        topic.setPriority(-1);
        topic.setPersistent(true);
        manager.createTopic(Optional.of(topic));
        Topic found = manager.findTopic("ADMIN.PRICES", 0).get(0);
        assertEquals("ADMIN.PRICES", found.getName());
        assertEquals(-2, found.getPriority());
        assertTrue(found.isPersistent());

        topic.setPriority(4);
        topic.setPersistent(false);
        manager.updateTopic(Optional.of(topic));
        // get(0) relies on ADMIN.PRICES being the only ADMIN topic.
        found = manager.findTopic("ADMIN.*", 0).get(0);
        assertEquals(4, found.getPriority());
        assertFalse(found.isPersistent());

        manager.deleteTopic("ADMIN.PRICES");
        assertEquals(0, manager.findTopic("ADMIN.*", 0).size());
    }

    @Test
    public void handlesAreNewWithoutPoolAndReusedWithPool() throws Exception {
        MQManagerImpl manager = new MQManagerImpl(configuration);
        MQQueueManager mqm = manager.getQueueManager();
        assertTrue(mqm.isConnected());
        manager.returnQueueManager(mqm);
        assertFalse(mqm.isConnected());
        assertFalse(mqm.isOpen());
        // Without a pool each call opens its own connection, so findQueue raises the count by one.
        // With the pool, getQueueManager opens one more (opened + 2), and findQueue and
        // findChannel reuse it after returnQueueManager gave it back, so the count stays at opened
        // + 2.
        int opened = StandInQueueManager.connectionsOpened(QM);
        manager.findQueue("ADMIN.*", 1);
        assertEquals(opened + 1, StandInQueueManager.connectionsOpened(QM));

        MQManagerImpl pooled = new MQManagerImpl(configuration, new MQConnectionPool());
        pooled.returnQueueManager(pooled.getQueueManager());
        pooled.findQueue("ADMIN.*", 1);
        pooled.findChannel("ADMIN.*", 7);
        assertEquals(opened + 2, StandInQueueManager.connectionsOpened(QM));
        // each agent closes its queues again, so a pooled connection does not run out of handles
        for (int i = 0; i < 200; i++) {
            // No assertion: the loop passes as long as none of the 200 calls throws.
            pooled.findTopic("ADMIN.*", 0);
        }
    }

    @Test
    public void absentOrEmptyArgumentsAreRefusedBeforeAConnectionIsTaken() throws Exception {
        final MQManagerImpl manager = new MQManagerImpl(configuration);
        // Absent Optionals, null and the empty name all end in NullPointerException, and the count
        // is unchanged, so each argument is checked before a connection is taken.
        int opened = StandInQueueManager.connectionsOpened(QM);
        assertThrows(NullPointerException.class, () -> manager.createChannel(Optional.<Channel>absent()));
        assertThrows(NullPointerException.class, () -> manager.updateChannel(Optional.<Channel>absent()));
        assertThrows(NullPointerException.class, () -> manager.deleteChannel(null));
        assertThrows(NullPointerException.class, () -> manager.createQueue(Optional.<Queue>absent()));
        assertThrows(NullPointerException.class, () -> manager.updateQueue(Optional.<Queue>absent()));
        assertThrows(NullPointerException.class, () -> manager.deleteQueue(""));
        assertThrows(NullPointerException.class, () -> manager.createTopic(Optional.<Topic>absent()));
        assertThrows(NullPointerException.class, () -> manager.updateTopic(Optional.<Topic>absent()));
        assertThrows(NullPointerException.class, () -> manager.deleteTopic(null));
        assertEquals(opened, StandInQueueManager.connectionsOpened(QM));
    }

    @Test
    public void aFailedCommandIsRethrownAndItsHandleReturned() throws Exception {
        final MQManagerImpl pooled = new MQManagerImpl(configuration, new MQConnectionPool());
        pooled.createQueue(Optional.of(queue("ADMIN.TWICE", 1, true)));
        // Counted after the first create, which succeeds. The second create of ADMIN.TWICE then
        // fails with 4001 and the unknown channel fails with 2085; both exceptions reach the
        // caller, and the count does not rise.
        int opened = StandInQueueManager.connectionsOpened(QM);
        assertEquals(4001, assertThrows(MQException.class, () -> pooled.createQueue(Optional.of(queue("ADMIN.TWICE", 1, true)))).getReason());
        assertEquals(2085, assertThrows(MQException.class, () -> pooled.deleteChannel("ADMIN.UNKNOWN")).getReason());
        assertEquals(opened, StandInQueueManager.connectionsOpened(QM));

        final MQQueueManager[] taken = new MQQueueManager[1];
        // Keeps the handle the unpooled manager takes, so the test can see after the failed
        // deleteTopic that the handle was given back: isOpen is false.
        final MQManagerImpl unpooled = new MQManagerImpl(configuration) {
            @Override
            public MQQueueManager getQueueManager() throws Exception {
                return taken[0] = super.getQueueManager();
            }
        };
        assertEquals(2085, assertThrows(MQException.class, () -> unpooled.deleteTopic("ADMIN.UNKNOWN")).getReason());
        assertFalse(taken[0].isOpen());
    }
}
