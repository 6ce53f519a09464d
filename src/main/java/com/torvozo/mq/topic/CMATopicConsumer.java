/*
 * Topic subscriber whose messages arrive in a queue named by its endpoint. receiveMq looks up the
 * subscription and opens that queue. While the protocol is queue, it receives one message at a
 * time and deletes it when consume returns true.
 */
package com.torvozo.mq.topic;

import com.qcloud.cmq.Message;
import com.qcloud.cmq.Queue;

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
	 * 订阅协议为queue时，主题消息投递到名为endpoint的队列：循环拉取，逐条交给consume处理，处理成功后删除
	 */
	@Override
	public void receiveMq() {
		getSubscription(topicName, subscriptionName);
		// The endpoint field doubles as the queue name; if the protocol is not queue, the loop
		// below never runs and receiveMq returns at once.
		Queue queue = getQueue(getEndpoint());
		// Any exception is printed and then waits pollingIntervalSeconds.
		while ("queue".equals(getProtocal())) {
			try {
				Message msg = queue.receiveMessage(getPollingWaitSeconds());
				if (consume(msg.msgBody)) {
					queue.deleteMessage(msg.receiptHandle);
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Thread.sleep(getPollingIntervalSeconds() * 1000L);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

}
