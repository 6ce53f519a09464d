/*
 * A stand-in for Tencent's CMQ HTTP service, for local runs and tests: not the real service.
 * It keeps queues, topics and subscriptions in memory and answers the actions this project's calls reach.
 * It checks no signature: sign-in is not rebuilt. Queues and topics come into being on first use.
 *
 * Start: java stubs/CmqServer.java PORT [VISIBILITY_TIMEOUT_SECONDS, 30 when not given]
 * and give the SDK the endpoint http://127.0.0.1:PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class CmqServer {

	static class Msg {
		String id, handle, body;
		long enqueueTime, firstDequeueTime, visibleAt;
		int dequeueCount;
	}

	static class Fail extends Exception {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static final Map<String, List<Msg>> queues = new HashMap<>();
	/** topic name, then subscription name, then {endpoint, protocol} */
	static final Map<String, Map<String, String[]>> topics = new HashMap<>();
	static long visibilityMillis;
	static long lastId;

	public static void main(String[] args) throws Exception {
		visibilityMillis = 1000L * (args.length > 1 ? Integer.parseInt(args[1]) : 30);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			Map<String, String> p = new HashMap<>();
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : form.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					p.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
			String id = "\"requestId\":\"req-" + next() + "\"";
			String answer;
			try {
				answer = "{\"code\":0,\"message\":\"\"," + id + handle(p) + "}";
			} catch (Fail f) {
				answer = "{\"code\":" + f.code + ",\"message\":" + quote(f.getMessage()) + "," + id + "}";
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("CMQ stand-in listening on http://127.0.0.1:" + args[0]);
	}

	/** The fields the action answers with, each after a comma. */
	static String handle(Map<String, String> p) throws Fail {
		String action = String.valueOf(p.get("Action"));
		String topic = p.get("topicName");
		switch (action) {
		case "Subscribe":
			return subscribe(topic, p.get("subscriptionName"), p.get("endpoint"), p.get("protocol"));
		case "ListSubscriptionByTopic":
			// Offset and limit are ignored and every subscription is listed, unlike CMQ, which
			// pages this list.
			return listSubscriptions(topic);
		case "PublishMessage":
			// msgTag is ignored and subscriptions here hold no filter tag, so every queue
			// subscription gets every message, unlike CMQ, which filters by tag.
			return ",\"msgId\":" + quote(publish(topic, p.get("msgBody")));
		case "BatchPublishMessage":
			List<String> ids = new ArrayList<>();
			for (String body : numbered(p, "msgBody")) {
				ids.add(",\"msgId\":" + quote(publish(topic, body)));
			}
			return ",\"msgList\":" + objects(ids);
		case "ReceiveMessage":
			return receive(p.get("queueName"), 1, p.get("pollingWaitSeconds")).get(0);
		case "BatchReceiveMessage":
			int numOfMsg = Integer.parseInt(p.get("numOfMsg"));
			if (numOfMsg < 1 || numOfMsg > 16) {
				throw new Fail(4000, "numOfMsg must lie from 1 to 16");
			}
			return ",\"msgInfoList\":" + objects(receive(p.get("queueName"), numOfMsg, p.get("pollingWaitSeconds")));
		case "DeleteMessage":
			delete(p.get("queueName"), Collections.singletonList(p.get("receiptHandle")));
			return "";
		case "BatchDeleteMessage":
			delete(p.get("queueName"), numbered(p, "receiptHandle"));
			return "";
		default:
			throw new Fail(4000, "unknown Action " + action);
		}
	}

	static synchronized String subscribe(String topic, String name, String endpoint, String protocol) throws Fail {
		Map<String, String[]> subscriptions = topics.computeIfAbsent(topic, t -> new LinkedHashMap<>());
		if (subscriptions.containsKey(name)) {
			throw new Fail(4000, "subscription " + name + " already exists on topic " + topic);
		}
		subscriptions.put(name, new String[] { endpoint, protocol });
		return "";
	}

	static synchronized String listSubscriptions(String topic) {
		List<String> names = new ArrayList<>();
		for (String name : topics.getOrDefault(topic, Collections.emptyMap()).keySet()) {
			names.add(",\"subscriptionName\":" + quote(name));
		}
		return ",\"totalCount\":" + names.size() + ",\"subscriptionList\":" + objects(names);
	}

	/** Puts the body into every queue that a subscription of the topic with protocol queue names. */
	static synchronized String publish(String topic, String body) {
		String id = "msg-" + next();
		for (String[] subscription : topics.getOrDefault(topic, Collections.emptyMap()).values()) {
			if ("queue".equals(subscription[1])) {
				Msg msg = new Msg();
				msg.id = id;
				msg.body = body;
				msg.enqueueTime = System.currentTimeMillis() / 1000;
				queues.computeIfAbsent(subscription[0], q -> new ArrayList<>()).add(msg);
			}
		}
		CmqServer.class.notifyAll();
		return id;
	}

	/** Hands out up to max visible messages, waiting up to pollingWaitSeconds for the first. */
	static synchronized List<String> receive(String queue, int max, String pollingWaitSeconds) throws Fail {
		long deadline = System.currentTimeMillis() + 1000L * Integer.parseInt(pollingWaitSeconds);
		List<String> found = new ArrayList<>();
		while (true) {
			long now = System.currentTimeMillis();
			for (Msg msg : queues.getOrDefault(queue, Collections.emptyList())) {
				if (found.size() < max && msg.visibleAt <= now) {
					msg.handle = "handle-" + next();
					msg.visibleAt = now + visibilityMillis;
					msg.firstDequeueTime = msg.dequeueCount++ == 0 ? now / 1000 : msg.firstDequeueTime;
					found.add(",\"msgId\":" + quote(msg.id) + ",\"receiptHandle\":" + quote(msg.handle)
							+ ",\"msgBody\":" + quote(msg.body) + ",\"enqueueTime\":" + msg.enqueueTime
							+ ",\"nextVisibleTime\":" + msg.visibleAt / 1000 + ",\"firstDequeueTime\":"
							+ msg.firstDequeueTime + ",\"dequeueCount\":" + msg.dequeueCount);
				}
			}
			if (!found.isEmpty()) {
				return found;
			}
			if (now >= deadline) {
				throw new Fail(7000, "no message");
			}
			try {
				CmqServer.class.wait(Math.min(100, deadline - now));
			} catch (InterruptedException e) {
				throw new Fail(5000, "interrupted");
			}
		}
	}

	static synchronized void delete(String queue, List<String> handles) throws Fail {
		for (String handle : handles) {
			if (handle == null || !queues.getOrDefault(queue, new ArrayList<>()).removeIf(m -> handle.equals(m.handle))) {
				throw new Fail(4000, "unknown receiptHandle " + handle);
			}
		}
	}

	/** The values of name.1, name.2, … in order. */
	static List<String> numbered(Map<String, String> p, String name) {
		List<String> values = new ArrayList<>();
		for (int i = 1; p.containsKey(name + "." + i); i++) {
			values.add(p.get(name + "." + i));
		}
		return values;
	}

	/** A JSON array of objects, each given as its fields after a comma. */
	static String objects(List<String> fieldsEach) {
		return fieldsEach.stream().map(f -> "{" + f.substring(1) + "}").collect(Collectors.joining(",", "[", "]"));
	}

	static synchronized long next() {
		return ++lastId;
	}

	static String quote(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : String.valueOf(s).toCharArray()) {
			out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return out.append('"').toString();
	}
}
