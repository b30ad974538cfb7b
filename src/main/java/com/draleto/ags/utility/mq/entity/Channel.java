/*
 * Carries a channel's name, type and user to and from MQManagerImpl: createChannel and
 * updateChannel take it, findChannel returns filled ones, and the tests check that the user
 * survives the round trip.
 */
package com.draleto.ags.utility.mq.entity;

/**
 * A channel definition as MQManager creates, changes and finds it.
 */
public class Channel {

    private String name;

    private int type;

    private String user;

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

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
