/*
 * Holds subscription settings for a topic consumer built on Account. Set the topic name,
 * subscription name, endpoint and protocol first, then call initClient. It rejects an empty topic
 * name, asks the service to create the subscription, and starts a ReceivedThread that runs the
 * subclass's receiveMq on its own thread.
 */
package com.torvozo.mq.topic;

import com.qcloud.cmq.Account;
import com.qcloud.cmq.CMQClientException;
import com.qcloud.cmq.QueueMeta;

/**
 * 主题订阅者抽象类
 * 创建订阅并启动消息拉取线程
 *
 */
public abstract class CMQAbstractTopicConsumer extends Account{
	
	/**
	 * 长轮询等待时间与出错后的轮询间隔（秒）
	 */
	int pollingWaitSeconds = 10;
	/**
	 * Seconds slept after an error in the receive loop before polling again.
	 */
	int pollingIntervalSeconds = 10;
	/**
	 * 队列属性
	 */
	QueueMeta queueMeta;
	String topicName;
	/**
	 * Separate from the endpoint passed to the constructors, which goes to Account; only
	 * setEndpoint fills this field.
	 */
	String endpoint;
	/**
	 * CMATopicConsumer only polls while this equals queue.
	 */
	String protocal;
	String subscriptionName;// 订阅者名称

	public int getPollingWaitSeconds() {
		return pollingWaitSeconds;
	}

	public void setPollingWaitSeconds(int pollingWaitSeconds) {
		this.pollingWaitSeconds = pollingWaitSeconds;
	}

	public QueueMeta getQueueMeta() {
		return queueMeta;
	}

	public void setQueueMeta(QueueMeta queueMeta) {
		this.queueMeta = queueMeta;
	}

	public String getSubscriptionName() {
		return subscriptionName;
	}

	public void setSubscriptionName(String subscriptionName) {
		this.subscriptionName = subscriptionName;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getProtocal() {
		return protocal;
	}

	public void setProtocal(String protocal) {
		this.protocal = protocal;
	}

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public int getPollingIntervalSeconds() {
		return pollingIntervalSeconds;
	}

	public void setPollingIntervalSeconds(int pollingIntervalSeconds) {
		this.pollingIntervalSeconds = pollingIntervalSeconds;
	}

	public CMQAbstractTopicConsumer(String endpoint, String secretId, String secretKey) {
		super(endpoint, secretId, secretKey);
	}

	public CMQAbstractTopicConsumer(String secretId, String secretKey, String endpoint, String path, String method) {
		super(secretId, secretKey, endpoint, path, method);
	}

	/**
	 * 消息处理核心，也是实现类需要实现的方法。
	 * 
	 * @param msgBody
	 * @return 处理成功返回true
	 */
	public abstract boolean consume(String msgBody);

	/**
	 * 创建订阅并启动消息拉取线程，主题名为空时抛出异常
	 */
	public void initClient() {
		if (this.getTopicName() == null || this.getTopicName().length() == 0) {
			// A null or empty topic name stops initialization before any subscription or thread is
			// created.
			throw new CMQClientException("CMQQueueConsumer queue init error.");
		}
		try {
			this.createSubscribe(this.getTopicName(), this.getSubscriptionName(),
					this.getEndpoint(), this.getProtocal());
		} catch (Exception e) {
			// A failed subscription call is only printed, so the receiving thread still starts.
			e.printStackTrace();
		}
		// Each call starts another thread, so calling initClient twice runs two receive loops.
		new ReceivedThread(this).start();
	}

	/**
	 * 消息的处理过程
	 */
	abstract void receiveMq();

	/**
	 * 消息拉取启动线程
	 *
	 * 
	 */
	final class ReceivedThread extends Thread {
		CMQAbstractTopicConsumer consumer;

		public ReceivedThread(CMQAbstractTopicConsumer consumer) {
			this.consumer = consumer;
		}

		@Override
		public void run() {
			// Anything thrown out of receiveMq ends this thread.
			consumer.receiveMq();
		}

	}

}
