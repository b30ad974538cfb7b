/*
 * Lifecycle states of a WMQTopic; open() sets OPEN, close() sets CLOSED.
 */
package com.draleto.ags.utility.mq.transfer.topic;

public enum TopicState {
    OPEN,
    CLOSED,
    OPENING
}
