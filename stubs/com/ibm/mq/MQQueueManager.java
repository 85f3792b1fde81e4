// Stand-in for IBM MQ (see stubs/ in the README): a connection to mqstandin.QueueManagerStandIn at
// MQEnvironment.hostname and port.
package com.ibm.mq;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class MQQueueManager {
	private Socket socket;
	private ObjectOutputStream out;
	private ObjectInputStream in;

	public MQQueueManager(String queueManagerName) throws MQException {
		try {
			socket = new Socket(MQEnvironment.hostname, MQEnvironment.port);
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			in = new ObjectInputStream(socket.getInputStream());
		} catch (IOException e) {
			// MQRC_HOST_NOT_AVAILABLE
			throw new MQException(2, 2538);
		}
	}

	public MQQueue accessQueue(String queueName, int openOptions) {
		return new MQQueue(this, queueName);
	}

	public void disconnect() throws MQException {
		try {
			socket.close();
		} catch (IOException e) {
			// MQRC_CONNECTION_BROKEN
			throw new MQException(2, 2009);
		}
	}

	/** Sends one request to the stand-in and returns its answer. */
	synchronized Object call(Object... request) throws MQException {
		try {
			out.writeObject(request);
			out.flush();
			out.reset();
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new MQException(2, 2009);
		}
	}
}
