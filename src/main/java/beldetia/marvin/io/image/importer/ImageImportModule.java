package beldetia.marvin.io.image.importer;

import beldetia.common.util.ByteVector;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.image.importer.osrtool.OSRTool;
import beldetia.marvin.io.image.importer.osrtool.OSRTools;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is used to read image files.
 * An example:
 * <pre>
 * <code>
 * MolImportModule mimIn;
 * Molecule mol;File mfile = new File("Test1.png");
 * MRecord mrecord = MRecord.loadFile(mfile);
 * mimIn = mrecord.getMolImportModule();
 * mol = (Molecule)mimIn.createMol();
 * mimIn.readMol(mol);
 * </code>
 * </pre>
 * It is advised to read images in files with
 * {@link beldetia.marvin.io.MRecord} or
 * {@link beldetia.marvin.io.MFileIterator} in order to take advantage
 * of the capabilities of the MRecord stuff. For messages that may occur
 * during reading images use the following method:
 * <pre>
 * <code>
 * MolFormatException mfe = mimIn.getMessage();
 * if(mfe != null) {
 * report(mfe);
 * }
 * </code>
 * </pre>
 */
public class ImageImportModule extends MolImportModule {

    private MolImportModule delegateImportModule = null;
    private String serviceUrl = null;
    /**
     * After the first initMolImport, later calls do nothing, even with another stream.
     */
    private boolean initialized = false;
    private final static String SERVICE_URL_OPTION = "imageImportServiceURL";

    public ImageImportModule() {
    }

    @Override
    public boolean readMol(Molecule m) throws MolFormatException, IOException {
        return (delegateImportModule == null) ? false : delegateImportModule.readMol(m);
    }

    @Override
    public Molecule createMol() {
        return (delegateImportModule == null) ? new Molecule()
                : delegateImportModule.createMol();
    }

    /**
     * Imports the following parameters
     * <code>
     * imageImportServiceURL=[image import web service endpoint]
     * </code>
     */
    @Override
    public void setOptions(String options) throws IllegalArgumentException {

        // Example: "x,imageImportServiceURL=U,y" sets serviceUrl to "U" and passes "x,y" on. When
        // the option comes last, "x," is passed on.
        if (options != null && options.contains(SERVICE_URL_OPTION)) {
            int idx = options.indexOf(SERVICE_URL_OPTION);
            //remove the service URL option from the options passed on
            int idx2 = options.indexOf(",", idx);
            StringBuilder ops = new StringBuilder();
            ops.append(options.substring(0, idx));
            if (idx2 != -1 && idx2 < options.length() - 1) {
                ops.append(options.substring(idx2 + 1));
            }
            // The +1 skips the one separator character after the option name.
            serviceUrl = options.substring(idx + SERVICE_URL_OPTION.length() + 1,
                    idx2 == -1 ? options.length()
                            : idx2);
            options = ops.toString();
        }
        // Before initMolImport the delegate is null, so the remaining options are not forwarded.
        if (delegateImportModule != null && options != null && !options.isEmpty()) {
            delegateImportModule.setOptions(options);
        }
    }

    /**
     * Initializes the import from a molecule record.
     *
     * @param mr the molecule record.
     * @param opts the import options.
     * @exception IOException if an I/O error occurs
     * @throws MolFormatException on parsing errors.
     */
    public void initMolImport(MRecord mr, String opts) throws IOException,
            MolFormatException {
        final String st = mr.getString();
        final String enc = mr.getEncoding();

        // just to be sure that the encoding will not be the default: without one, each char is
        // one byte, as the image record reader decoded it
        final byte[] bb = enc != null ? st.getBytes(mr.getEncoding())
                : st.getBytes("ISO-8859-1");
        final ByteArrayInputStream bais = new ByteArrayInputStream(bb);
        initMolImport(new MolInputStream(bais, mr.getFormat(), enc, opts));
    }

