package com.draleto.ags.utility.mq.transfer;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.MQSimpleConnectionManager;

import java.util.Hashtable;

/**
 * Shares queue manager connections through IBM's MQSimpleConnectionManager: a handle given back
 * with returnQueueManager leaves its connection to the manager, which hands it to the next
 * getQueueManager for the same queue manager.
 */
public class MQConnectionPool {

    private MQSimpleConnectionManager connectionManager;

    public void initConnectionManager() {
        connectionManager = new MQSimpleConnectionManager();
    }

    public MQQueueManager getQueueManager(String queueManager, Hashtable params) throws MQException {
        // Each call builds a new handle. connectionManager stays null until initConnectionManager
        // has run.
        return new MQQueueManager(queueManager, params, connectionManager);
    }

    /**
     * After this the handle reports itself disconnected and is not to be used again.
     */
    public void returnQueueManager(MQQueueManager mqm) throws MQException {
        mqm.disconnect();
    }
}
