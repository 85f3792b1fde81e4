// Stand-in for IBM MQ (see stubs/ in the README): a failed call, with its completion and reason codes.
package com.ibm.mq;

public class MQException extends Exception {
	public int completionCode;
	public int reasonCode;

	public MQException(int completionCode, int reasonCode) {
		this.completionCode = completionCode;
		this.reasonCode = reasonCode;
	}

	public String toString() {
		return "MQException: completion code " + completionCode + ", reason " + reasonCode;
	}
}
