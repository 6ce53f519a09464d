/*
 * Starts the CmqServer stub as a separate Java process, waits until it accepts connections, and
 * runs every test against it. Each test uses its own topic and queue names because the stub keeps
 * its state for the whole run. The consumer tests depend on redelivery: a message whose consume
 * returns false stays in the queue and is handed out again once its 1 s invisibility ends, so
 * counting repeats shows what was deleted.
 */
package com.torvozo.mq;

import com.qcloud.cmq.CMQClientException;
import com.qcloud.cmq.json.JSONString;
import com.qcloud.cmq.json.JSONStringer;
import com.qcloud.cmq.Message;
import com.torvozo.mq.quene.CMQAbstractQueneConsumer;
import com.torvozo.mq.quene.CMQQueueBatchConsumer;
import com.torvozo.mq.quene.CMQQueueConsumer;
import com.torvozo.mq.topic.CMATopicConsumer;
import com.torvozo.mq.topic.CMQTopicProducer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.*;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

/**
 * Each job through the project's classes and the CMQ SDK, against stubs/CmqServer.java with a
 * visibility timeout of 1 s.
 */
public class CMQJobsTest {

	static Process stub;
	static String endpoint;

	@BeforeClass
	public static void startStub() throws Exception {
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed again so the stub can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Runs the stub as a single-file source program with this JVM's java launcher; the path is
		// relative, so tests must run from the project root.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CmqServer.java",
				String.valueOf(port), "1").inheritIO().start();
		endpoint = "http://127.0.0.1:" + port;
		await(() -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Makes at most 100 checks 100 ms apart, about 10 s in all; on timeout it simply returns,
		// and the following assertions report the failure.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	/** A producer on the topic, with the queue subscribed to it. */
	static CMQTopicProducer producer(String topic, String queue) throws Exception {
		CMQTopicProducer producer = new CMQTopicProducer(endpoint, "id", "key");
		producer.setTopic(topic);
		producer.setTagList(Arrays.asList("tag"));
		// No initClient is called here; the subscription with protocol queue is what makes the
		// stub copy each later publish into the queue.
		producer.createSubscribe(topic, "to-" + queue, queue, "queue");
		return producer;
	}

	static List<Message> receiveAll(CMQTopicProducer producer, String queue) throws Exception {
		return producer.getQueue(queue).batchReceiveMessage(16, 1);
	}

	/** Starts the consumer on the queue, polling for 1 s and pausing 1 s after an error. */
	static void start(CMQAbstractQueneConsumer consumer, String queue) {
		consumer.setQueueName(queue);
		consumer.setPollingWaitSeconds(1);
		consumer.setPollingIntervalSeconds(1);
		consumer.initClient();
	}

	@Test
	public void producerInitClientNeedsTopicAndTags() {
		CMQTopicProducer producer = new CMQTopicProducer(endpoint, "id", "key");
		for (String topic : new String[] { null, "" }) {
			producer.setTopic(topic);
			producer.setTagList(Arrays.asList("tag"));
			assertThrows(CMQClientException.class, producer::initClient);
		}
		producer.setTopic("topic");
		// Arrays.asList(null, empty list) gives two cases: a null tag list and an empty one.
		for (List<String> tags : Arrays.asList(null, Collections.<String>emptyList())) {
			producer.setTagList(tags);
			assertThrows(CMQClientException.class, producer::initClient);
		}
		producer.setTagList(Arrays.asList("tag"));
		producer.initClient();
	}

	@Test
	public void publishedMessageReachesSubscribedQueue() throws Exception {
		CMQTopicProducer producer = producer("one-topic", "one-queue");
		String sent = producer.sendMessage("sent");
		String published = producer.publishMessage("published");

		List<Message> received = receiveAll(producer, "one-queue");
		// The stub appends to each queue in publish order, so the ids returned by sendMessage and
		// publishMessage must come back in that same order.
		assertEquals(Arrays.asList(sent, published), Arrays.asList(received.get(0).msgId, received.get(1).msgId));
		assertEquals(Arrays.asList("sent", "published"), Arrays.asList(received.get(0).msgBody, received.get(1).msgBody));
	}

	@Test
	public void batchReturnsOneIdPerMessageInOrder() throws Exception {
		CMQTopicProducer producer = producer("batch-topic", "batch-queue");
		List<String> ids = new ArrayList<>(producer.batchSendMessage(Arrays.asList("a", "b")));
		ids.addAll(producer.batchPublishMessage(Arrays.asList("c", "d")));

		List<String> receivedIds = new ArrayList<>();
		for (Message message : receiveAll(producer, "batch-queue")) {
			receivedIds.add(message.msgId);
		}
		// Four distinct ids show that each batched message got its own id, not one per batch.
		assertEquals(4, new HashSet<>(ids).size());
		assertEquals(ids, receivedIds);
	}

	@Test
	public void queueConsumerDeletesOnlyWhatItConsumed() throws Exception {
		List<String> consumed = Collections.synchronizedList(new ArrayList<>());
		CMQQueueConsumer consumer = new CMQQueueConsumer(endpoint, "id", "key") {
			@Override
			public boolean consume(String msgBody) {
				consumed.add(msgBody);
				return msgBody.equals("done");
			}
		};
		assertThrows(CMQClientException.class, consumer::initClient);

		CMQTopicProducer producer = producer("single-topic", "single-queue");
		producer.batchSendMessage(Arrays.asList("done", "again"));
		start(consumer, "single-queue");

		// Not deleted, "done" would be handed out again before "again" is.
		await(() -> Collections.frequency(consumed, "again") >= 2);
		// Timeline: "done" returns true and is removed; "again" returns false, comes back after 1
		// s, and await stops at its second delivery, before a third could arrive about a second
		// later.
		assertEquals(2, Collections.frequency(consumed, "again"));
		assertEquals(1, Collections.frequency(consumed, "done"));
	}

	@Test
	public void batchConsumerTakesNumOfMsgAndDeletesOnlyWhatItConsumed() throws Exception {
		List<String> consumed = Collections.synchronizedList(new ArrayList<>());
		CMQQueueBatchConsumer consumer = new CMQQueueBatchConsumer(endpoint, "id", "key") {
			@Override
			public boolean consume(String msgBody) {
				consumed.add(msgBody);
				try {
					// Only "slow" sleeps, for 1.5 s, which is longer than the 1 s visibility
					// timeout.
					Thread.sleep(msgBody.equals("slow") ? 1500 : 0);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return !msgBody.equals("again");
			}
		};
		CMQTopicProducer producer = producer("many-topic", "many-queue");
		producer.batchSendMessage(Arrays.asList("slow", "again", "done"));
		consumer.setNumOfMsg(2);
		start(consumer, "many-queue");

		// "slow" outlasts the visibility timeout, so the second batch finds "again" before "done".
		await(() -> consumed.size() >= 4);
		// With numOfMsg 2, the first batch is "slow" and "again"; when the second receive runs,
		// "slow" is gone and "again" is visible again ahead of "done" in queue order.
		assertEquals(Arrays.asList("slow", "again", "again", "done"), consumed.subList(0, 4));
	}

	@Test
	public void topicConsumerTakesTheMessagesOfItsQueueAndDeletesOnlyWhatItConsumed() throws Exception {
		List<String> consumed = Collections.synchronizedList(new ArrayList<>());
		CMATopicConsumer consumer = new CMATopicConsumer(endpoint, "id", "key") {
			@Override
			public boolean consume(String msgBody) {
				consumed.add(msgBody);
				return msgBody.equals("done");
			}
		};
		consumer.setTopicName("");
		assertThrows(CMQClientException.class, consumer::initClient);

		consumer.setTopicName("sub-topic");
		consumer.setSubscriptionName("mine");
		consumer.setEndpoint("my-queue");
		consumer.setProtocal("queue");
		consumer.setPollingWaitSeconds(1);
		consumer.setPollingIntervalSeconds(1);
		// The producer below subscribes nothing, so the test counts on this consumer's setup to
		// subscribe my-queue to sub-topic.
		consumer.initClient();
		CMQTopicProducer producer = new CMQTopicProducer(endpoint, "id", "key");
		producer.setTopic("sub-topic");
		producer.batchSendMessage(Arrays.asList("done", "again"));

		// Not deleted, "done" would be handed out again before "again" is.
		await(() -> Collections.frequency(consumed, "again") >= 2);
		assertEquals(2, Collections.frequency(consumed, "again"));
		assertEquals(1, Collections.frequency(consumed, "done"));
	}

	@Test
	public void stringerWritesJSONStringValuesAsTheirOwnText() {
		JSONString raw = () -> "{\"own\":true}";
		String text = new JSONStringer().object().key("n").value(1).key("raw").value(raw).endObject().toString();
		// A JSONString value is written as its own text, unquoted, rather than as a JSON string.
		assertEquals("{\"n\":1,\"raw\":{\"own\":true}}", text);
	}
}
