/*
 * Publishes to one named topic. Topic name, routing key and tag list are set through setters.
 * initClient only checks that topic and tags are non-empty, and the send methods do not call it.
 * Each send looks up the Topic by name on every call. sendMessage and batchSendMessage publish
 * with the routing key alone, while publishMessage and batchPublishMessage add the tag list.
 */
package com.torvozo.mq.topic;

import com.qcloud.cmq.Account;
import com.qcloud.cmq.CMQClientException;
import com.qcloud.cmq.Topic;

import java.util.List;
import java.util.Vector;

/**
 * 消息发布者
 * 
 * 
 */
public class CMQTopicProducer extends Account {

	/**
	 * 主题名
	 */
	String topic;

	/**
	 * routingKey
	 */
	String routingKey;

	/**
	 * tagList
	 */
	List<String> tagList;

	public CMQTopicProducer(String endpoint, String secretId, String secretKey) {
		super(endpoint, secretId, secretKey);
	}

	public CMQTopicProducer(String secretId, String secretKey, String endpoint, String path, String method) {
		super(secretId, secretKey, endpoint, path, method);
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public List<String> getTagList() {
		return tagList;
	}

	public void setTagList(List<String> tagList) {
		this.tagList = tagList;
	}

	public String getRoutingKey() {
		return routingKey;
	}

	public void setRoutingKey(String routingKey) {
		this.routingKey = routingKey;
	}

	public void initClient() {
		if (this.getTopic() == null || this.getTopic().length() == 0) {
			throw new CMQClientException("CMQTopicProducer init topic error.");
		}
		// Tags are required here even though sendMessage and batchSendMessage never use them.
		if (this.getTagList() == null || this.getTagList().size() == 0) {
			throw new CMQClientException("CMQTopicProducer init tagList error.");
		}
	}

	/**
	 * 发送消息
	 * 
	 * @param message
	 * @return
	 */
	public String sendMessage(String message) throws Exception {
		// The inner getTopic() is this class's name getter; the outer getTopic(String) is the
		// inherited lookup that returns a Topic.
		Topic topic = getTopic(getTopic());
		return topic.publishMessage(message, getRoutingKey());
	}

	/**
	 * 发送消息
	 * 
	 * @param message
	 * @return
	 */
	public String publishMessage(String message) throws Exception {
		Topic topic = getTopic(getTopic());
		return topic.publishMessage(message, getTagList(), getRoutingKey());
	}

	/**
	 * 批量发送消息
	 * 
	 * @param vtMsgBody
	 * @return
	 */
	public List<String> batchSendMessage(List<String> vtMsgBody) throws Exception {
		Topic topic = getTopic(getTopic());
		return topic.batchPublishMessage(vtMsgBody, getRoutingKey());
	}

	/**
	 * 批量发送消息
	 * 
	 * @param vtMsgBody
	 * @return
	 */
	public Vector<String> batchPublishMessage(List<String> vtMsgBody) throws Exception {
		Topic topic = getTopic(getTopic());
		// Same call shape as batchSendMessage plus the tag list; the result type is Vector, not
		// List.
		return topic.batchPublishMessage(vtMsgBody, getTagList(), getRoutingKey());
	}

}
