package com.dorrelia.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Robolectric shadow standing in for the Android host's LocalSocket, which does not work under
 * Robolectric: a filesystem-namespace socket becomes this machine's unix-domain socket (JDK 17
 * SocketChannel). The stream carries bytes only; file descriptors cannot travel, so none are sent
 * or received. A path too long for AF_UNIX is reached through a short link to its folder in /tmp.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private static final int MAX_PATH = 100;
    private SocketChannel channel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        Path path = Path.of(endpoint.getName());
        Path link = null;
        if (path.toString().length() > MAX_PATH) {
            link = Files.createTempDirectory(Path.of("/tmp"), "xnv").resolve("d");
            Files.createSymbolicLink(link, path.getParent());
            path = link.resolve(path.getFileName());
        }
        SocketChannel opened = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            opened.connect(UnixDomainSocketAddress.of(path));
            channel = opened;
        } catch (IOException e) {
            opened.close();
            throw e;
        } finally {
            // A connected socket no longer needs its path.
            if (link != null) {
                Files.delete(link);
                Files.delete(link.getParent());
            }
        }
    }

    @Implementation
    protected boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    /** Reads straight from the channel, so a blocked read does not hold up a write. */
    @Implementation
    protected InputStream getInputStream() throws IOException {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining())
                    channel.write(buffer);
            }
        };
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
    }

    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() throws IOException {
        return null;
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null)
            channel.close();
    }
}
