/*
 * Carries a queue definition to and from MQManagerImpl; the manager test writes every field
 * through createQueue, expects findQueue to give each back unchanged, and expects updateQueue to
 * replace priority and persistence by name.
 */
package com.draleto.ags.utility.mq.entity;

/**
 * A queue definition as MQManager creates, changes and finds it.
 */
public class Queue {

    private String name;

    private int type;

    private int priority;

    private boolean persistent;

    /**
     * The example prints this as the queue's maximum depth; it is a setting, since findQueue reads
     * back 5000 for a queue that holds no messages.
     */
    private int depth;

    private int msgMaxLength;

    private int retainInterval;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getMsgMaxLength() {
        return msgMaxLength;
    }

    public void setMsgMaxLength(int msgMaxLength) {
        this.msgMaxLength = msgMaxLength;
    }

    public int getRetainInterval() {
        return retainInterval;
    }

    public void setRetainInterval(int retainInterval) {
        this.retainInterval = retainInterval;
    }
}
