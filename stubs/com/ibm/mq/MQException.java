/*
 * Stand-in for IBM MQ, used by the tests and the example only (stubs/ is not part of the packaged
 * library): written from the library's calls, it works on the in-memory queue managers of
 * StandInQueueManager.
 */
package com.ibm.mq;

public class MQException extends Exception {

    public int completionCode;
    public int reasonCode;

    public MQException(int completionCode, int reasonCode, Object source) {
        super("MQ call failed: completion code " + completionCode + ", reason " + reasonCode);
        this.completionCode = completionCode;
        this.reasonCode = reasonCode;
    }

    public int getReason() {
        return reasonCode;
    }
}
