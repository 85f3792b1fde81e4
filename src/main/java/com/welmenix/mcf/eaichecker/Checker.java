/*
 * Sends one XML request over IBM MQ and waits for the matching reply, driven from the command
 * line. main reads an input file, builds a Checker whose Configuration supplies the host, channel,
 * queue manager, queue names and message header values, and then calls communicate. communicate
 * opens a queue manager and puts the request on the out queue. It then gets the reply from the in
 * queue whose correlation ID equals the request's message ID, and it disconnects in its finally
 * block. Connection settings are written to static MQEnvironment fields, so every Checker in the
 * process shares them.
 */
package com.welmenix.mcf.eaichecker;

import com.welmenix.mcf.eaichecker.constants.Constant;
import com.welmenix.mcf.eaichecker.exception.EaiCheckerException;
import com.ibm.mq.MQC;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Checker {

	private static final Logger _logger = Logger.getLogger(Checker.class);

	/**
	 * Set by the constructor or replaced by setConfig; MQ settings are read from it during each
	 * call, so a replacement takes effect on the next communicate.
	 */
	private Configuration config = null;
	
	public Checker(String fullConfig) throws FileNotFoundException, IOException{
		config = new Configuration(fullConfig);
	}

	private MQQueueManager openMQconnection() throws Exception {

		try {
			// MQEnvironment fields are static, so these values apply to every queue manager
			// connection created afterwards in this JVM, not only this one.
			MQEnvironment.hostname = config.getString(Constant.EAI_HOSTIP);
			MQEnvironment.port = config.getInt(Constant.EAI_HOSTPORT);
			MQEnvironment.channel = config.getString(Constant.EAI_CHANNEL);
			MQEnvironment.properties.put(MQC.TRANSPORT_PROPERTY, MQC.TRANSPORT_MQSERIES);

			// A connection failure surfaces as MQException and is wrapped, so callers see
			// EaiCheckerException.
			return new MQQueueManager(config.getString(Constant.EAI_QUEUEMGR));
		} catch (MQException e) {
			throw new EaiCheckerException("MQ Exception : " + e.toString(), e);
		}
	}

	private void closeMQconnection(final MQQueueManager in_QMgr) throws Exception {
		try {
			// A null manager is skipped, which lets communicate call this from finally even when
			// opening the connection failed.
			if (in_QMgr != null) {
				in_QMgr.disconnect();
			}
		} catch (MQException e) {
			throw new EaiCheckerException("MQ Exception : " + e.toString(), e);
		}
	}

	private MQMessage formatRequestMsg(final Object in_XMLObject) throws Exception {

		try {
			MQMessage mqMessage = new MQMessage();
			// getInt throws if a key is missing or not numeric; that failure is wrapped by the
			// generic catch below.
			mqMessage.expiry = config.getInt(Constant.EAI_EXPIRY);
			mqMessage.format = config.getString(Constant.EAI_FORMAT);
			mqMessage.setVersion(MQC.MQMD_VERSION_1);
			mqMessage.characterSet = config.getInt(Constant.EAI_CHARSET);
			mqMessage.persistence = config.getInt(Constant.EAI_PERSISTENCE);
			mqMessage.encoding = config.getInt(Constant.EAI_ENCODE);
			// The reply-to fields tell the responder to answer on the in queue of this queue
			// manager, the same queue that openReplyQueue later reads.
			mqMessage.replyToQueueManagerName = config.getString(Constant.EAI_QUEUEMGR);
			mqMessage.replyToQueueName = config.getString(Constant.EAI_INQUEUE);

			// The body is written only for an exact String; any other object yields a message with
			// header fields and no data.
			if (in_XMLObject.getClass() == String.class) {
				mqMessage.writeString((String) in_XMLObject);
			}

			return mqMessage;
		} catch (MQException e) {
			throw new EaiCheckerException("MQ Exception : " + e.toString(), e);
		} catch (Exception e) {
			throw new EaiCheckerException(e.toString(), e);
		}

	}

	private MQMessage formatReplyMsg(final byte[] in_corrID) throws Exception {
		try {
			MQMessage mqMessage = new MQMessage();
			mqMessage.format = MQC.MQFMT_STRING;
			mqMessage.characterSet = MQC.MQCCSI_Q_MGR;
			mqMessage.encoding = MQC.MQENC_NATIVE;
			// The reply is fetched with MQMO_MATCH_CORREL_ID, so this ID, taken from the request's
			// message ID, is the key that picks this call's reply out of a shared queue.
			mqMessage.correlationId = in_corrID;
			return mqMessage;
		} catch (Exception e) {
			throw new EaiCheckerException(e.toString(), e);
		}
	}

	private MQQueue openRequestQueue(final MQQueueManager mqMgr) throws Exception {
		try {
			// MQOO_BIND_NOT_FIXED lets the queue manager choose a cluster queue instance on each
			// put instead of fixing it at open time.
			return mqMgr.accessQueue(config.getString(Constant.EAI_OUTQUEUE),
					MQC.MQOO_BIND_NOT_FIXED | MQC.MQOO_OUTPUT);
		} catch (Exception e) {
			throw new EaiCheckerException(e.toString(), e);
		}
	}

	private MQQueue openReplyQueue(final MQQueueManager mqMgr) throws Exception {
		try {
			// Shared input lets other readers use the same reply queue at once; the correlation
			// match in communicate keeps this caller to its own reply.
			return mqMgr.accessQueue(config.getString(Constant.EAI_INQUEUE), MQC.MQOO_INPUT_SHARED);
		} catch (Exception e) {
			throw new EaiCheckerException(e.toString(), e);
		}
	}

	/**
	 * Returns the reply body, or null when the reply has no data. Per-step timings in milliseconds
	 * are collected in mqLog and logged once in finally, together with the transaction code and
	 * the total elapsed time.
	 */
	public StringBuffer communicate(final Object in_XMLObject) throws Exception {
		_logger.debug("START");
		_logger.debug("SEND XML=[" + in_XMLObject + "]");
		StringBuffer returnMsg = null;
		StringBuffer mqLog = new StringBuffer();
		MQQueueManager queManager = null;
		long ln_time = System.currentTimeMillis();

		try {

			long ln_mqBegin = System.currentTimeMillis();

			queManager = openMQconnection();

			mqLog.append("QMgr open:");
			mqLog.append(System.currentTimeMillis() - ln_mqBegin);

			MQMessage mqMessage = formatRequestMsg(in_XMLObject);

			MQPutMessageOptions mqPMO = new MQPutMessageOptions();
			// NEW_MSG_ID makes the queue manager generate a message ID at put time and store it
			// back in mqMessage.messageId, which the reply lookup reads afterwards.
			mqPMO.options += MQC.MQPMO_NEW_MSG_ID;

			long ln_reqBegin = System.currentTimeMillis();

			MQQueue queRequest = openRequestQueue(queManager);

			long ln_reqOpen = System.currentTimeMillis();

			queRequest.put(mqMessage, mqPMO);

			long ln_reqPut = System.currentTimeMillis();

			queRequest.close();

			long ln_reqClose = System.currentTimeMillis();

			mqLog.append(" REQ open:").append(ln_reqOpen - ln_reqBegin);
			mqLog.append(" put:").append(ln_reqPut - ln_reqOpen);
			mqLog.append(" close:").append(ln_reqClose - ln_reqPut);

			// Replaces the request with an empty reply message keyed on the generated request ID;
			// this must follow the put, which fills in messageId.
			mqMessage = formatReplyMsg(mqMessage.messageId);

			MQGetMessageOptions mqGMO = new MQGetMessageOptions();
			mqGMO.options += MQC.MQGMO_WAIT;
			mqGMO.matchOptions = MQC.MQMO_MATCH_CORREL_ID;
			// The get blocks for up to this many milliseconds. If no matching reply arrives, it
			// fails with an MQException that is wrapped below.
			mqGMO.waitInterval = config.getInt(Constant.EAI_TIMEOUT);

			long ln_replyBegin = System.currentTimeMillis();

			MQQueue queReply = openReplyQueue(queManager);

			long ln_replyOpen = System.currentTimeMillis();

			queReply.get(mqMessage, mqGMO);

			long ln_replyGet = System.currentTimeMillis();

			queReply.close();

			long ln_replyClose = System.currentTimeMillis();

			mqLog.append(" REPLY open:").append(ln_replyOpen - ln_replyBegin);
			mqLog.append(" get:").append(ln_replyGet - ln_replyOpen);
			mqLog.append(" close:").append(ln_replyClose - ln_replyGet);

			// Lines are read until no data is left; returnMsg is created lazily, so a reply with
			// an empty body leaves it null.
			while (mqMessage.getDataLength() > 0) {
				if (returnMsg == null)
					returnMsg = new StringBuffer();

				returnMsg.append(mqMessage.readLine());
			}

			_logger.debug("RECV XML=[" + returnMsg + "]");

			return returnMsg;
		} catch (EaiCheckerException e) {
			throw e;
		} catch (MQException e) {
			throw new EaiCheckerException("MQ Exception : " + e.toString(), e);
		} catch (Exception e) {
			throw new EaiCheckerException(e.toString(), e);
		} finally {
			// Disconnect errors are logged and swallowed, so they never replace the result or the
			// exception of the try block.
			try {
				long ln_mqBegin = System.currentTimeMillis();

				closeMQconnection(queManager);

				mqLog.append(" QMgr close:");
				mqLog.append(System.currentTimeMillis() - ln_mqBegin);

				_logger.debug(mqLog.toString());
			} catch (Exception e) {
				_logger.error(e.getMessage(), e);
			}

			// Builds the end log line. With a reply containing OPEN123CLOSE, where OPEN and CLOSE
			// are the two tag constants, it reads "END | TRANSACTION CODE:123 | 850ms". With no
			// reply, or with the tags missing or out of order, the code part is empty.
			StringBuffer sb = new StringBuffer("END | TRANSACTION CODE:");

			if (returnMsg != null) {
				String tmpMsg = returnMsg.toString();
				String in_startToken = Constant.TRANSACTION_CODE_OPEN_TAG;
				String in_closeToken = Constant.TRANSACTION_CODE_CLOSE_TAG;

				int in_startIndex = tmpMsg.indexOf(in_startToken);
				int in_closeIndex = tmpMsg.indexOf(in_closeToken);

				// Only the first occurrence of each tag is used, and the close tag must come after
				// the open tag.
				if ((in_startIndex > -1) && (in_closeIndex > -1)
						&& (in_closeIndex > in_startIndex))
					sb.append(tmpMsg.substring(in_startIndex
							+ in_startToken.length(), in_closeIndex));
			}

			sb.append(" | ").append(System.currentTimeMillis() - ln_time).append("ms");

			_logger.debug(sb.toString());

		}
	}
	
	/**
	 * Indents an XML document with the JDK's own transformer. White space between tags is dropped
	 * first, since the transformer would keep it beside its own indents.
	 */
	private static String prettyPrint(String xml) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		// This output property is read by the JDK's Apache-derived transformer and sets two spaces
		// per nesting level.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		StringWriter writer = new StringWriter();
		transformer.transform(new StreamSource(new StringReader(xml.replaceAll(">\\s+<", "><"))), new StreamResult(writer));
		return writer.toString();
	}

	public void setConfig(Configuration config){
		this.config = config;
	}
	
	/**
	 * Arguments may come in any order. -p turns on pretty printing, and -conf: and -log: take the
	 * path after the first colon, so -conf:rsrc/eai.properties gives rsrc/eai.properties. The
	 * first other argument is the input file, and each later one overwrites outputFile, so with a
	 * b c the output is c.
	 */
	public static void main (String[] args) throws Exception{
		
		String usage = "java -jar EaiChecker.jar [-p] [-conf:rsrc/eai.properties] [-log:rsrc/log4j.properties] inputFile [outputFile]";
		boolean pettyPrint = false;String eaiProp=null, logProp=null, inputFile=null, outputFile=null;
		
		for (int i=0; i < args.length;i++){
			String arg = args[i];
			if (arg.equals("-p"))
				pettyPrint = true;
			else if (arg.startsWith("-conf"))
				eaiProp = arg.split(":")[1];
			else if(arg.startsWith("-log"))
				logProp = arg.split(":")[1];
			else
			{
				if (inputFile == null)
					inputFile = arg;
				else
					outputFile = arg;
			}
		}
		
		// Without an input file, the usage text is printed and the program stops with an
		// exception.
		if (inputFile == null) {
			System.out.println(usage);
			throw new IllegalArgumentException();
		}
		
		Properties log4jprop = new Properties();
		String conf = logProp != null? logProp : Constant.LOG4J_PROP;
		
	    File file = new File(conf);
	    // The log4j file is loaded only if it exists; otherwise log4j keeps whatever configuration
	    // it already has.
	    if(file.exists()) {
	      FileInputStream fis = new FileInputStream(file);
	      log4jprop.load(fis);
	      fis.close();
	      PropertyConfigurator.configure(log4jprop);
	    }

		_logger.debug(" <<< Starting EaiChecker >>> ");

		Checker checker = null;
		try {
			// Either configuration failure is logged and rethrown, ending the program before any
			// MQ call.
			conf = eaiProp != null? eaiProp : Constant.EAI_PROP;
			checker = new Checker(conf);
		} catch (java.io.FileNotFoundException e) {
			_logger.error("EaiChecker:ERROR Please initialize the eaichecker system properly.");
			throw e;
		} catch (java.io.IOException e) {
			_logger.error("EaiChecker:ERROR Please initialize the eaichecker system properly.");
			throw e;
		}

        try {			
			String sendXml = "";
			
			BufferedReader br = new BufferedReader(new FileReader(inputFile));
			String line = null;
			// Lines are joined with no separator, so the line breaks in the input file are dropped
			// from the sent XML.
			while((line=br.readLine())!=null){
				sendXml += line;
			}
			br.close();
			
			String recvXml = checker.communicate(sendXml).toString();
			if (pettyPrint)
				recvXml = prettyPrint(recvXml);

			// With no output argument, the file is named after the current time in milliseconds
			// plus .xml.
			if (outputFile == null)
				outputFile = System.currentTimeMillis() + ".xml";
			OutputStream os = new FileOutputStream(outputFile);
			// getBytes uses the platform default charset, so the file's encoding depends on the
			// JVM running the tool.
			os.write(recvXml.getBytes());
			os.close();
        } catch (Exception e) {
			// Failures while reading, sending or writing are only logged, so main still returns
			// normally.
			_logger.error(e.getMessage(), e);
        } 

	}

}
