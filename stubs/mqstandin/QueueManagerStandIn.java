// Stand-in for an IBM MQ queue manager (see stubs/ in the README), for the classes in stubs/com/ibm/mq:
// it holds named queues in memory, and stands in for the service that answers EaiChecker's requests
// by echoing each one put on the request queue back to its reply queue.
package mqstandin;

import com.ibm.mq.MQMessage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueueManagerStandIn {

	private final Map<String, List<MQMessage>> queues = new HashMap<String, List<MQMessage>>();
	private final String requestQueue;
	private final long started = System.currentTimeMillis();
	private long messageCount = 0;

	public QueueManagerStandIn(String requestQueue) {
		this.requestQueue = requestQueue;
	}

	/** Usage: QueueManagerStandIn port requestQueue */
	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("Listening on port " + server.getLocalPort() + ", answering queue " + args[1]);
		new QueueManagerStandIn(args[1]).serve(server);
	}

	/** Serves each connection in a thread of its own until the server socket is closed. */
	public void serve(ServerSocket server) {
		while (true) {
			try {
				final Socket socket = server.accept();
				new Thread(() -> session(socket)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void session(Socket socket) {
		try (Socket s = socket) {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			while (true) {
				Object[] request = (Object[]) in.readObject();
				if (request[0].equals("PUT"))
					out.writeObject(put((String) request[1], (MQMessage) request[2], (Boolean) request[3]));
				else
					out.writeObject(get((String) request[1], (byte[]) request[2], (Integer) request[3]));
				out.flush();
				out.reset();
			}
		} catch (Exception e) {
			// The client disconnected.
		}
	}

	private List<MQMessage> queue(String name) {
		return queues.computeIfAbsent(name, k -> new ArrayList<MQMessage>());
	}

	/** Returns the message's id, a new unique one when newId is set. */
	private synchronized byte[] put(String queue, MQMessage message, boolean newId) {
		if (newId)
			message.messageId = ByteBuffer.allocate(24).putLong(started).putLong(++messageCount).array();
		byte[] id = message.messageId;
		if (queue.equals(requestQueue)) {
			// The reply is the request's own body, correlated to it, on the queue it names.
			message.correlationId = id;
			queue = message.replyToQueueName;
		}
		queue(queue).add(message);
		notifyAll();
		return id;
	}

	/**
	 * Takes the first message on the queue, the first with this correlationId unless it is null;
	 * waits up to wait ms for one, then answers reason 2033 (MQRC_NO_MSG_AVAILABLE).
	 */
	private synchronized Object get(String queue, byte[] correlationId, int wait) throws InterruptedException {
		long end = System.currentTimeMillis() + wait;
		while (true) {
			for (Iterator<MQMessage> it = queue(queue).iterator(); it.hasNext();) {
				MQMessage message = it.next();
				if (correlationId == null || Arrays.equals(correlationId, message.correlationId)) {
					it.remove();
					return message;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return Integer.valueOf(2033);
			wait(left);
		}
	}
}
