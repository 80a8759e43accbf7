/*
 * Reads and writes the broker's wire protocol, in which every message type and error number
 * travels as a 16-bit big-endian short. Each send writes one short and flushes at once. Failures
 * are logged through InErrMsgs at every layer, so a single failed send or read shows up in the log
 * more than once. The read helpers block until their data arrives, and read_msg_type turns read
 * failures into negative codes that the caller's message switch treats as protocol errors.
 */
package com.ibm.tiam.middleware.indexbroker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class InMsgs {
       /**
        * Reply codes sent to the client; codes 2 and 5 come from the client and are checked in
        * InBroker.
        */
       private static final short MSG_CONN_REQ_SUCCESS = 1;
       private static final short MSG_RCVD_FILE_INFO = 3;
       private static final short MSG_INDEXING_SUCCESS = 4;
       private static final short MSG_END_OF_FILELIST = 5;
       private static final short MSG_COMMIT_SUCCESS = 6;
       /**
        * Returned by read_msg_type when the stream ends; it matches no message type.
        */
       private static final short LOST_INXC_CONN = -10;
       public static final String ENCODING_UTF8 = "UTF-8";

       /**
        * errno goes in the same two-byte slot as a message type, so the client can tell a failure
        * only by its value.
        */
       public static void send_msg_indexing_failure(DataOutputStream dout, short errno) {
              try {
                     sendShort(dout, errno);
              } catch (IOException ex) {
                     InErrMsgs.handle_exception("IN_PROTOCOL_SENDINDFAIL_ERROR", ex);
              } catch (Exception ex) {
                    InErrMsgs.handle_exception("IN_PROTOCOL_SENDINDFAIL_ERROR",ex);
              }
       }

       /**
        * The send_ methods log and swallow every failure, so callers cannot tell whether a send
        * failed, except send_msg_rcvd_file_info, which rethrows it.
        */
       public static void send_msg_conn_req_success(DataOutputStream dout) {
              try {
                     sendShort(dout, MSG_CONN_REQ_SUCCESS);
              } catch (IOException ex) {
                     InErrMsgs.handle_exception("IN_PROTOCOL_SENDCONNSUCCESS_ERROR", ex);
              } catch (Exception ex) {
                     InErrMsgs.handle_exception("IN_PROTOCOL_SENDCONNSUCCESS_ERROR",ex);
              }
       }

       /**
        * Unlike the other sends, this one rethrows after logging, so the caller learns that the
        * acknowledgement failed.
        */
       public static void send_msg_rcvd_file_info(DataOutputStream dout) throws Exception {
              try {
                     sendShort(dout, MSG_RCVD_FILE_INFO);
              } catch (IOException ex) {
                     InErrMsgs.handle_exception("IN_PROTOCOL_SENDRCVDFILEINFO_ERROR", ex);
                     throw ex;
              } catch (Exception ex) {
                     InErrMsgs.handle_exception("IN_PROTOCOL_SENDRCVDFILEINFO_ERROR",ex);
                     throw ex;
              }
       }

       public static void send_msg_indexing_success(DataOutputStream dout) {
              try {
                     sendShort(dout, MSG_INDEXING_SUCCESS);
              } catch (IOException ex) {
                     InErrMsgs.handle_exception("IN_PROTOCOL_SENDINDSUCCESS_ERROR", ex);
              } catch (Exception ex) {
                     InErrMsgs.handle_exception("IN_PROTOCOL_SENDINDSUCCESS_ERROR", ex);
              }
       }

       public static void send_msg_commit_success(DataOutputStream dout) {
              try {
                     sendShort(dout, MSG_COMMIT_SUCCESS);
              } catch (IOException ex) {
                     InErrMsgs.handle_exception("IN_PROTOCOL_SENDCMTSUCCESS_ERROR", ex);
              } catch (Exception ex) {
                     InErrMsgs.handle_exception("IN_PROTOCOL_SENDCMTSUCCESS_ERROR", ex);
              }
       }

       /**
        * len is the value written, not a length. The flush is needed because the stream is
        * buffered; without it the reply could stay in the buffer while the client waits.
        */
       public static void sendShort(DataOutputStream dout, short len) throws Exception {
              try {
                     dout.writeShort(len);
                     dout.flush();
              } catch (IOException ex) {
                     InErrMsgs.handle_exception("IN_PROTOCOL_SENDSHORT_ERROR", ex);
                     // A new IOException is thrown so callers can still catch it by type; the
                     // original exception appears only in the log.
                     throw new IOException();
              } catch (Exception ex) {
                     InErrMsgs.handle_exception("IN_PROTOCOL_SENDSHORT_ERROR", ex);
                     throw new Exception(ex);
              }
       }

       /**
        * Returns the short read, -10 at end of stream, or -1 on any other failure, and never
        * throws.
        */
       public static short read_msg_type(DataInputStream din, DataOutputStream dout) {
              short rc = -1;

              try {
                    return readShort(din, dout);
              } catch (EOFException ex) {
                     InErrMsgs.handle_exception("IN_PROTOCOL_READMSGTYPE_ERROR", ex);
                     return LOST_INXC_CONN;
              } catch (IOException ex) {
                     InErrMsgs.handle_exception("IN_PROTOCOL_READMSGTYPE_ERROR", ex);
              } catch (Exception ex) {
                     InErrMsgs.handle_exception("IN_PROTOCOL_READMSGTYPE_ERROR", ex);
              }

              return rc;
       }

       public static void receiveFully(DataInputStream din, byte[] buff, int off, int len, DataOutputStream dout) throws Exception 
       {
              try {
                     // readFully blocks until exactly len bytes have filled buff from index off,
                     // and throws EOFException if the stream ends first.
                     din.readFully(buff, off, len);
              } catch (IOException ex) {
                  InErrMsgs.handle_exception("IN_PROTOCOL_READMSG_ERROR", ex);
                  throw ex;
              }
       }

       public static int readInt(DataInputStream din, DataOutputStream dout) throws Exception {
              try {
                     // Reads four bytes as one big-endian int.
                     return din.readInt();
              } catch (IOException ex) {
                     InErrMsgs.handle_exception("IN_PROTOCOL_READINT_ERROR",ex);
                     throw ex;
              } catch (Exception ex) {
                     InErrMsgs.handle_exception("IN_PROTOCOL_READINT_ERROR",ex);
                     throw new Exception(ex);
              }
       }

       public static short readShort(DataInputStream din, DataOutputStream dout) throws Exception {
              try {
            	 return din.readShort();
              } catch (EOFException ex) {
                     InErrMsgs.handle_exception("IN_PROTOCOL_READSHORT_ERROR", ex);
                     // End of stream is rethrown as its own type so read_msg_type can tell it
                     // apart from other I/O errors and return -10.
                     throw new EOFException();
              } catch (IOException ex) {
                     InErrMsgs.handle_exception("IN_PROTOCOL_READSHORT_ERROR", ex);
                     throw new IOException();
              } catch (Exception ex) {
                     InErrMsgs.handle_exception("IN_PROTOCOL_READSHORT_ERROR", ex);
                     throw new Exception(ex);
              }
       }
}
