// Stand-in for IBM MQ (see stubs/ in the README): a message, its header fields and its text, held as UTF-8.
package com.ibm.mq;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public class MQMessage implements Serializable {
	public int expiry = -1;
	public String format = "        ";
	public int characterSet;
	public int persistence;
	public int encoding = MQC.MQENC_NATIVE;
	public String replyToQueueManagerName;
	public String replyToQueueName;
	public byte[] messageId = new byte[24];
	public byte[] correlationId = new byte[24];

	private byte[] data = new byte[0];
	/** Where the next read starts; a write appends and moves it to the end. */
	private int position;

	/** The header's layout version; this stand-in keeps one layout for all. */
	public void setVersion(int version) {
	}

	public void writeString(String text) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(data, 0, data.length);
		byte[] written = text.getBytes(StandardCharsets.UTF_8);
		bytes.write(written, 0, written.length);
		data = bytes.toByteArray();
		position = data.length;
	}

	/** Reads up to the next line feed, or to the end. */
	public String readLine() {
		int end = position;
		while (end < data.length && data[end] != '\n')
			end++;
		String line = new String(data, position, end - position, StandardCharsets.UTF_8);
		position = Math.min(end + 1, data.length);
		return line;
	}

	public int getDataLength() {
		return data.length - position;
	}

	/** Takes the header and the text of a message that a get received, ready to be read. */
	void copyFrom(MQMessage received) {
		expiry = received.expiry;
		format = received.format;
		characterSet = received.characterSet;
		persistence = received.persistence;
		encoding = received.encoding;
		replyToQueueManagerName = received.replyToQueueManagerName;
		replyToQueueName = received.replyToQueueName;
		messageId = received.messageId;
		correlationId = received.correlationId;
		data = received.data;
		position = 0;
	}
}
