/*
 * Stand-in for IBM MQ, used by the tests and the example only (stubs/ is not part of the packaged
 * library): written from the library's calls, it works on the in-memory queue managers of
 * StandInQueueManager.
 */
package com.ibm.mq;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The in-memory queue managers, by name. start and stop play strmqm and endmqm: stopping breaks
 * every connection, while definitions and waiting messages stay for the next start. All state is
 * guarded by this class's lock.
 */
public final class StandInQueueManager {

    // PCF commands by kind (channel, queue, topic) and action (create, change, delete, inquire)
    private static final int[][] COMMANDS = {{23, 21, 24, 25}, {11, 8, 12, 13}, {172, 170, 173, 174}};
    private static final int[] NAMES = {3501, 2016, 2092};
    private static final int[] TYPES = {1511, 20, 208};

    private static final Map<String, StandInQueueManager> QUEUE_MANAGERS = new HashMap<>();

    final String name;
    boolean running;
    int generation;
    private int connectionsOpened;
    private final List<Map<String, Map<Integer, Object>>> definitions = new ArrayList<>();
    final Map<String, Deque<byte[]>> messages = new HashMap<>();
    final Map<String, List<MQDestination>> subscriptions = new HashMap<>();

    private StandInQueueManager(String name) {
        this.name = name;
        for (int kind = 0; kind < NAMES.length; kind++) {
            definitions.add(new TreeMap<String, Map<Integer, Object>>());
        }
    }

    public static synchronized void start(String name) {
        QUEUE_MANAGERS.computeIfAbsent(name, StandInQueueManager::new).running = true;
    }

    public static synchronized void stop(String name) {
        StandInQueueManager qm = QUEUE_MANAGERS.get(name);
        qm.running = false;
        qm.generation++;
        // Every subscription ends here, while all waiting messages stay; in MQ a durable
        // subscription outlives a restart and non-persistent messages do not.
        qm.subscriptions.clear();
    }

    /** How many connections the queue manager has opened; a pooled connection reused counts once. */
    public static synchronized int connectionsOpened(String name) {
        return QUEUE_MANAGERS.get(name).connectionsOpened;
    }

    static MQException fail(int reason) {
        return new MQException(2, reason, null);
    }

    static StandInQueueManager connect(String name) throws MQException {
        StandInQueueManager qm = QUEUE_MANAGERS.get(name);
        if (qm == null || !qm.running) {
            throw fail(2059);
        }
        qm.connectionsOpened++;
        return qm;
    }

    /** Carries out a PCF command on the connection's queue manager; answers one map a definition. */
    public static synchronized List<Map<Integer, Object>> command(MQQueueManager connection, int command,
            Map<Integer, Object> parameters) throws MQException {
        connection.check();
        for (int kind = 0; kind < COMMANDS.length; kind++) {
            for (int action = 0; action < 4; action++) {
                if (COMMANDS[kind][action] == command) {
                    return connection.qm.command(kind, action, parameters);
                }
            }
        }
        throw fail(3008);
    }

    private List<Map<Integer, Object>> command(int kind, int action, Map<Integer, Object> parameters) throws MQException {
        Map<String, Map<Integer, Object>> defined = definitions.get(kind);
        String name = (String) parameters.get(NAMES[kind]);
        Map<Integer, Object> definition = defined.get(name);
        List<Map<Integer, Object>> answers = new ArrayList<>();
        if (action == 0) {
            if (definition != null) {
                throw fail(4001);
            }
            definition = new HashMap<>(parameters);
            definition.putIfAbsent(TYPES[kind], 0);
            defined.put(name, definition);
            if (kind == 1) {
                messages.put(name, new ArrayDeque<byte[]>());
            }
        } else if (action == 3 && name.endsWith("*")) {
            String prefix = name.substring(0, name.length() - 1);
            for (Map<Integer, Object> each : defined.values()) {
                // With no TYPES parameter nothing matches; MQ inquires every type when it is left
                // out.
                if (((String) each.get(NAMES[kind])).startsWith(prefix) && each.get(TYPES[kind]).equals(parameters.get(TYPES[kind]))) {
                    answers.add(new HashMap<>(each));
                }
            }
        } else if (definition == null) {
            throw fail(2085);
        } else if (action == 1) {
            definition.putAll(parameters);
        } else if (action == 2) {
            defined.remove(name);
            if (kind == 1) {
                // Waiting messages go with the queue; MQ refuses to delete a non-empty queue
                // unless told to purge.
                messages.remove(name);
            }
        } else if (definition.get(TYPES[kind]).equals(parameters.get(TYPES[kind]))) {
            answers.add(new HashMap<>(definition));
        }
        return answers;
    }

    /** The PCF agent opens its command and reply queues on a connection, and closes them again. */
    public static synchronized void agentQueues(MQQueueManager connection, boolean open) throws MQException {
        if (open) {
            connection.open(2);
        } else {
            connection.handles[0] -= 2;
        }
    }

    String topicString(String topicName, String topicString) throws MQException {
        if (topicName == null) {
            return topicString;
        }
        Map<Integer, Object> object = definitions.get(2).get(topicName);
        if (object == null) {
            throw fail(2085);
        }
        return object.get(2094) + "/" + topicString;
    }

    List<MQDestination> subscriptions(String topic) {
        return subscriptions.computeIfAbsent(topic, t -> new ArrayList<MQDestination>());
    }
}
