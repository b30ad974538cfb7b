package com.draleto.ags.utility.mq.configuration;

import java.util.Hashtable;

/**
 * Where a queue manager is reached: host, port and channel, and the queue manager's name.
 */
public class MQConfiguration {

    private String host;

    private int port;

    private String channel;

    private String queueManager;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getQueueManager() {
        return queueManager;
    }

    public void setQueueManager(String queueManager) {
        this.queueManager = queueManager;
    }

    /**
     * The connection properties that new MQQueueManager(name, params) takes.
     */
    public Hashtable<String, Object> getParams() {
        // A new table on each call. Hashtable refuses null values, so an unset host or channel
        // makes put throw NullPointerException; an unset port goes in as 0.
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("hostname", host);
        params.put("port", port);
        params.put("channel", channel);
        return params;
    }
}
