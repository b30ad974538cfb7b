/*
 * Roles a WMQQueue can take; open() picks its options by role.
 */
package com.draleto.ags.utility.mq.transfer.queue;

public enum QueueRole {

	PRODUCER,
	CONSUMER,
	OBSERVER,
}
