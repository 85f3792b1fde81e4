// Stand-in for IBM MQ (see stubs/ in the README): the options of MQQueue.put.
package com.ibm.mq;

public class MQPutMessageOptions {
	public int options;
}
