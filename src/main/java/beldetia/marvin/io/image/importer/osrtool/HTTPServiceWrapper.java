/*
 * Posts image bytes as a multipart form to a configured URL and returns the response text as
 * bytes. The setters fill in the URL, file name and content type, and isAvailable depends only on
 * the URL having been set. Failures are not thrown; they are kept for getException until the next
 * call.
 */
package beldetia.marvin.io.image.importer.osrtool;

import beldetia.marvin.io.util.HTTPClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Base wrapper class for HTTP-based OSR service capable of recognizing chemical structure
 * from image representations.
 */
class HTTPServiceWrapper implements OSRTool{
    
    private String url = null;
    
    private String fileName = null;
    
    private String contentType = null;
    
    /**
     * Holds the failure from the latest getStructureRepresentation call and is cleared at the
     * start of each call.
     */
    private IOException lastException = null;
    
    @Override
    public boolean isAvailable() {
        return url != null;
    }
    
    @Override
    public byte[] getStructureRepresentation(byte[] input) {
        lastException = null;
        if(!isAvailable()) {
            // No URL gives null, while a failed request gives a byte array, possibly empty.
            return null;
        }
        StringBuilder molfile = new StringBuilder();
        
        try {
            URLConnection connect = new URL(url).openConnection();
            // The form field is named "image". A null file name or content type is replaced inside
            // HTTPClient by "imageFile" or "application/octet-stream".
            BufferedReader in = new BufferedReader(new InputStreamReader(HTTPClient.post(connect, "image", new ByteArrayInputStream(input), fileName, contentType)));
            try {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    // Every line is re-terminated with "\n", so CRLF responses come back with LF,
                    // and a last line without a terminator gains one.
                    molfile.append(inputLine).append("\n");
                }
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            // The lines read before the failure, possibly none, are still returned, so only
            // getException shows that the result is incomplete.
            lastException = ex;
        }
        return molfile.toString().getBytes();
    }
    
    @Override
    public IOException getException() {
        return lastException;
    }
    
    void setUrl(String url) {
        this.url = url;
    }
    
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    
}
