/*
 * Stand-in for IBM MQ, used by the tests and the example only (stubs/ is not part of the packaged
 * library): written from the library's calls, it works on the in-memory queue managers of
 * StandInQueueManager.
 */
package com.ibm.mq;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the connections that its handles gave back, for the next handle to the same queue manager.
 */
public final class MQSimpleConnectionManager implements MQConnectionManager {

    final List<MQQueueManager> idle = new ArrayList<>();

    public MQSimpleConnectionManager() {
    }

    /** Takes an idle live connection to the named queue manager, or none; dead ones are dropped. */
    MQQueueManager take(String queueManagerName) {
        idle.removeIf(connection -> !connection.live());
        for (MQQueueManager connection : idle) {
            if (connection.qm.name.equals(queueManagerName)) {
                idle.remove(connection);
                return connection;
            }
        }
        return null;
    }
}
