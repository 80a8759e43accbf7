/*
 * Starts the index broker in a separate JVM on a free port and drives it over a socket the way a
 * client would, then checks the results in Solr with SolrJ. startBroker waits until the broker's
 * log reports the chosen port, and every test then opens its own connections through connect.
 * Requests are framed by sendShort and fileInfo, and a list is closed with endList. Documents that
 * the tests insert carry the RUN suffix in their ids, so queries never match documents left in the
 * core by earlier runs.
 */
package com.ibm.tiam.middleware.indexbroker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs InBroker as its own process, as the start command does, against the Solr on this machine that
 * the test command starts (core /solr/core0), and talks to it over a socket as a client does.
 */
public class InBrokerTest
{
	static final String SOLR_HOST = "127.0.0.1";
	/**
	 * The broker is handed the same Jetty port through -Djettyport in startBroker, so both sides
	 * reach the same Solr instance.
	 */
	static final String SOLR_PORT = System.getProperty("jettyport", "8983");
	static final String CORE = "/solr/core0";
	/**
	 * The millisecond start time tags document ids and the INTIME field, so each run's documents
	 * are unique and can be recognised.
	 */
	static final String RUN = Long.toString(System.currentTimeMillis());

	static int port;
	static Process broker;
	static SolrServer solr;

