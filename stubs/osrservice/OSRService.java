/*
 * A stand-in for the OSR web service, for tests and tries on this machine. It takes the "image"
 * part of a multipart/form-data POST, runs the real recognizer, the Debian program osra, on it
 * and answers with its SDF output.
 */
package osrservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class OSRService {

    /**
     * Listens on 127.0.0.1 at the port; 0 takes a free one.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", OSRService::recognize);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void recognize(HttpExchange exchange) throws IOException {
        int status = 400;
        byte[] body = "No image part in a multipart/form-data POST\n".getBytes(StandardCharsets.US_ASCII);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] image = null;
        if ("POST".equals(exchange.getRequestMethod()) && type != null && type.contains("boundary=")) {
            image = imagePart(exchange.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9));
        }
        if (image != null) {
            Path file = Files.createTempFile("osrservice", ".img");
            try {
                Files.write(file, image);
                Process osra = new ProcessBuilder("osra", "-f", "sdf", file.toString())
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                byte[] sdf = osra.getInputStream().readAllBytes();
                if (osra.waitFor() == 0 && sdf.length > 0) {
                    status = 200;
                    body = sdf;
                } else {
                    status = 422;
                    body = "osra recognized no structure in the image\n".getBytes(StandardCharsets.US_ASCII);
                }
            } catch (InterruptedException e) {
                status = 500;
                body = "interrupted\n".getBytes(StandardCharsets.US_ASCII);
            } finally {
                Files.delete(file);
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The bytes of the part named "image", or null. ISO-8859-1 keeps one char a byte.
     */
    private static byte[] imagePart(byte[] request, String boundary) {
        String text = new String(request, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int end = text.indexOf("\r\n" + delimiter, start + delimiter.length());
            int headersEnd = text.indexOf("\r\n\r\n", start);
            if (end < 0 || headersEnd < 0) {
                return null;
            }
            if (headersEnd < end && text.substring(start, headersEnd).contains("name=\"image\"")) {
                return text.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = end + 2;
        }
        return null;
    }
}
