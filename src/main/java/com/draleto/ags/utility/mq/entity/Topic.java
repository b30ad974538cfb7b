/*
 * Carries a topic definition to and from MQManagerImpl: the tests set name, priority and
 * persistence, pass it to createTopic or updateTopic, and compare those fields on what findTopic
 * returns, which they call with type 0.
 */
package com.draleto.ags.utility.mq.entity;

/**
 * A topic definition as MQManager creates, changes and finds it.
 */
public class Topic {

    private String name;

    private int type;

    private int priority;

    private boolean persistent;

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
}
