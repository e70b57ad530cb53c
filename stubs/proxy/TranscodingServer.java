/*
 * A stand-in for the browser's transcoding server, which can't be had.
 *
 * The browser, in its default way of loading, does not fetch web pages itself: it POSTs an XML
 * <req> to its transcoding server ("proxy.example:18073", path "/WebModule/servlet") and reads back
 * a binary stream of headers, control bytes, blocks and a tag stream (shared/proxy-protocol.md).
 * This small server does that work for real, written from the client's calls: it fetches the
 * pages, turns their HTML into the tag stream, scales the images and answers the commands.
 *
 * It is reached as the HTTP proxy of the emulator's JVM (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so it sees every request the program makes to another host:
 *  - a POST to the servlet path for the server's host (as Host, or as X-Online-Host when it came
 *    to the carrier gateway address) is the protocol (see Protocol);
 *  - any other request is forwarded to its real target (the X-Online-Host when present, else the
 *    absolute URI) and the answer relayed as it comes: the gateway's job, which direct mode needs.
 * The gateway address and the server's host themselves are never connected to.
 *
 * Run: java proxy.TranscodingServer [port] (default 8089); in-process: start(port), getPort(), stop().
 */
package proxy;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TranscodingServer {
    static final String SERVER_HOST = "proxy.example";
    static final String SERVLET_PATH = "/WebModule/servlet";
    static final String GATEWAY_HOST = "10.0.0.172";

    private static final Set<String> HOP_HEADERS = new HashSet<>(Arrays.asList("host", "x-online-host",
            "connection", "proxy-connection", "keep-alive", "te", "trailer", "transfer-encoding", "upgrade",
            "content-length", "proxy-authorization", "expect"));

    private final ServerSocket listener;
    private final Protocol protocol = new Protocol();
    private final Thread acceptor;
    private volatile boolean running = true;

    private TranscodingServer(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::acceptLoop, "transcoding-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static TranscodingServer start(int port) throws IOException {
        return new TranscodingServer(port);
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            listener.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        TranscodingServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("transcoding stand-in on 127.0.0.1:" + server.getPort());
        server.acceptor.join();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket client = listener.accept();
                Thread t = new Thread(() -> serve(client), "stand-in-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    /** One request per connection, answered with Connection: close. */
    private void serve(Socket client) {
        try (Socket s = client) {
            s.setSoTimeout(120000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            HttpRequest req = HttpRequest.read(in, out);
            if (req != null) {
                route(req, out);
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private void route(HttpRequest req, OutputStream out) throws IOException {
        String xOnlineHost = req.header("X-Online-Host");
        boolean absolute = req.target.regionMatches(true, 0, "http://", 0, 7);
        String authority;
        String path;
        if (absolute) {
            int slash = req.target.indexOf('/', 7);
            authority = slash < 0 ? req.target.substring(7) : req.target.substring(7, slash);
            path = slash < 0 ? "/" : req.target.substring(slash);
        } else {
            authority = req.header("Host");
            path = req.target;
        }
        String host = xOnlineHost != null ? xOnlineHost.trim() : authority;
        boolean toUs = !absolute && xOnlineHost == null;
        int query = path.indexOf('?');
        String pathOnly = query < 0 ? path : path.substring(0, query);
        if (req.method.equals("POST") && pathOnly.equals(SERVLET_PATH) && (toUs || isServerHost(host))) {
            byte[] body = protocol.handle(req.body, req.header("User-Agent"));
            answer(out, 200, "application/octet-stream", body);
        } else if (toUs || host == null || host.isEmpty()) {
            answer(out, 404, "text/plain", ("The transcoding stand-in answers POST " + SERVLET_PATH
                    + " and forwards proxy requests.\n").getBytes(StandardCharsets.UTF_8));
        } else if (isForbidden(host)) {
            answer(out, 502, "text/plain", ("No connection is made to " + host + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            forward(req, host, path, out);
        }
    }

    static String hostName(String hostPort) {
        if (hostPort == null) {
            return "";
        }
        String h = hostPort.trim();
        if (h.startsWith("[")) {
            return h.substring(1, Math.max(1, h.indexOf(']')));
        }
        int colon = h.indexOf(':');
        return (colon < 0 ? h : h.substring(0, colon)).toLowerCase();
    }

    static boolean isServerHost(String hostPort) {
        return hostName(hostPort).equals(SERVER_HOST);
    }

    /** The gateway address and the server's own name must never be connected to. */
    static boolean isForbidden(String hostPort) {
        String h = hostName(hostPort);
        return h.equals(GATEWAY_HOST) || h.equals(SERVER_HOST);
    }

    private static Socket connect(String hostPort, int defaultPort) throws IOException {
        String host = hostName(hostPort);
        int port = defaultPort;
        int colon = hostPort.lastIndexOf(':');
        if (colon > hostPort.lastIndexOf(']')) {
            port = Integer.parseInt(hostPort.substring(colon + 1).trim());
        }
        Socket up = new Socket();
        up.connect(new InetSocketAddress(host, port), 15000);
        up.setSoTimeout(120000);
        return up;
    }

    /** The gateway's job: send the request on to its real target and relay the answer as it comes. */
    private static void forward(HttpRequest req, String hostPort, String path, OutputStream out) throws IOException {
        Socket up;
        try {
            up = connect(hostPort, 80);
        } catch (IOException | NumberFormatException e) {
            answer(out, 502, "text/plain", ("Cannot reach " + hostPort + ": " + e.getMessage() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        try (Socket s = up) {
            StringBuilder head = new StringBuilder();
            head.append(req.method).append(' ').append(path.isEmpty() ? "/" : path).append(" HTTP/1.1\r\n");
            head.append("Host: ").append(hostPort).append("\r\n");
            for (String[] h : req.headers) {
                if (!HOP_HEADERS.contains(h[0].toLowerCase())) {
                    head.append(h[0]).append(": ").append(h[1]).append("\r\n");
                }
            }
            if (req.body.length > 0 || req.method.equals("POST") || req.method.equals("PUT")) {
                head.append("Content-Length: ").append(req.body.length).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            OutputStream upOut = s.getOutputStream();
            upOut.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            upOut.write(req.body);
            upOut.flush();
            pipe(s.getInputStream(), out);
        }
    }

    private static void pipe(InputStream from, OutputStream to) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = from.read(buf)) != -1) {
            to.write(buf, 0, n);
            to.flush();
        }
    }

    private static void answer(OutputStream out, int status, String type, byte[] body) throws IOException {
        String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : "Bad Gateway";
        String head = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Request line, headers and body (Content-Length or chunked). */
    static final class HttpRequest {
        String method;
        String target;
        final List<String[]> headers = new ArrayList<>();
        byte[] body = new byte[0];

        String header(String name) {
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) {
                    return h[1];
                }
            }
            return null;
        }

        static HttpRequest read(InputStream in, OutputStream out) throws IOException {
            String line = readLine(in);
            while (line != null && line.isEmpty()) {
                line = readLine(in);
            }
            if (line == null) {
                return null;
            }
            String[] parts = line.split(" ");
            if (parts.length < 2) {
                return null;
            }
            HttpRequest req = new HttpRequest();
            req.method = parts[0].toUpperCase();
            req.target = parts[1];
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    req.headers.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
                }
            }
            if ("100-continue".equalsIgnoreCase(req.header("Expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            String te = req.header("Transfer-Encoding");
            String length = req.header("Content-Length");
            if (te != null && te.toLowerCase().contains("chunked")) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                while (true) {
                    String size = readLine(in);
                    int semi = size == null ? -1 : size.indexOf(';');
                    int n = size == null ? 0 : Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                    if (n == 0) {
                        while ((line = readLine(in)) != null && !line.isEmpty()) {
                            // trailers
                        }
                        break;
                    }
                    body.write(readFully(in, n));
                    readLine(in);
                }
                req.body = body.toByteArray();
            } else if (length != null) {
                req.body = readFully(in, Integer.parseInt(length.trim()));
            }
            return req;
        }

        private static byte[] readFully(InputStream in, int n) throws IOException {
            byte[] b = new byte[n];
            int off = 0;
            while (off < n) {
                int r = in.read(b, off, n - off);
                if (r < 0) {
                    throw new IOException("request body cut short");
                }
                off += r;
            }
            return b;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                if (c != '\r') {
                    b.write(c);
                }
                if (b.size() > 65536) {
                    throw new IOException("header line too long");
                }
            }
            if (c == -1 && b.size() == 0) {
                return null;
            }
            return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }
}
