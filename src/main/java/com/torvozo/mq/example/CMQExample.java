/*
 * Demonstrates topic publishing with three kinds of consumers: the producer subscribes two queues,
 * the topic consumer is set up for a third, and single and batch queue consumers poll the first
 * two. Each callback prints the body and counts down one shared latch, which main awaits before
 * exiting.
 */
package com.torvozo.mq.example;

import com.torvozo.mq.quene.CMQQueueBatchConsumer;
import com.torvozo.mq.quene.CMQQueueConsumer;
import com.torvozo.mq.topic.CMATopicConsumer;
import com.torvozo.mq.topic.CMQTopicProducer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 示例：三个队列订阅同一主题，发布者逐条与批量发布，主题、单条与批量消费者各自消费
 * 参数：endpoint 消息体...
 *
 */
public class CMQExample {

	public static void main(String[] args) throws Exception {
		String endpoint = args[0];
		List<String> bodies = Arrays.asList(args).subList(1, args.length);
		String suffix = "-" + System.currentTimeMillis();
		String topicName = "example-topic" + suffix;
		String[] queueNames = { "example-queue-1" + suffix, "example-queue-2" + suffix, "example-queue-3" + suffix };
		// 每条消息逐条与批量各发一次，三个队列都会收到
		CountDownLatch consumed = new CountDownLatch(6 * bodies.size());

		CMQTopicProducer producer = new CMQTopicProducer(endpoint, "secretId", "secretKey");
		producer.setTopic(topicName);
		producer.setTagList(Arrays.asList("example"));
		// initClient rejects an unset topic or tag list, so both are set first; subscriptions come
		// before any publish so the queues receive every message.
		producer.initClient();
		producer.createSubscribe(topicName, "subscription-" + queueNames[0], queueNames[0], "queue");
		producer.createSubscribe(topicName, "subscription-" + queueNames[1], queueNames[1], "queue");

		CMATopicConsumer subscriber = new CMATopicConsumer(endpoint, "secretId", "secretKey") {
			@Override
			public boolean consume(String msgBody) {
				System.out.println("topic consumer: " + msgBody);
				consumed.countDown();
				// Returning true reports the message as handled, so the consumer may delete it.
				return true;
			}
		};
		subscriber.setTopicName(topicName);
		subscriber.setSubscriptionName("subscription-" + queueNames[2]);
		subscriber.setEndpoint(queueNames[2]);
		subscriber.setProtocal("queue");
		subscriber.initClient();

		CMQQueueConsumer consumer = new CMQQueueConsumer(endpoint, "secretId", "secretKey") {
			@Override
			public boolean consume(String msgBody) {
				System.out.println("queue consumer: " + msgBody);
				consumed.countDown();
				return true;
			}
		};
		consumer.setQueueName(queueNames[0]);
		consumer.initClient();

		CMQQueueBatchConsumer batchConsumer = new CMQQueueBatchConsumer(endpoint, "secretId", "secretKey") {
			@Override
			public boolean consume(String msgBody) {
				System.out.println("batch consumer: " + msgBody);
				consumed.countDown();
				return true;
			}
		};
		batchConsumer.setQueueName(queueNames[1]);
		// Up to 16 messages per batch receive.
		batchConsumer.setNumOfMsg(16);
		batchConsumer.initClient();

		for (String body : bodies) {
			System.out.println("published: " + producer.sendMessage(body));
		}
		System.out.println("batch published: " + producer.batchSendMessage(bodies));

		// The await result is ignored, and System.exit ends the program even while the threads
		// started by initClient are still running.
		consumed.await(10, TimeUnit.SECONDS);
		System.exit(0);
	}
}
