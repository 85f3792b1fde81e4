// Stand-in for IBM MQ (see stubs/ in the README): the constants that Checker uses, with IBM's values.
package com.ibm.mq;

public interface MQC {
	int MQOO_INPUT_SHARED = 2;
	int MQOO_OUTPUT = 16;
	int MQOO_BIND_NOT_FIXED = 32768;
	int MQPMO_NEW_MSG_ID = 64;
	int MQGMO_WAIT = 1;
	int MQMD_VERSION_1 = 1;
	int MQCCSI_Q_MGR = 0;
	int MQMO_MATCH_CORREL_ID = 2;
	int MQENC_NATIVE = 273;
	String MQFMT_STRING = "MQSTR   ";
	String TRANSPORT_PROPERTY = "transport";
	String TRANSPORT_MQSERIES = "MQSeries";
}
