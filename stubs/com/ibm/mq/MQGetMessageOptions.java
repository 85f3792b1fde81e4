// Stand-in for IBM MQ (see stubs/ in the README): the options of MQQueue.get.
package com.ibm.mq;

public class MQGetMessageOptions {
	public int options;
	public int matchOptions;
	/** Milliseconds that a get with MQGMO_WAIT waits for a message. */
	public int waitInterval;
}
