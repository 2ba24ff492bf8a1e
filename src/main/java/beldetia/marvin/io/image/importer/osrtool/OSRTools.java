package beldetia.marvin.io.image.importer.osrtool;

/**
 * Factory class for getting access to structure recognition algorithms
 * implemented as {@link OSRTool}.
 *
 */
public class OSRTools {
    
    /**
     * The tool reports itself available only when url is non-null. A null fileName or contentType
     * falls back to defaults in the upload.
     */
    public static OSRTool getOSRTool(String url, String fileName, String contentType) {
        HTTPServiceWrapper osrTool = new HTTPServiceWrapper();
        osrTool.setUrl(url);
        osrTool.setFileName(fileName);
        osrTool.setContentType(contentType);
        return osrTool;
    }
    
    /**
     * This tool uses the locally installed OSRA executable.
     */
    public static OSRTool getOSRTool() {
        return new OSRAWrapper();
    }
}
