/*
 * Lifecycle states of a WMQQueue; open() sets OPEN, close() sets CLOSED.
 */
package com.draleto.ags.utility.mq.transfer.queue;

public enum QueueState {

	OPEN,
	CLOSED,
	OPENING
}
