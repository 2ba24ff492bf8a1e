/*
 * Sends a multipart/form-data POST holding a single file part and returns the server's response
 * stream. post creates an instance whose constructor sets the connection flags and content type.
 * It then writes the boundary, the disposition and content-type headers and the input bytes,
 * followed by the closing boundary. Finally it closes the output and opens the response. The
 * output stream is fetched lazily on the first write, so all request properties are already set by
 * then.
 */
package beldetia.marvin.io.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Random;

/**
 * Helper class to emulate multipart html-forms for POST requests.
 * <br><br>
 * For more details, see the
 * <a
 * href="http://www.faqs.org/rfcs/rfc2388.html">RFC2388</a>.
 *
 */
public class HTTPClient {

    // -------------------------------------------------------- data members

    URLConnection connection;

    /**
     * Filled by ensureOutput on first use. URLConnection rejects request property changes once
     * connected, which getting the output stream may cause.
     */
    OutputStream output = null;

    private static Random random = new Random();

    /**
     * Dashes followed by three base-36 random longs. A long can be negative, so a token may
     * contain '-', for example Long.toString(-35, 36) gives "-z".
     */
    String boundary = "---------------------------"
        + randomToken() + randomToken() + randomToken();

    // ----------------------------------------------------- Private Methods


    private void ensureOutput() throws IOException {
        if (this.output == null) {
            this.output = connection.getOutputStream();
            }
        }


    private void writeChar(char c) throws IOException {
        ensureOutput();
        output.write(c);
        }


    private void writeString(String s) throws IOException {
        ensureOutput();
        // getBytes uses the platform default charset, so non-ASCII header text such as file names
        // depends on it.
        output.write(s.getBytes());
        }


    private void writeNewline() throws IOException {
        ensureOutput();
        writeString("\r\n");
        }


    private void writeLine(String s) throws IOException {
        ensureOutput();
        writeString(s);
        writeNewline();
        }


    private static String randomToken() {
        return Long.toString(random.nextLong(), 36);
        }


    private void writeBoundary() throws IOException {
        // Each delimiter is "--" plus the boundary; readResponse appends a further "--" to mark
        // the last one.
        writeString("--");
        writeString(this.boundary);
        }


    private HTTPClient(URLConnection conn) {
        this.connection = conn;

        // doOutput must be true before getOutputStream is called, or the connection refuses to
        // give one.
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type",
            "multipart/form-data; boundary=" + this.boundary);
        }


    private void writeDispositionHeader(String name) throws IOException {
        // This newline ends the boundary line that precedes the header.
        writeNewline();
        writeString("Content-Disposition: form-data; name=\"");
        writeString(name);
        writeChar('"');
        }


    private static void copyStream(InputStream input, OutputStream output)
        throws IOException {

        byte[] buffer = new byte[500000];

        // Holds the input's monitor during the copy, so other code synchronizing on the same
        // stream waits until the copy is done.
        synchronized (input) {
            int read;
            while ((read = input.read(buffer, 0, buffer.length)) >= 0) {
                output.write(buffer, 0, read);
            }
        }

        output.flush();
        buffer = null;
    }


    private void writeFilePart(String fieldName,
                               InputStream input, String fileName,
                               String contentType) throws IOException {
        writeBoundary();
        writeDispositionHeader(fieldName);
        writeString("; filename=\"");
        // Without a file name the part is sent as "imageFile".
        writeString((fileName != null) ? fileName : "imageFile");
        writeChar('"');
        writeNewline();
        writeString("Content-Type: ");
        if (contentType == null || contentType.isEmpty()) {
            contentType = "application/octet-stream";
        }
        writeLine(contentType);
        // writeLine already ended the Content-Type line, so this adds the blank line that
        // separates the part headers from the body.
        writeNewline();
        copyStream(input, output);
        writeNewline();
    }


    private InputStream readResponse() throws IOException {
        writeBoundary();
        writeLine("--");
        // Closing the output finishes the request body before the response is requested. For HTTP
        // connections an error status makes getInputStream throw an IOException.
        output.close();
        return connection.getInputStream();
    }


    private InputStream sendPart(String fieldName,
                                 InputStream input, String fileName,
                                 String contentType) throws IOException {
        writeFilePart(fieldName, input, fileName, contentType);
        return readResponse();
    }


    /**
     * With boundary B, field "image" and no name or type, the body is "--B", CRLF, the header line
     * Content-Disposition: form-data; name="image"; filename="imageFile", CRLF, "Content-Type:
     * application/octet-stream", CRLF, CRLF, the bytes, CRLF, "--B--", CRLF.
     */
    public static InputStream post(URLConnection connection, String fieldName,
                                   InputStream input, String fileName,
                                   String contentType) throws IOException {
        return (new HTTPClient(connection)).sendPart(fieldName, input,
                fileName, contentType);
    }

}
