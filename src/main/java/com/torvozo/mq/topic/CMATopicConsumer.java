package com.torvozo.mq.topic;

import com.qcloud.cmq.Topic;

import java.util.ArrayList;

public abstract class CMATopicConsumer extends CMQAbstractTopicConsumer{
	
	public CMATopicConsumer(String endpoint, String secretId, String secretKey) {
		super(endpoint, secretId, secretKey);
	}

	public CMATopicConsumer(String secretId, String secretKey, String endpoint, String path, String method) {
		super(secretId, secretKey, endpoint, path, method);
	}

	/**
	 * 消息处理方法，用于实现该事件处理过程
	 * 
	 * @param msgBody
	 * @return
	 */
	@Override
	public abstract boolean consume(String msgBody);

	/**
	 * 列出主题下的订阅，并逐个交给consume处理
	 */
	@Override
	public void receiveMq() {
		getSubscription(topicName, subscriptionName);
		try {
			ArrayList<String> vSubscription = new ArrayList<String>();
			Topic topic = getTopic(getTopicName());
			// This runs once, with no loop. Every entry collected into vSubscription is passed to
			// consume, and any exception ends the call after printing.
			topic.ListSubscription(-1, -1, "", vSubscription);
			for (String v : vSubscription) {
				consume(v);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
