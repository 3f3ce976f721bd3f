/*
 * Checks two utilities: a zip and unzip round trip through a temporary folder, and one TLV
 * exchange with a peer thread on a local socket. The peer reads one framed message and answers in
 * the same framing, and the test compares the decoded reply.
 */
package com.teltezo.comm;

import static org.junit.Assert.assertEquals;

import com.teltezo.comm.net.TLV;
import com.teltezo.comm.util.KZipUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	/**
	 * JUnit creates the folder before each test and deletes it afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zipRoundTrip() throws Exception {
		File a = tmp.newFile("a.txt");
		// Multibyte UTF-8 text checks that the bytes come back unchanged.
		Files.write(a.toPath(), "天津新闻广播".getBytes("UTF-8"));
		File b = tmp.newFile("b.bin");
		byte[] big = new byte[30000];
		// (byte) i wraps, so the content cycles through every byte value.
		for (int i = 0; i < big.length; i++) big[i] = (byte) i;
		Files.write(b.toPath(), big);
		String zip = tmp.getRoot() + "/x.zip";
		KZipUtil.zip(new String[]{a.getPath(), b.getPath()}, zip);
		// The checks below expect each entry to come out by its bare file name directly under out.
		KZipUtil.unzip(zip, tmp.getRoot() + "/out");
		assertEquals("天津新闻广播", new String(Files.readAllBytes(new File(tmp.getRoot(), "out/a.txt").toPath()), "UTF-8"));
		assertEquals(30000, Files.readAllBytes(new File(tmp.getRoot(), "out/b.bin").toPath()).length);
	}

	/** One TLV message to a peer on this machine, which answers with its own tag and text. */
	@Test
	public void tlvMessageAndReply() throws Exception {
		// Port 0 lets the system pick a free port, which the client reads back from getLocalPort.
		final ServerSocket server = new ServerSocket(0);
		Thread peer = new Thread(() -> {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				// Frame layout: a 4-byte big-endian tag, a 4-byte length, then that many body
				// bytes.
				int tag = in.readInt();
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				// For tag 7 and body 你好 the reply is "tag7:你好".
				byte[] rsp = ("tag" + tag + ":" + new String(body, "UTF-8")).getBytes("UTF-8");
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(frame);
				out.writeInt(tag);
				out.writeInt(rsp.length);
				out.write(rsp);
				s.getOutputStream().write(frame.toByteArray()); // the header in one piece, as TLV reads it
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		peer.start();
		// sendMsg is expected to return the reply body decoded as text.
		assertEquals("tag7:你好", TLV.sendMsg("127.0.0.1", server.getLocalPort(), 7, "你好"));
		// Waits for the peer thread to finish before the server socket is closed.
		peer.join();
		server.close();
	}
}
