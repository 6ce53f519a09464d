/*
 * Base for queue consumers: a subclass supplies consume, which handles one message body and
 * reports success, and receiveMq, the message handling run on its own thread. initClient checks
 * the queue name and then starts a ReceivedThread whose run calls receiveMq. The queue name and
 * polling settings must therefore be set before initClient so that the thread sees them.
 */
package com.torvozo.mq.quene;

import com.qcloud.cmq.Account;
import com.qcloud.cmq.CMQClientException;
import com.qcloud.cmq.QueueMeta;

/**
 * 队列消费者抽象类
 * 启动消息拉取线程
 *
 */
public abstract class CMQAbstractQueneConsumer extends Account {

	/**
	 * 长轮询等待时间与出错后的轮询间隔（秒）
	 */
	int pollingWaitSeconds = 10;
	int pollingIntervalSeconds = 10;
	/**
	 * 队列属性
	 */
	QueueMeta queueMeta;
	String queueName;

	public int getPollingWaitSeconds() {
		return pollingWaitSeconds;
	}

	public void setPollingWaitSeconds(int pollingWaitSeconds) {
		this.pollingWaitSeconds = pollingWaitSeconds;
	}

	public int getPollingIntervalSeconds() {
		return pollingIntervalSeconds;
	}

	public void setPollingIntervalSeconds(int pollingIntervalSeconds) {
		this.pollingIntervalSeconds = pollingIntervalSeconds;
	}

	public QueueMeta getQueueMeta() {
		return queueMeta;
	}

	public void setQueueMeta(QueueMeta queueMeta) {
		this.queueMeta = queueMeta;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public CMQAbstractQueneConsumer(String endpoint, String secretId, String secretKey) {
		super(endpoint, secretId, secretKey);
	}

	/**
	 * The arguments come in a different order from the other constructor (credentials first, then
	 * endpoint, path and method), exactly as they are passed to Account.
	 */
	public CMQAbstractQueneConsumer(String secretId, String secretKey, String endpoint, String path, String method) {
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
	 * 启动消息拉取线程，队列名为空时抛出异常
	 */
	public void initClient() {
		if (this.getQueueName() == null || this.getQueueName().length() == 0) {
			throw new CMQClientException("CMQQueueConsumer queue init error.");
		}
		// Each call starts one more thread, so calling initClient twice runs receiveMq twice on
		// the same queue.
		new ReceivedThread().start();
	}

	/**
	 * 消息的处理过程
	 */
	abstract void receiveMq();

	/**
	 * 消息拉取启动线程
	 *
	 */
	final class ReceivedThread extends Thread {

		@Override
		public void run() {
			receiveMq();
		}

	}

}
