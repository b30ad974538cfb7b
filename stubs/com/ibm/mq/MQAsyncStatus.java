/*
 * Stand-in for IBM MQ, used by the tests and the example only (stubs/ is not part of the packaged
 * library): written from the library's calls, it works on the in-memory queue managers of
 * StandInQueueManager.
 */
package com.ibm.mq;

/**
 * The state of a connection as getAsyncStatus() reports it; a live one answers 0 and 0.
 */
public class MQAsyncStatus {

    public int completionCode;
    public int reasonCode;
}
