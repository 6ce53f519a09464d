/*
 * Consumes a queue one message at a time on an endless loop. receiveMq resolves the queue,
 * long-polls for a single message, prints it, and passes it to consume(Message, Queue). That
 * method deletes the message only when the subclass's consume(String) returns true. ConsumerThread
 * runs that same step as a Runnable.
 */
package com.torvozo.mq.quene;

import com.qcloud.cmq.CMQClientException;
import com.qcloud.cmq.json.JSONObject;
import com.qcloud.cmq.Message;
import com.qcloud.cmq.Queue;

/**
 * 
 * 单条消息消费者抽象类
 * 
 */
public abstract class CMQQueueConsumer extends CMQAbstractQueneConsumer {

	public CMQQueueConsumer(String endpoint, String secretId, String secretKey) {
		super(endpoint, secretId, secretKey);
	}

	public CMQQueueConsumer(String secretId, String secretKey, String endpoint, String path,
			String method) {
		super(secretId, secretKey, endpoint, path, method);
	}

	/**
	 * 单条消息的处理方法，用于实现该事件处理过程
	 * 
	 * @param msgBody
	 * @return 处理成功返回true，消息随后被删除
	 */
	@Override
	public abstract boolean consume(String msgBody);

	/**
	 * 消息的处理过程
	 */
	@Override
	public void receiveMq() {
		Queue queue = null;
		try {
			// A lookup failure is wrapped in CMQClientException and ends receiveMq before the loop
			// starts.
			queue = getQueue(this.getQueueName());
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new CMQClientException("CMQQueueConsumer queue init error.", e1);
		}

		while (true) {
			try {
				Message msg = queue.receiveMessage(this.getPollingWaitSeconds());
				// Each received message is printed to standard output as JSON before it is
				// handled.
				System.out.println(new JSONObject(msg).toString());
				consume(msg,queue);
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

	/**
	 * 具体消息消费以及删除
	 * 
	 * @param message
	 * @param queue
	 */
	public void consume(Message message, Queue queue) {
		if (consume(message.msgBody)) {
			try {
				queue.deleteMessage(message.receiptHandle);
			} catch (Exception e) {
				// A failed delete is only printed; this call does not retry it.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 用于辅助线程处理的内部类
	 * 
	 * 
	 */
	final class ConsumerThread implements Runnable {

		Message message;
		Queue queue;

		public ConsumerThread(Message message, Queue queue) {
			this.message = message;
			this.queue = queue;
		}

		@Override
		public void run() {
			consume(message, queue);
		}
	}

}
