/*
 * Callback interface that receives one payload, which may be absent, plus its queue manager and
 * two queue names.
 */
package com.draleto.ags.utility.mq.transfer.listener;

import com.google.common.base.Optional;

public interface TransferMsgListener {
	
	public void onMessage(String queueManager,  String sourceQueue , String targetQueue,
			Optional<byte[]> message);
	
}
