/*
 * Sends one framed message over a new TCP connection and reads back one framed reply. Each frame
 * is an 8-byte big-endian header holding a tag and a body length, followed by the body bytes;
 * write uses the message id as the tag, and read then overwrites tag and len with the reply's
 * values. A helper thread closes the socket after about ten seconds unless cancelled, which
 * unblocks a stalled read, and any failure yields an empty string.
 */
package com.teltezo.comm.net;

import com.teltezo.comm.ULogger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * TLV工具。
 * 
 * TLV(8bytes) + data
 * T:int L:int data:utf-8
 */
public class TLV {
	public static String sendMsg(String ip, int port, int msgid, String msg) {
		String rsp = "";
		
		try {
			Socket sock = new Socket(ip, port);
			InputStream ins=sock.getInputStream();
			OutputStream outs=sock.getOutputStream();
			TLV tlv = new TLV();
			// The thread starts in its constructor, so the ten-second clock runs from here; cancel
			// is called only after the reply has been read.
			TimeoutThread thread = new TimeoutThread(sock);
			tlv.tag = msgid;
			tlv.write(outs, msg);
			rsp = tlv.read(ins);
			thread.cancel();
			ins.close();
			outs.close();
			sock.close();
		}
		catch (Exception ex) {
			ULogger.e(ex);
		}
		
		return rsp;
	}
	
	private TLV() {		
	}
	
	private static final int HEADER_LEN = 8;	// T(int)L(int)
	
	private int tag = 0;
	private int len = 0;
	
	private String read(InputStream ins) throws Exception {
		String rsp = "";
        byte lenbuf[] = new byte[HEADER_LEN];
        int recv_cnt = ins.read(lenbuf);
        
        // The reply is decoded only when one read returns the full 8-byte header; otherwise, or
        // when len is 0 or negative, an empty string is returned.
        if (recv_cnt == HEADER_LEN) {
        	ByteBuffer bb = ByteBuffer.wrap(lenbuf).order(ByteOrder.BIG_ENDIAN);
        	tag = bb.getInt();
        	len = bb.getInt();
        	
        	if (len> 0) {
    			ByteArrayOutputStream bos = new ByteArrayOutputStream();
    			recv_cnt = 0;
    			byte buf[] = new byte[10240];
    			
    			while (recv_cnt < len) {
    				// Asks for at most the bytes still owed; e.g. len 25000 reads 10240, 10240 and
    				// then 4520, and end of stream before that throws EOFException.
    				int cnt = ins.read(buf, 0, Math.min(buf.length, len - recv_cnt));
    				if (cnt < 0) {
    					throw new EOFException();
    				}
    				bos.write(buf, 0, cnt);
    				recv_cnt += cnt;
    			}
    			
    			rsp = new String(bos.toByteArray(), "utf-8").trim();
        	}
        }
        
        return rsp;
	}
	
	private void write(OutputStream outs, String msg) throws Exception {
    	ByteBuffer bb = ByteBuffer.allocate(HEADER_LEN);
    	// len is the encoded byte count in the platform default charset, not the character count.
    	byte data[] = (msg != null) ? msg.getBytes() : new byte[0];
    	len = data.length;

    	bb.order(ByteOrder.BIG_ENDIAN)
    		.putInt(tag)
    		.putInt(len); 
    	outs.write(bb.array());
    	outs.write(data);
	}
	
	private static class TimeoutThread extends Thread {
		public TimeoutThread(Socket sock) {
			mSock = sock;
			mRunning = false;
			this.start();
		}
		
		public void cancel() {
			mRunning = false;
		}
		
		@Override
		public void run() {
			mRunning = true;
			  
			try {
				// Checks the flag once a second for ten rounds, so only an uncancelled full run
				// closes the socket.
				for (int i=0; i<10; ++i) {
					if (!mRunning) {
						return;
					}
					Thread.sleep(1000);
				}

				mSock.close();
			} catch (Exception ex) {
			}
		}
		
		private Socket mSock;
		private boolean mRunning;
	}
}
