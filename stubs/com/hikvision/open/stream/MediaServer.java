// Stand-in for the video platform's media server. It listens on a port of 127.0.0.1 and answers each request line
// "PLAY <path> <beginTime> <endTime>" with the stream file that its folder holds for the path, sent in chunks at
// the pace of a playback stream, then closes; for a path it doesn't hold it closes at once. Each request is kept.
package com.hikvision.open.stream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaServer implements Runnable {
    public static final int CHUNK_SIZE = 4096;
    public static final long CHUNK_INTERVAL_MS = 20;

    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final File folder;
    private final ServerSocket serverSocket;

    public MediaServer(File folder) throws IOException {
        this.folder = folder;
        this.serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "MediaServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket), "MediaServer-" + socket.getPort());
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))
                    .readLine();
            if (line == null) {
                return;
            }
            requests.add(line);
            String[] parts = line.split(" ");
            File file = new File(folder, parts.length > 1 ? parts[1] : "");
            if (!parts[0].equals("PLAY") || !file.isFile()) {
                return;
            }
            try (InputStream in = new FileInputStream(file)) {
                byte[] chunk = new byte[CHUNK_SIZE];
                int len;
                while ((len = in.read(chunk)) > 0) {
                    out.write(chunk, 0, len);
                    out.flush();
                    Thread.sleep(CHUNK_INTERVAL_MS);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }
}