	@BeforeClass
	public static void startBroker() throws Exception
	{
		solr = new CommonsHttpSolrServer("http://" + SOLR_HOST + ":" + SOLR_PORT + CORE);
		// Binding port 0 makes the OS choose a free port; the socket is closed again so the broker
		// process can bind that port itself.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Removing the old log means the poll below can only match a startup line written by this
		// start.
		Files.deleteIfExists(logFile("test"));
		broker = startBroker(Integer.toString(port), "test");
		// The loop polls at most 100 times at 100 ms, about 10 seconds; it gives up without
		// failing, so a slow start shows up later as a failed connect or assertion.
		for (int i = 0; i < 100 && !log("test").contains("listens on port " + port); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopBroker()
	{
		broker.destroy();
	}

	static Process startBroker(String brokerPort, String node) throws IOException
	{
		// Reuses this JVM's java binary and class path and passes all settings as system
		// properties. Stderr is merged into stdout and written to target/inbroker-<node>.out.
		return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Dindexbrokerport=" + brokerPort, "-Djettyip=" + SOLR_HOST,
				"-Djettyport=" + SOLR_PORT, "-Dcollectionandnode=" + node, "-Dlogginglevel=3", "-Dtracinglevel=3",
				InBroker.class.getName()).redirectErrorStream(true).redirectOutput(new File("target/inbroker-" + node + ".out")).start();
	}

	static Path logFile(String node)
	{
		// LOG_FILE is a format pattern that takes the node name, so each node ("test", "badport")
		// has its own log.
		return Paths.get(String.format(InLogTrace.LOG_FILE, node));
	}

	static String log(String node) throws IOException
	{
		Path path = logFile(node);
		// A missing log reads as the empty string, so the startup poll can run before the broker
		// has created the file.
		return Files.exists(path) ? new String(Files.readAllBytes(path), StandardCharsets.UTF_8) : "";
	}

	/** A connection that has had its reply 1. */
	static Socket connect() throws IOException
	{
		Socket sock = new Socket("127.0.0.1", port);
		// A 60 second read timeout keeps a silent broker from hanging a test forever.
		sock.setSoTimeout(60000);
		assertEquals(1, reply(sock));
		return sock;
	}

	static short reply(Socket sock) throws IOException
	{
		return new DataInputStream(sock.getInputStream()).readShort();
	}

	static void sendShort(Socket sock, int value) throws IOException
	{
		new DataOutputStream(sock.getOutputStream()).writeShort(value);
	}

	/** Sends a file info message of name, value pairs and returns the broker's replies to it. */
	static String fileInfo(Socket sock, String... pairs) throws IOException
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			// pairs is read two at a time as name then value, so an odd count throws
			// ArrayIndexOutOfBoundsException; names and values are inserted without XML escaping.
			text.append("<name>").append(pairs[i]).append("</name><value>").append(pairs[i + 1]).append("</value>");
		}
		byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
		DataOutputStream out = new DataOutputStream(sock.getOutputStream());
		out.writeShort(2);
		// The length is the UTF-8 byte count, not the character count, so non-ASCII text is framed
		// correctly.
		out.writeInt(bytes.length);
		out.write(bytes);
		out.flush();
		// Java evaluates operands left to right, so the first short read comes first; a successful
		// file info yields "3 4".
		return reply(sock) + " " + reply(sock);
	}

	static String insert(Socket sock, String extract, String docId, String... more) throws IOException
	{
		// The fixed pairs make an insert into CORE stamped with RUN; callers add more pairs such
		// as FILENAME or metadata fields. List.of throws on any null argument.
		List<String> pairs = new ArrayList<String>(List.of(InParse.INSORDEL, InParse.INS, InParse.EXTRACTION, extract, InParse.DOCID, docId,
				InParse.INTIME, RUN, InParse.COREID, CORE));
		pairs.addAll(List.of(more));
		return fileInfo(sock, pairs.toArray(new String[0]));
	}

	/** Ends the list; the broker answers 6 once the last change is visible, and closes the connection. */
	static void endList(Socket sock) throws IOException
	{
		sendShort(sock, 5);
		assertEquals(6, reply(sock));
		// Reading -1 proves the broker has closed its side after sending 6.
		assertEquals(-1, sock.getInputStream().read());
		sock.close();
	}

	static SolrDocumentList find(String query) throws Exception
	{
		return solr.query(new SolrQuery(query)).getResults();
	}

	@Test
	public void startWritesLogAndTraceAndExitsOnBadPort() throws Exception
	{
		assertTrue(log("test").contains("ARCIB8950I The index broker listens on port " + port));
		assertTrue(new String(Files.readAllBytes(Paths.get(String.format(InLogTrace.TRACE_FILE, "test"))), StandardCharsets.UTF_8)
				.contains("Entering InBroker.run()"));

		Files.deleteIfExists(logFile("badport"));
		assertEquals(1, startBroker("notaport", "badport").waitFor());
		assertTrue(log("badport").contains("ARCIB8951I"));
		assertTrue(log("badport").contains("ARCIB8934E"));
	}

	@Test
	public void servesFiftyFiveConnectionsAtOnce() throws Exception
	{
		List<Socket> served = new ArrayList<Socket>();
		Socket waiting = null;
		try {
			// All 55 connections must get their reply 1 before the limit is tested.
			for (int i = 0; i < 55; i++) {
				served.add(connect());
			}
			// The 56th connection is accepted at the TCP level but must get no reply within one
			// second.
			waiting = new Socket("127.0.0.1", port);
			waiting.setSoTimeout(1000);
			try {
				reply(waiting);
				fail("a 56th connection was served at once");
			} catch (SocketTimeoutException expected) {
			}
			// Ending the first connection frees a slot, so the waiting one must get its 1 within
			// ten seconds.
			sendShort(served.get(0), 5);
			waiting.setSoTimeout(10000);
			assertEquals(1, reply(waiting));
			sendShort(waiting, 5);
		} finally {
			for (Socket sock : served) {
				// Every served connection is ended again, so its slot is free for the other tests,
				// which share this broker.
				sendShort(sock, 5);
				sock.close();
			}
			if (waiting != null) {
				waiting.close();
			}
		}
	}

	@Test
	public void insertsMetadataAsDocuments() throws Exception
	{
		Socket sock = connect();
		assertEquals("3 4", insert(sock, InParse.METADATA, "meta1-" + RUN, InParse.FILENAME, "/archive/a.txt", "author", "ann"));
		assertEquals("3 4", insert(sock, InParse.METADATA, "meta2-" + RUN, "author", "bob"));
		endList(sock);

		SolrDocument doc = find(InParse.DOCID + ":meta1-" + RUN).get(0);
		assertEquals(RUN, doc.getFieldValue(InParse.INTIME));
		assertEquals("ann", doc.getFirstValue("author"));
		// A filename passed with metadata extraction is not stored as a field of the document.
		assertEquals(null, doc.getFieldValue(InParse.FILENAME));
		assertEquals("bob", find(InParse.DOCID + ":meta2-" + RUN).get(0).getFirstValue("author"));
	}

	@Test
	public void insertsTheContentOfTheFile() throws Exception
	{
		File file = File.createTempFile("content", ".txt");
		file.deleteOnExit();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			// Each of the 20 lines repeats the run tag, so the content assertion below can find
			// "record of run" plus RUN.
			text.append("The archive keeps every record of run ").append(RUN).append(" for the auditors.\n");
		}
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));

		Socket sock = connect();
		assertEquals("3 4", insert(sock, "Y", "content-" + RUN, InParse.FILENAME, file.getPath(), "author", "cy"));
		endList(sock);

		// "auditors" appears only in the file body, so a hit proves the file's content was indexed
		// in the content field, not just its metadata.
		SolrDocument doc = find("content:auditors AND " + InParse.DOCID + ":content-" + RUN).get(0);
		assertEquals("cy", doc.getFirstValue("author"));
		assertTrue(doc.getFieldValue("content").toString().contains("record of run " + RUN));
	}

	@Test
	public void deletesTheDocument() throws Exception
	{
		Socket sock = connect();
		assertEquals("3 4", insert(sock, InParse.METADATA, "gone-" + RUN));
		endList(sock);
		assertEquals(1, find(InParse.DOCID + ":gone-" + RUN).getNumFound());

		sock = connect();
		// A delete needs only the document id and the core; it carries no extraction or INTIME.
		assertEquals("3 4", fileInfo(sock, InParse.INSORDEL, InParse.DEL, InParse.DOCID, "gone-" + RUN, InParse.COREID, CORE));
		endList(sock);
		assertEquals(0, find(InParse.DOCID + ":gone-" + RUN).getNumFound());
	}

	@Test
	public void endOfListWithNothingIndexedGetsNoReplyButTheEnd() throws Exception
	{
		Socket sock = connect();
		sendShort(sock, 5);
		// With nothing indexed the broker sends no 6 and just closes the connection.
		assertEquals(-1, sock.getInputStream().read());
		sock.close();
	}

	@Test
	public void answersEachErrorWithItsCodeAndGoesOn() throws Exception
	{
		Socket sock = connect();
		sendShort(sock, 9);
		assertEquals(10, reply(sock));

		DataOutputStream out = new DataOutputStream(sock.getOutputStream());
		out.writeShort(2);
		// The header announces a 65537-byte body but sends none; the broker must answer 14 at once
		// rather than wait for the bytes.
		out.writeInt(65537);
		assertEquals(14, reply(sock));

		// Each bad request gets 3 and then its own error code: 16 for an unknown core, 21 for a
		// file that does not exist, 22 for a delete without a document id.
		assertEquals("3 16", fileInfo(sock, InParse.INSORDEL, InParse.INS, InParse.EXTRACTION, InParse.METADATA, InParse.DOCID, "x-" + RUN, InParse.COREID, "/solr/nocore"));
		assertEquals("3 21", insert(sock, "Y", "x-" + RUN, InParse.FILENAME, "/nonexistent/" + RUN + ".txt"));
		assertEquals("3 22", fileInfo(sock, InParse.INSORDEL, InParse.DEL, InParse.COREID, CORE));

		// The same connection still serves a valid request after the errors, which shows an error
		// does not close it.
		assertEquals("3 4", fileInfo(sock, InParse.INSORDEL, InParse.DEL, InParse.DOCID, "x-" + RUN, InParse.COREID, CORE));
		endList(sock);
	}
}
