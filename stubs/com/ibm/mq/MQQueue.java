// Stand-in for IBM MQ (see stubs/ in the README): a queue opened on an MQQueueManager.
package com.ibm.mq;

public class MQQueue {
	private final MQQueueManager queueManager;
	private final String name;

	MQQueue(MQQueueManager queueManager, String name) {
		this.queueManager = queueManager;
		this.name = name;
	}

	/** With MQPMO_NEW_MSG_ID the queue manager gives the message a new id, which message then holds. */
	public void put(MQMessage message, MQPutMessageOptions options) throws MQException {
		boolean newId = (options.options & MQC.MQPMO_NEW_MSG_ID) != 0;
		message.messageId = (byte[]) queueManager.call("PUT", name, message, newId);
	}

	/** Fails with reason 2033 (MQRC_NO_MSG_AVAILABLE) when no message comes in time. */
	public void get(MQMessage message, MQGetMessageOptions options) throws MQException {
		byte[] correlationId = (options.matchOptions & MQC.MQMO_MATCH_CORREL_ID) != 0 ? message.correlationId : null;
		int wait = (options.options & MQC.MQGMO_WAIT) != 0 ? options.waitInterval : 0;
		Object answer = queueManager.call("GET", name, correlationId, wait);
		if (answer instanceof Integer)
			throw new MQException(2, (Integer) answer);
		message.copyFrom((MQMessage) answer);
	}

	public void close() {
	}
}
