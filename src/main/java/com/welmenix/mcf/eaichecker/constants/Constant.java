/*
 * Shared string constants: the resource paths of the eai and log4j property files, the key names
 * for queue manager, queues, host, port, channel, timeout, charset, persistence, encoding, expiry
 * and format settings, and a pair of transaction-id tags.
 */
package com.welmenix.mcf.eaichecker.constants;

public class Constant {
		//Prop File stuff
		public static final String EAI_PROP = "rsrc/eai.properties";
		/**
		 * Both paths are relative, with no leading slash.
		 */
		public static final String LOG4J_PROP = "rsrc/log4j.properties";
		public static final String EAI_QUEUEMGR = "queueMgr";
		public static final String EAI_INQUEUE  = "inQueue";
		public static final String EAI_OUTQUEUE = "outQueue";
		public static final String EAI_HOSTIP   = "hostIP";
		public static final String EAI_HOSTPORT = "hostPort";
		public static final String EAI_CHANNEL  = "channel";
		public static final String EAI_TIMEOUT  = "timeout";
		public static final String EAI_CHARSET  = "charSet";
		public static final String EAI_PERSISTENCE  = "persistence";
		public static final String EAI_ENCODE  = "encode";
		public static final String EAI_EXPIRY = "expiry";
		public static final String EAI_FORMAT = "format"; 
		
		/**
		 * The open and close tags differ only by the slash and together bracket a transaction id
		 * value.
		 */
		public static final String TRANSACTION_CODE_OPEN_TAG  = "<TarTxnId>";
		public static final String TRANSACTION_CODE_CLOSE_TAG = "</TarTxnId>";
}
