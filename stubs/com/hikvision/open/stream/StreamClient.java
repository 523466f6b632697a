// Stand-in for the maker's native stream client. On its own thread it connects to the URL's host and port, asks for
// the URL's path from begin to end time ("PLAY <path> <beginTime> <endTime>", the media server's request line),
// hands its callback the first 40 bytes as the stream header and the rest, in chunks, as stream data, until the
// stream ends or it is stopped. It reports a failure when it can't connect or gets no header.
package com.hikvision.open.stream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class StreamClient {
    public static final int HEADER_LENGTH = 40;

    public interface Callback {
        void onHeader(byte[] header);

        void onData(byte[] data, int len);

        void onFailure(String reason);
    }

    private final String url;
    private final long beginTime;
    private final long endTime;
    private final Callback callback;
    private volatile boolean stopped = false;
    private volatile Socket socket;
    private Thread thread;

    public StreamClient(String url, long beginTime, long endTime, Callback callback) {
        this.url = url;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.callback = callback;
    }

    public void start() {
        thread = new Thread(this::receive, "StreamClient");
        thread.start();
    }

    public void stop() {
        stopped = true;
        try {
            if (socket != null) {
                socket.close();
            }
            if (thread != null && thread != Thread.currentThread()) {
                thread.join(2000);
            }
        } catch (IOException | InterruptedException e) {
            // already closed
        }
    }

    private void receive() {
        try {
            URI uri = new URI(url);
            socket = new Socket(uri.getHost(), uri.getPort());
            socket.getOutputStream().write(("PLAY " + uri.getPath() + " " + beginTime + " " + endTime + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            InputStream in = socket.getInputStream();
            byte[] header = new byte[HEADER_LENGTH];
            try {
                new DataInputStream(in).readFully(header);
            } catch (IOException e) {
                if (!stopped) {
                    callback.onFailure("no stream header from " + url);
                }
                return;
            }
            callback.onHeader(header);
            byte[] chunk = new byte[8192];
            int len;
            while (!stopped && (len = in.read(chunk)) > 0) {
                callback.onData(chunk, len);
            }
        } catch (Exception e) {
            if (!stopped) {
                callback.onFailure(e.toString());
            }
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
