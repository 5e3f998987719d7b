/*
 * Stand-in for the shop's SQL Server, used by the tests and the start command on this machine: the SQL
 * Server Browser on UDP 127.0.0.1:1434, telling clients the TCP port of instance TRACSSE. jTDS 1.3.1
 * (MSSqlServerInfo) sends the single byte 0x02 and reads the reply after its 3-byte header as
 * "key;value;..." pairs, taking "tcp" of the entry whose "InstanceName" matches.
 */
package com.norvatro.shopserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class BrowserServer {
	public static final String INSTANCE = "TRACSSE";
	public static final int PORT = 1434;
	// request types: CLNT_BCAST_EX, CLNT_UCAST_EX (all instances), CLNT_UCAST_INST (one, by name)
	private static final int BCAST_EX = 0x02, UCAST_EX = 0x03, UCAST_INST = 0x04;
	private static final int SVR_RESP = 0x05;

	private final int tdsPort;
	private volatile DatagramSocket socket;

	/** Answers for instance TRACSSE with this TDS port. */
	public BrowserServer(int tdsPort) {
		this.tdsPort = tdsPort;
	}

	public synchronized void start() {
		if (socket != null) return;
		try {
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
		} catch (IOException e) {
			throw new UncheckedIOException("SQL Server Browser stand-in: cannot bind UDP 127.0.0.1:" + PORT, e);
		}
		Thread t = new Thread(this::loop, "sql-browser-" + PORT);
		t.setDaemon(true);
		t.start();
	}

	public synchronized void stop() {
		if (socket != null) socket.close();
		socket = null;
	}

	private void loop() {
		DatagramSocket s = socket;
		byte[] buffer = new byte[1024];
		while (s != null && !s.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				s.receive(request);
				if (request.getLength() < 1) continue;
				int type = buffer[0] & 0xFF;
				if (type == UCAST_INST) {
					String name = new String(buffer, 1, request.getLength() - 1, StandardCharsets.US_ASCII).trim();
					if (name.indexOf('\0') >= 0) name = name.substring(0, name.indexOf('\0'));
					if (!name.equalsIgnoreCase(INSTANCE)) continue;
				} else if (type != BCAST_EX && type != UCAST_EX) {
					continue;
				}
				byte[] reply = reply();
				s.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
			} catch (IOException e) {
				if (s.isClosed()) return;
			}
		}
	}

	private byte[] reply() {
		byte[] text = ("ServerName;LOCALHOST;InstanceName;" + INSTANCE + ";IsClustered;No;Version;10.50.1600.1;tcp;"
				+ tdsPort + ";;").getBytes(StandardCharsets.US_ASCII);
		byte[] reply = new byte[text.length + 3];
		reply[0] = SVR_RESP;
		reply[1] = (byte) text.length;
		reply[2] = (byte) (text.length >> 8);
		System.arraycopy(text, 0, reply, 3, text.length);
		return reply;
	}
}
