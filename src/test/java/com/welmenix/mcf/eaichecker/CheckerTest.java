/*
 * Runs Checker.main against a QueueManagerStandIn that serves on a loopback port for the whole
 * class, then checks the reply file that main writes. That server echoes each message put on
 * EAI.REQUEST back to the queue the message names as its reply queue, correlated to the message's
 * id. So a check whose outQueue is EAI.REQUEST gets its own request back, while any other outQueue
 * leaves the reply queue empty.
 */
package com.welmenix.mcf.eaichecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import mqstandin.QueueManagerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckerTest {

	private static ServerSocket server;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 lets the system pick a free port, which check reads back through getLocalPort;
		// closing server in stopStandIn makes accept throw, and that ends serve's loop.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> new QueueManagerStandIn("EAI.REQUEST").serve(server)).start();
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		server.close();
	}

	/**
	 * Runs main on a request of several lines, with settings that put it on outQueue, and returns
	 * the output file.
	 */
	private File check(String outQueue, int timeout, String... options) throws Exception {
		File conf = tmp.newFile("eai.properties");
		Files.write(conf.toPath(), ("hostIP=127.0.0.1\nhostPort=" + server.getLocalPort() + "\nchannel=C\nqueueMgr=QM\n"
				+ "inQueue=EAI.REPLY\noutQueue=" + outQueue + "\ntimeout=" + timeout + "\ncharSet=1208\npersistence=0\n"
				+ "encode=273\nexpiry=-1\nformat=MQSTR\n").getBytes("UTF-8"));
		File request = tmp.newFile("request.xml");
		Files.write(request.toPath(), "<Request>\n  <TarTxnId>T1</TarTxnId>\n  <Body>x</Body>\n</Request>\n".getBytes("UTF-8"));
		File reply = new File(tmp.getRoot(), "reply.xml");
		// Options come first, then -conf: with the properties path, then the request path and the
		// reply path.
		String[] args = new String[options.length + 3];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = "-conf:" + conf.getPath();
		args[options.length + 1] = request.getPath();
		args[options.length + 2] = reply.getPath();
		Checker.main(args);
		return reply;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void writesTheReplyToTheJoinedRequest() throws Exception {
		// The expected reply is the four request lines joined with no separator, with their
		// leading spaces kept.
		assertEquals("<Request>  <TarTxnId>T1</TarTxnId>  <Body>x</Body></Request>", read(check("EAI.REQUEST", 5000)));
	}

	@Test
	public void prettyPrintIndentsTheReply() throws Exception {
		String nl = System.getProperty("line.separator");
		assertEquals("<Request>" + nl + "  <TarTxnId>T1</TarTxnId>" + nl + "  <Body>x</Body>" + nl + "</Request>" + nl,
				read(check("EAI.REQUEST", 5000, "-p")));
	}

	@Test
	public void writesNothingWhenNoReplyComes() throws Exception {
		// With outQueue NOBODY the request is not echoed, so nothing reaches the reply queue
		// within the 200 ms timeout, and no reply file may exist.
		assertFalse(check("NOBODY", 200).exists());
	}
}
