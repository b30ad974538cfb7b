/*
 * Callback that is told the state of a named item on a queue manager.
 */
package com.draleto.ags.utility.mq.transfer.listener;

public interface TransferStateListener {

	public void onStatus(String queueManager,  String name, TransferState state);

}
