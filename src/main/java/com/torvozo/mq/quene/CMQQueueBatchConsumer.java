/*
 * Consumes a queue in batches on an endless loop. receiveMq resolves the queue once by the
 * inherited queue name. It then keeps calling batchReceiveMessage with numOfMsg and the long-poll
 * wait, and hands each list to the private consume. That method runs the subclass's
 * consume(String) on each body and deletes the successful receipt handles in one batch call. Any
 * error sleeps pollingIntervalSeconds before the next poll.
 */
package com.torvozo.mq.quene;

import com.qcloud.cmq.Message;
import com.qcloud.cmq.Queue;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量消费者抽象类
 * 实现消息的批量拉取和消费
 *
 */
public abstract class CMQQueueBatchConsumer extends CMQAbstractQueneConsumer {
	/**
	 * 每批拉取的消息条数
	 */
	int numOfMsg;

	public int getNumOfMsg() {
		return numOfMsg;
	}

	public void setNumOfMsg(int numOfMsg) {
		this.numOfMsg = numOfMsg;
	}

	public CMQQueueBatchConsumer(String endpoint, String secretId, String secretKey) {
		super(endpoint, secretId, secretKey);
	}

	public CMQQueueBatchConsumer(String secretId, String secretKey, String endpoint, String path, String method) {
		super(secretId, secretKey, endpoint, path, method);
	}

	/**
	 * 单条消息的处理方法
	 * 
	 * @param msgBody
	 * @return 处理成功返回true，消息随后被删除
	 */
	@Override
	public abstract boolean consume(String msgBody);

	/**
	 * Handles of messages whose consume returned false are not collected, so this call leaves
	 * those messages undeleted.
	 */
	private void consume(List<Message> messages, Queue queue) {
		ArrayList<String> vtReceiptHandle = new ArrayList<String>();
		for (int i = 0; i < messages.size(); i++) {
			Message message = messages.get(i);
			if (this.consume(message.msgBody)) {// 消费消息
				vtReceiptHandle.add(message.receiptHandle);
			}
		}

		try {// 批量删除已成功消费的消息
			// Runs even when no message succeeded, passing an empty list.
			queue.batchDeleteMessage(vtReceiptHandle);
		} catch (Exception e) {// 删除异常仅打印，不中断拉取
			e.printStackTrace();
		}
	}

	/**
	 * 无限批量拉取消息并消费，出错后等待轮询间隔再重试
	 */
	@Override
	public void receiveMq() {
		// Outside the try, so a lookup failure leaves receiveMq instead of being retried.
		Queue queue = getQueue(this.getQueueName());

		while (true) {
			try {
				// numOfMsg is 0 unless setNumOfMsg was called before the loop starts.
				List<Message> messages = queue.batchReceiveMessage(getNumOfMsg(), this.getPollingWaitSeconds());
				consume(messages, queue);
			} catch (Throwable e) {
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
	 * 用于线程分配的交互内部类
	 * 
	 *
	 */
	final class BatchConsumerThread implements Runnable {
		Queue queue;
		List<Message> messages;

		public BatchConsumerThread(List<Message> messages, Queue queue) {
			this.messages = messages;
			this.queue = queue;
		}

		@Override
		public void run() {
			consume(messages, queue);
		}
	}

}
