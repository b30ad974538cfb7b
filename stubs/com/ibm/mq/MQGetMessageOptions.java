/*
 * Stand-in for IBM MQ, used by the tests and the example only (stubs/ is not part of the packaged
 * library): written from the library's calls, it works on the in-memory queue managers of
 * StandInQueueManager.
 */
package com.ibm.mq;

public class MQGetMessageOptions {

    public int options;

    public MQGetMessageOptions() {
    }
}
