// Stand-in for IBM MQ (see stubs/ in the README): where MQQueueManager connects.
package com.ibm.mq;

import java.util.Hashtable;

public class MQEnvironment {
	public static String hostname;
	public static int port;
	public static String channel;
	public static Hashtable properties = new Hashtable();
}
