/*
 * Stand-in for IBM MQ, used by the tests and the example only (stubs/ is not part of the packaged
 * library): written from the library's calls, it works on the in-memory queue managers of
 * StandInQueueManager.
 */
package com.ibm.mq.pcf;

import java.util.HashMap;
import java.util.Map;

/**
 * A PCF command or answer: its command number and its parameters by id.
 */
public class PCFMessage {

    final int command;
    final Map<Integer, Object> parameters = new HashMap<>();

    public PCFMessage(int command) {
        this.command = command;
    }

    public void addParameter(int parameter, int value) {
        parameters.put(parameter, value);
    }

    public void addParameter(int parameter, String value) {
        parameters.put(parameter, value);
    }

    public Object getParameterValue(int parameter) {
        return parameters.get(parameter);
    }

    public int getIntParameterValue(int parameter) {
        // A missing id throws NullPointerException here; the library throws PCFException.
        return (Integer) parameters.get(parameter);
    }
}
