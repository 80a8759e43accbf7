/*
 * Runs a TCP server on one port and hands each accepted connection to a pooled InListener, which
 * speaks a protocol of 16-bit message codes with the client. The listener first sends a
 * connection-success code and then reads message types. Each file-info message makes it build a
 * SolrjInsDoc, which reads and indexes that file's data; an end-of-list message ends the session.
 * If any file was indexed, the listener then calls findFile on the last document and, when that
 * returns 1, sends commit success. main must set up the static Ilt logging holder before anything
 * else, since every method logs through it.
 */
package com.ibm.tiam.middleware.indexbroker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class InBroker extends Thread
{
	private final int port;
	
	// thread pool property
	private final ExecutorService servicePool;
	
	/**
	 * At most 55 connections are served at once; further accepted sockets wait in the fixed pool's
	 * unbounded queue until a thread frees up.
	 */
	private static final int poolSize = 55;
	 private Exception except;
	 /**
	  * Passed to each InListener as its read timeout in milliseconds; setSoTimeout treats 0 as no
	  * timeout, so reads then block until data or end of stream.
	  */
	 private int timeout;
		 
	/**
	 * Message types the client sends; any other value, including the -1 and -10 that
	 * InMsgs.read_msg_type returns on read failures, is handled as a protocol error.
	 */
	private static final short MSG_FILE_INFO = 2;
	private static final short MSG_END_OF_FILELIST = 5;
	/**
	 * A session ends after this many protocol errors even if no end-of-list message arrives.
	 */
	private static final short MAX_FAILS = 100;
	
	/**
	 * Static so the inner listener threads log through the same holder that main configures.
	 */
	public static InLogTrace Ilt;
	
	public InBroker(int port)
	{
	        this.port = port;
	        servicePool = Executors.newFixedThreadPool(poolSize);
	        except = null;
	        
	}
		
	public void run()
	{
		ServerSocket servSock = null;
		Ilt.myTracer.trace("Entering InBroker.run()");		
		try
		{
                servSock = new ServerSocket();
                // Address reuse lets the port be bound again at once after an earlier process
                // closed it, while its old connections still linger.
                servSock.setReuseAddress(true);
                servSock.bind(new InetSocketAddress(port));
                Ilt.myLogger.info(MessageFormat.format(InErrMsgs.getString("IN_BROKER_STARTED_INFO"), Integer.valueOf(port)));
               // A failed accept or a rejected task is logged and the loop goes on; any other
               // exception escapes to the outer handlers, and the finally then closes the
               // listening socket.
               while (true)
                {
                   
                	try {
                	
                	// accept blocks until a client connects; the handler is built on this
                	// accepting thread, so its socket options are set before a pool thread runs
                	// it.
                	InListener handler = new InListener(servSock.accept(),timeout);
                	Ilt.myLogger.debug(MessageFormat.format(InErrMsgs.getString("IN_BROKER_CONNREQ_INFO"), Integer.valueOf(port)));
                	// InListener extends Thread, but only its run method is used, as a task on a
                	// pool thread.
                	servicePool.execute(handler);
                	
                	}//try
					catch (IOException ex) {
						Ilt.myLogger.error(InErrMsgs.getString("IN_IO_EXECUTION_ERROR"),ex);
					}
					catch(RejectedExecutionException ex) {
						Ilt.myLogger.error(InErrMsgs.getString("IN_REJECTED_EXECUTION_ERROR"),ex);
					}
                
                }//while(true)
		}
		catch(IOException ex){
			Ilt.myLogger.error(InErrMsgs.getString("IN_IO_EXECUTION_ERROR"),ex);
		}
		catch(Exception ex)
		{
			Ilt.myLogger.error(InErrMsgs.getString("IN_EXECUTION_ERROR"),ex);
		}finally {
			try
			{
				if(servSock != null)
					servSock.close();
			}
			catch(Exception ex){
				Ilt.myLogger.error(InErrMsgs.getString("IN_SOCKET_CLOSE_ERROR"),ex);
			}
		}		
	}
	
	public static void main(String[] args)
	{
		// The default is used only in the bad-port message: an unset indexbrokerport property
		// makes parseInt(null) throw NumberFormatException, and the process exits with code 1.
		int portnum = 10001;
		// Logging must be configured first, because even the bad-port path below logs through Ilt.
		Ilt = new InLogTrace();
		Ilt.configure();
		
		Ilt.myTracer.info("###########Start Tracing##########");
		Ilt.myTracer.trace("Entering InBroker.main");
		//Get the passed in port
		try
		{
			portnum = Integer.parseInt(System.getProperty("indexbrokerport"));
		}
		catch(NumberFormatException ex)
        {
               Ilt.myLogger.info(MessageFormat.format(InErrMsgs.getString("IN_BROKER_BADPORT_INFO"), Integer.valueOf(portnum)));
               Ilt.myLogger.error(InErrMsgs.getString("IN_BROKER_BADPORT_ERROR"), ex);
               System.exit(1);
        }
		
		try
		{
			InBroker ins = new InBroker(portnum);
			// run is called directly, not through start, so main stays in the accept loop on its
			// own thread.
			ins.run();
		}
		
		catch(Exception e)
		{
			// run catches its own exceptions, so this path exits with code 2 mostly when building
			// the broker fails.
			Ilt.myLogger.error(InErrMsgs.getString("IN_BROKER_STARTUP_ERROR"), e);
            System.exit(2);
         }
		
	
	}//main
	
	/**
	 * Serves one client connection. CoreHM, scchm and ici are created once per connection and
	 * handed to every SolrjInsDoc it builds, so whatever those documents keep in them lasts across
	 * the files of the session.
	 */
	class InListener extends Thread {
        private Socket sock;
        
        private int timeOut;
        /**
         * Count of files for which processFileQR returned 1; a count above zero is what triggers
         * the commit step after the loop.
         */
        private int indexed = 0;
        private SolrCoreConnectionsHM scchm = null;
        public Map CoreHM = new HashMap();
        public InCommitInfo ici = new InCommitInfo();

        InListener(Socket sock, int timeInMillis) {
               super();
               
               this.sock = sock;
               timeOut = timeInMillis;
               scchm = new SolrCoreConnectionsHM();
               try {
                     // Disabling Nagle's algorithm makes each flushed two-byte reply leave at
                     // once; if setting an option fails, the connection goes on with the default
                     // values.
                     this.sock.setTcpNoDelay(true);
                     this.sock.setSoTimeout(timeOut);
               } catch (SocketException ex) {
               }
        }
        
        public void run() {
               DataOutputStream dout = null;
               DataInputStream din = null;
               SolrjInsDoc doc = null;
               boolean done = false;
               boolean skip = false;
               boolean connected = false;
               short msg_type = -1;
               int stop_count = 0;
               long threadId = Thread.currentThread().getId();
              
               Ilt.myTracer.trace("Entering InBroker.InListener.run()");
              
               try {
                     dout = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
                     // The client is told the connection succeeded before anything is read from
                     // it.
                     InMsgs.send_msg_conn_req_success(dout);
                    
                     Ilt.myLogger.debug(MessageFormat.format(InErrMsgs.getString("IN_BROKER_CONNREQACK_INFO"), Long.valueOf(threadId)));

                     BufferedInputStream bin = new BufferedInputStream(sock.getInputStream());
                     din = new DataInputStream(bin);

                     // Only protocol errors count toward MAX_FAILS. A closed connection makes
                     // every later read return -10, so such a session ends after 100 failure
                     // replies.
                     while (!done && !interrupted() && stop_count < MAX_FAILS) {
                           try {
                        	   Ilt.myLogger.debug(MessageFormat.format(InErrMsgs.getString("IN_BROKER_EXPMSG_INFO"), Long.valueOf(threadId)));

                        	   msg_type = InMsgs.read_msg_type(din, dout);

                               if (msg_type == MSG_END_OF_FILELIST) {
                                     done = true;
                                     skip = true;
                                     Ilt.myLogger.debug(MessageFormat.format(InErrMsgs.getString("IN_BROKER_EOFRCVD_INFO"), Long.valueOf(threadId)));
                               } else if (msg_type == MSG_FILE_INFO) {
                                     Ilt.myLogger.debug(MessageFormat.format(InErrMsgs.getString("IN_BROKER_FIRCVD_INFO"), Long.valueOf(threadId)));
                                     skip = false;
                               } else {
                                     Ilt.myLogger.error(InErrMsgs.getString("IN_PROTOCOL_READ_ERROR"));
                                     // Sends the client an indexing-failure message whose number
                                     // is taken from the text of the IN_PROTOCOL_READ_ERROR
                                     // message.
                                     InErrMsgs.handle_exception("IN_PROTOCOL_READ_ERROR", dout);
                                     skip = true;
                                     stop_count++;
                               }

                               if (!done && !skip) {
                                     Ilt.myTracer.trace("Instantiate Solr Doc on Thread " + threadId);
                                     doc = new SolrjInsDoc();
                                     Ilt.myTracer.trace("Process Solr Doc on Thread " + threadId);
                                    
                                     // processFileQR reads the file's data from din and writes its
                                     // own replies to dout. The Solr host and port come from the
                                     // jettyip and jettyport system properties, read again for
                                     // each file.
                                     int rc = doc.processFileQR(din, dout, System.getProperty("jettyip"), System.getProperty("jettyport"), CoreHM, scchm, threadId, ici);
                                     if (rc == 1) {
                                            indexed++;
                                     } else {
                                            Ilt.myTracer.trace("Failed to process Solr Doc due to previously logged errors on Thread " + threadId);
                                     }
                             
                               }
                         
                       
                           } catch (Exception e) {
                                // An exception while handling one message is logged, and the loop
                                // reads the next message without adding to stop_count.
                                Ilt.myLogger.error(InErrMsgs.getString("IN_BROKER_PROCEXC_ERROR"), e);
                           }
                     }
               } catch (IOException e) {
                     Ilt.myLogger.error(InErrMsgs.getString("IN_BROKER_PROCIOEXC_ERROR"), e);
               } catch (Exception e) {
                     Ilt.myLogger.error(InErrMsgs.getString("IN_BROKER_PROCEXC_ERROR"), e);
               }
		      
             
                    // A session that neither ended with end-of-list nor indexed anything gets no
                    // final message. One that ended normally but indexed nothing only logs that no
                    // commit takes place.
                    if (done || indexed > 0){
                          if (indexed > 0) {
                                 Ilt.myLogger.info(MessageFormat.format(InErrMsgs.getString("IN_BROKER_COMMIT_INFO"), Integer.valueOf(indexed), Long.valueOf(threadId)));
                                
                                 // doc is the last document built in the loop; commit success goes
                                 // to the client only when findFile, given the session's CoreHM,
                                 // returns 1.
                                 if(doc.findFile(CoreHM, threadId, dout)==1)
                               
                                       InMsgs.send_msg_commit_success(dout);
                          } else {
                                 Ilt.myLogger.info(MessageFormat.format(InErrMsgs.getString("IN_BROKER_NOCOMMIT_INFO"), Long.valueOf(threadId)));

                     }
                   }
                    // The connection is done with, so its socket and streams are closed.
                    try {
                          sock.close();
                    } catch (IOException e) {
                    }
        }
    
   }
                
	}
