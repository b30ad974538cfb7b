package com.draleto.ags.utility.mq.transfer.topic;

import com.google.common.base.Optional;

/**
 * Callback for topic messages; the async subscriber only calls it with a present message.
 */
public interface TopicMsgListener {
	
	/**
	 * 主题消息回调接口
	 * 
	 * @param topic 主题名
	 * @param msg 消息
	 */
	public void onTopicMessage(String topic, Optional<byte[]> msg);
}
