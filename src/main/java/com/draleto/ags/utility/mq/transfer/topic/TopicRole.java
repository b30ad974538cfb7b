/*
 * Whether a WMQTopic publishes messages or subscribes to them.
 */
package com.draleto.ags.utility.mq.transfer.topic;

public enum TopicRole {
    PUBLICATION,
    SUBSCRIPTION
}