    /**
     * Initialize import classes.
     *
     * @param mis molinputstream
     * @throws IOException on open errors.
     * @throws MolFormatException on parsing errors.
     */
    @Override
    public synchronized void initMolImport(final MolInputStream mis) throws IOException, MolFormatException {
        if (initialized) {
            return;
        }
        MolInputStream molStream = null;
        List<String> imageFormats = Arrays.asList("osraimage", "jpeg", "png", "ppm", "svg");
        // Other formats leave the delegate null, so reads report nothing.
        if (imageFormats.contains(mis.getFormat())) {
            byte[] source = null;
            IOException ex = null;
            //Resolve Structure on possible source file if exist
            if (!mis.getFormat().equals("osraimage")) {
                try {
                    source = readSourceFromImage(mis);
                } catch (IOException e) {
                    ex = e;
                }
            }
            // An empty embedded source counts as absent.
            if (source == null || source.length == 0) {
                //resolve by known structure recognizer tool set
                List<OSRTool> osrTools = new ArrayList<>(2);
                collectOSRTools(mis, osrTools);
                if (osrTools.isEmpty()) {
                    ex = new IOException(
                            "There are not any Optical Structure Recognizer tool (e.g.: OSRA) available in your envrionment.", ex);
                } else {
                    // Tools run in list order, the service tool before the built-in one. The first
                    // non-empty result stops further calls, but ex always holds the exception of
                    // the last tool that ran.
                    for (OSRTool osrTool : osrTools) {
                        if (osrTool.isAvailable() && (source == null || source.length == 0)) {
                            source = osrTool.getStructureRepresentation(getStreamData(mis));
                            ex = osrTool.getException();
                        }
                    }

                }

            }
            // An exception fails the import even when a source was produced.
            if (source == null || ex != null) {
                if (ex != null) {
                    throw ex;
                }
                throw new MolFormatException("Molecule could not be imported from this image:" + mis.getPath());
            }
            // The delegate format is detected from the recognized source bytes, not from the
            // image.
            molStream = new MolInputStream(new ByteArrayInputStream(source));
            delegateImportModule = MFileFormatUtil.getFormat(molStream.getFormat()).createImportModule();

        }
        // molStream is null only when the delegate is null too, so the delegate never receives a
        // null stream.
        if (delegateImportModule != null) {
            delegateImportModule.initMolImport(molStream);
        }
        // Set even when the format was not an image format.
        initialized = true;
    }

    private void collectOSRTools(final MolInputStream is, List<OSRTool> osrTools) throws IOException {
        // An empty name makes the content type fall back to sniffing the stream.
        String filename = "";
        if (is.getPath() != null) {
            // Backslashes are normalized so Windows-style paths also yield the file name.
            String tmpFilePath = is.getPath().replace("\\", "/");
            if (tmpFilePath.lastIndexOf("/") != -1) {
                filename = tmpFilePath.substring(tmpFilePath.lastIndexOf("/") + 1);
            } else {
                filename = tmpFilePath;
            }
        }
        String contentType = URLConnection.guessContentTypeFromName(filename);
        if (contentType == null || contentType.isEmpty()) {
            // guessContentTypeFromStream returns null for streams without mark support. A null
            // type is passed to the tool lookup as is.
            contentType = URLConnection.guessContentTypeFromStream(is);
        }
        // Added first, so the service tool is tried before the built-in one.
        OSRTool serviceTool = OSRTools.getOSRTool(serviceUrl, filename, contentType);
        if (serviceTool.isAvailable()) {
            osrTools.add(serviceTool);
        }
        OSRTool builtInTool = OSRTools.getOSRTool();
        if (builtInTool.isAvailable()) {
            osrTools.add(builtInTool);
        }
    }

    /**
     * Reads the source structure from an image file ancillary
     * chunk if it exists.
     *
     * @param is the input stream
     * @return A string of bytes of the source file.
     * @exception IOException io exception.
     */
    protected byte[] readSourceFromImage(InputStream is) throws IOException {
        // Null makes initMolImport fall back to the recognition tools.
        return null;
    }

    @Override
    public boolean isDocumentImporter() {
        return (delegateImportModule == null) ? false : delegateImportModule.isDocumentImporter();
    }

    @Override
    public MDocument readDocument(MDocument doc) throws IOException {
        return (delegateImportModule == null) ? null : delegateImportModule.readDocument(doc);
    }

    @Override
    public int getLineCount() {
        return (delegateImportModule == null) ? 0 : delegateImportModule.getLineCount();
    }

    /**
     * Returns the stream data encoded in a byte array
     *
     * @param is the input stream.
     *
     * @return the stream data encoded in a byte array
     */
    protected byte[] getStreamData(final InputStream is) throws IOException {
        InputStream isWrapper = is;
        ByteVector baos = new ByteVector();

        // Streams without mark support are wrapped, and reset then rewinds only the wrapper.
        if (!isWrapper.markSupported()) {
            isWrapper = new BufferedInputStream(isWrapper);
        }
        // mark the whole stream so it can be reset after reading
        isWrapper.mark(Integer.MAX_VALUE);

        byte[] readBuffer = new byte[100];
        int readCount;
        while ((readCount = isWrapper.read(readBuffer)) != -1) {
            // copyOf trims the last, partly filled buffer to readCount bytes. For example, a
            // 250-byte stream adds 100, 100 and 50 bytes.
            baos.addElements(Arrays.copyOf(readBuffer, readCount));
        }

        // reset mark
        isWrapper.reset();
        return baos.toArray();
    }
}
