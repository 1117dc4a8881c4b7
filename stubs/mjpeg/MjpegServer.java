// Stand-in for an IP camera: a small MJPEG server on a loopback port. It serves the JPEG files it
// is given, in a loop, as one multipart/x-mixed-replace stream per connection.
// Run: java -cp target/classes mjpeg.MjpegServer PORT FILE.jpg [FILE.jpg ...]
package mjpeg;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class MjpegServer implements Closeable {
    private static final String BOUNDARY = "frame";
    private final ServerSocket server;
    private final List<byte[]> frames;
    private final long intervalMs;

    public MjpegServer(int port, List<byte[]> frames, long intervalMs) throws IOException {
        // Binds to loopback only, so unlike a network camera it can't be reached from another
        // host.
        this.server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        this.frames = frames;
        this.intervalMs = intervalMs;
        Thread acceptor = new Thread(this::accept, "mjpeg-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread client = new Thread(() -> serve(socket), "mjpeg-client");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            // The request is read up to its blank line; any path is served the same stream.
            BufferedReader request = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
            for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
            }
            out.write(("HTTP/1.0 200 OK\r\nCache-Control: no-cache\r\nConnection: close\r\n"
                    + "Content-Type: multipart/x-mixed-replace;boundary=" + BOUNDARY + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            for (int i = 0; !server.isClosed(); i = (i + 1) % frames.size()) {
                byte[] jpeg = frames.get(i);
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(intervalMs);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: MjpegServer PORT FILE.jpg [FILE.jpg ...]");
            System.exit(2);
        }
        List<byte[]> frames = new ArrayList<>();
        for (int i = 1; i < args.length; i++) frames.add(Files.readAllBytes(Paths.get(args[i])));
        MjpegServer server = new MjpegServer(Integer.parseInt(args[0]), frames, 100);
        System.out.println("MJPEG stream at http://127.0.0.1:" + server.getPort() + "/");
        Thread.currentThread().join();
    }
}
