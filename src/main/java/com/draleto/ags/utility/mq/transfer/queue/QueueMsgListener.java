package com.draleto.ags.utility.mq.transfer.queue;

import com.google.common.base.Optional;

/**
 * Callback for queue messages; the queue's async receiver only calls it with a present message.
 */
public interface QueueMsgListener {
	
	/**
	 * 队列消息回调接口
	 * 
	 * @param qname 队列名
	 * @param msg 消息
	 */
	public void onQueueMessage(String qname, Optional<byte[]> msg);
}
