/*
 * Wraps one socket handle, which is a native file descriptor, a TCP Socket or a UDP
 * DatagramSocket, and records the kind in type. Each constructor sets only its matching field, so
 * sockFd stays -1 or the socket fields stay null.
 */
package com.dorrelia.api.models;

import java.net.DatagramSocket;
import java.net.Socket;

public class ProtectSocket {
	public enum Type {
		FILEDESCRIPTOR, TCPSOCK, UDPSOCK
	};

	public Type type;
	// Socket native file descriptor
	public int sockFd = -1;
	// Socket java
	public Socket sockTCP = null;
	public DatagramSocket sockUDP = null;

	public ProtectSocket(int fd) {
		type = Type.FILEDESCRIPTOR;
		sockFd = fd;
	}

	public ProtectSocket(Socket tcpSocket) {
		type = Type.TCPSOCK;
		sockTCP = tcpSocket;
	}

	public ProtectSocket(DatagramSocket udpSocket) {
		type = Type.UDPSOCK;
		sockUDP = udpSocket;
	}

	@Override
	public String toString() {
		String res = "";
		switch (type) {
		case FILEDESCRIPTOR:
			res = "File Descriptor(" + sockFd + ")";
			break;
		case TCPSOCK:
			res = "TCP Socket(" + sockTCP + ")";
			break;
		case UDPSOCK:
			res = "UDP Socket(" + sockUDP + ")";
			break;
		}
		return res;
	}
}
