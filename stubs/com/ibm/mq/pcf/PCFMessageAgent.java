/*
 * Stand-in for IBM MQ, used by the tests and the example only (stubs/ is not part of the packaged
 * library): written from the library's calls, it works on the in-memory queue managers of
 * StandInQueueManager.
 */
package com.ibm.mq.pcf;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.StandInQueueManager;

import java.util.List;
import java.util.Map;

/**
 * Sends PCF commands to the queue manager of a connection and returns its answers; it holds two
 * open objects of the connection until disconnect.
 */
public class PCFMessageAgent {

    private final MQQueueManager qm;

    public PCFMessageAgent(MQQueueManager qm) throws MQException {
        this.qm = qm;
        StandInQueueManager.agentQueues(qm, true);
    }

    public void disconnect() throws MQException {
        StandInQueueManager.agentQueues(qm, false);
    }

    public PCFMessage[] send(PCFMessage request) throws MQException {
        // Errors come as plain MQException; the library throws its subclass PCFException for an
        // error answer.
        List<Map<Integer, Object>> answers = StandInQueueManager.command(qm, request.command, request.parameters);
        PCFMessage[] messages = new PCFMessage[answers.size()];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = new PCFMessage(request.command);
            messages[i].parameters.putAll(answers.get(i));
        }
        return messages;
    }
}
