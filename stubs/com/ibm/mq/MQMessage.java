/*
 * Stand-in for IBM MQ, used by the tests and the example only (stubs/ is not part of the packaged
 * library): written from the library's calls, it works on the in-memory queue managers of
 * StandInQueueManager.
 */
package com.ibm.mq;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/**
 * A message body: write appends, readFully reads on from where the last read ended.
 */
public class MQMessage {

    public int characterSet;
    public int expiry;
    byte[] data = new byte[0];
    int position;

    public MQMessage() {
    }

    /**
     * Appends at the end, with its own read position; the library's class writes at the cursor
     * that reads also move.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        byte[] grown = Arrays.copyOf(data, data.length + len);
        System.arraycopy(b, off, grown, data.length, len);
        data = grown;
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        if (position + len > data.length) {
            throw new EOFException();
        }
        System.arraycopy(data, position, b, off, len);
        position += len;
    }

    public int getTotalMessageLength() {
        return data.length;
    }

    public int getMessageLength() throws IOException {
        return data.length;
    }
}
