// Working replacement for the unserved fr.maxcom library's LocalSingleHttpServer: a small HTTP
// server on 127.0.0.1 (ephemeral port) that serves the files named in getURL(path) to a player,
// decrypting them on the fly through the CipherFactory (GET/HEAD, Range requests answered 206).
// It refuses to be created until fr.maxcom.libmedia.Licensing.allow(Context) has been called.
package fr.maxcom.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import fr.maxcom.libmedia.Licensing;

public class LocalSingleHttpServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final ServerSocket mServerSocket;
    private final Set<String> mPaths = Collections.synchronizedSet(new HashSet<>());
    private final Set<Socket> mClients = Collections.synchronizedSet(new HashSet<>());
    private volatile CipherFactory mCipherFactory;
    private Thread mThread;

    public LocalSingleHttpServer() throws IOException {
        if (Licensing.getAllowedPackage() == null) {
            throw new SecurityException("LocalSingleHttpServer is not licensed for this application");
        }
        mServerSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
    }

    public void setCipherFactory(CipherFactory factory) {
        mCipherFactory = factory;
    }

    public synchronized void start() {
        if (mThread != null) {
            return;
        }
        mThread = new Thread(() -> {
            while (!mServerSocket.isClosed()) {
                try {
                    Socket client = mServerSocket.accept();
                    mClients.add(client);
                    Thread t = new Thread(() -> serve(client), "LocalSingleHttpServer-client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "LocalSingleHttpServer");
        mThread.setDaemon(true);
        mThread.start();
    }

    public synchronized void stop() {
        try {
            mServerSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (mClients) {
            for (Socket s : mClients) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            mClients.clear();
        }
    }

    public String getURL(String filePath) {
        mPaths.add(filePath);
        try {
            return "http://127.0.0.1:" + mServerSocket.getLocalPort() + "/"
                    + URLEncoder.encode(filePath, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            String range = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = line.substring(colon + 1).trim();
                }
            }
            String[] parts = requestLine.split(" ");
            if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
                status(out, "405 Method Not Allowed");
                return;
            }
            String target = parts[1];
            int q = target.indexOf('?');
            String path = URLDecoder.decode((q >= 0 ? target.substring(0, q) : target).substring(1), "UTF-8");
            if (!mPaths.contains(path)) {
                status(out, "404 Not Found");
                return;
            }
            try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                long length = file.length();
                long start = 0;
                long end = length - 1;
                boolean partial = false;
                Matcher m = range == null ? null : RANGE.matcher(range);
                if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                    if (m.group(1).isEmpty()) {
                        // suffix range: the last n bytes
                        start = Math.max(0, length - Long.parseLong(m.group(2)));
                    } else {
                        start = Long.parseLong(m.group(1));
                        if (!m.group(2).isEmpty()) {
                            end = Math.min(end, Long.parseLong(m.group(2)));
                        }
                    }
                    if (start >= length || start > end) {
                        out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                                + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        return;
                    }
                    partial = true;
                }
                String type = URLConnection.guessContentTypeFromName(path);
                StringBuilder h = new StringBuilder("HTTP/1.1 ").append(partial ? "206 Partial Content" : "200 OK")
                        .append("\r\nContent-Type: ").append(type != null ? type : "application/octet-stream")
                        .append("\r\nAccept-Ranges: bytes\r\nContent-Length: ").append(end - start + 1);
                if (partial) {
                    h.append("\r\nContent-Range: bytes ").append(start).append('-').append(end).append('/').append(length);
                }
                h.append("\r\nConnection: close\r\n\r\n");
                out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
                if (parts[0].equals("GET") && length > 0) {
                    send(file, start, end, out);
                }
                out.flush();
            }
        } catch (Exception e) {
            // the player closed the connection, or the file could not be read or decrypted
        } finally {
            mClients.remove(client);
        }
    }

    /** Decrypts bytes start..end (inclusive) of the file to out. */
    private void send(RandomAccessFile file, long start, long end, OutputStream out) throws Exception {
        Cipher cipher = mCipherFactory.getCipher();
        long block = start / 16;
        if (block > 0) {
            byte[] iv = cipher.getIV();
            byte[] counter = new BigInteger(1, iv).add(BigInteger.valueOf(block)).toByteArray();
            byte[] rebased = new byte[iv.length];
            // big-endian add, keeping the low iv.length bytes (wraps like the counter does)
            for (int i = 1; i <= rebased.length && i <= counter.length; i++) {
                rebased[rebased.length - i] = counter[counter.length - i];
            }
            cipher = mCipherFactory.rebaseCipher(rebased);
        }
        file.seek(block * 16);
        int skip = (int) (start - block * 16);
        long remaining = end - start + 1;
        byte[] buf = new byte[64 * 1024];
        while (remaining > 0) {
            int n = file.read(buf);
            // a provider may hold back a partial last block until doFinal
            byte[] plain = n > 0 ? cipher.update(buf, 0, n) : cipher.doFinal();
            if (plain != null) {
                int off = Math.min(skip, plain.length);
                skip -= off;
                int len = (int) Math.min(plain.length - off, remaining);
                out.write(plain, off, len);
                remaining -= len;
            }
            if (n <= 0) {
                break;
            }
        }
    }

    private static void status(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
