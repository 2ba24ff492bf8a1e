package beldetia.marvin.io.image.encoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is used to encode images into a string of bytes.
 * This class provides the basic functionalities of
 * <code>JPEG</code>, <code>PNG</code>, <code>BMP</code> and <code>PPM</code>
 * encoding.
 */
public abstract class ImageEncoder {

    /**
     * the name of the JPEG format.
     */
    public static final String JPEG_FORMAT_NAME = "jpg";
    /**
     * the name of the PNG format.
     */
    public static final String PNG_FORMAT_NAME = "png";
    /**
     * the name of the BMP format.
     */
    public static final String BMP_FORMAT_NAME = "bmp";
    /**
     * the name of the PPM format.
     */
    public static final String PPM_FORMAT_NAME = "ppm";

    /**
     * Format name used the first time a writer is looked up. The writer is cached after that, so
     * this must be set before the first getImageWriter call.
     */
    protected String writerFormatStr = "";
    private BufferedImage image = null;
    private String molSource = "";
    private String compressionType = null;
    private ImageWriter imageWriter = null;
    /**
     * Filled on the first getImage call and never cleared. A later setImage does not change what
     * is encoded.
     */
    private BufferedImage convertedImage;

    /**
     * Encodes the image data to a string of bytes.
     *
     * @return A string of bytes of the image.
     */
    public final byte[] encode() throws IOException {

        ByteArrayOutputStream bAOStream = null;
        ImageOutputStream outStream = null;

        try {

            bAOStream = new ByteArrayOutputStream();
            outStream = ImageIO.createImageOutputStream(bAOStream);
            // One cached writer serves every encode. setOutput rebinds it to the new stream each
            // time.
            ImageWriter imageWriter = getImageWriter();
            imageWriter.setOutput(outStream);
            // The first argument fills the writer's stream-metadata slot. Each createIIOImage call
            // rebuilds the image metadata from scratch.
            imageWriter.write(
                createIIOImage().getMetadata(),
                createIIOImage(),
	    createImageWriterParam()
            );
            // Not every writer flushes the image stream's buffer into the byte stream by itself.
            outStream.flush();

            return bAOStream.toByteArray();
        } finally {
            // Runs even when write throws, so the image stream is always closed.
            if (outStream != null) {
                outStream.close();
            }
            if (bAOStream != null) {
                bAOStream.close();
            }
        }
    }

    /**
     * Create a buffered image to encode.
     * This method can be used when it is necessary to manipulate the image,
     * e.g. convert it to the desired image type.
     *
     * @param  image the buffered image.
     * @return the buffered image that will be encoded.
     */
    protected BufferedImage createImage(BufferedImage image) {
        return image;
    }

    /**
     * Return the buffered image to encode.
     *
     * @return the buffered image that will be encoded
     * @see    #createImage(BufferedImage)
     */
    public BufferedImage getImage() {
        // The conversion runs at most once. Subclasses that override createImage are called only
        // here.
        if (convertedImage == null) {
            convertedImage = createImage(image);
        }

        return convertedImage;
    }

    /**
     * Set the buffered image that will be converted to a string of bytes.
     * It is not guaranteed that the buffered image will be encoded.
     * Since the buffered image can be manipulated before encoding.
     *
     *
     * @param image the buffered image.
     */
    public void setImage(BufferedImage image) {
        this.image = image;
    }

    /**
     * Set the source structure that will be
     * saved into the metadata of the encoded image.
     *
     * @param source A source structure
     */
    public void setMolSource(String source) {
        this.molSource = source;
    }

    /**
     * Returns the source structure that
     * will be saved into the metadata of the encoded image.
     *
     * @return The source structure
     */
    public String getMolSource() {
        return molSource;
    }

    /**
     * Returns a <code>List</code> of compression types which can be used 
     * while encoding.
     *
     * @return a <code>List</code> of compression types
     *         or <code>null</code> if the image writer
     *         could not be created.
     */
    public List getCompressionTypes() {
        try {
            // Null comes only from a failed writer lookup.
            return Arrays.asList(getImageWriter().getDefaultWriteParam().getCompressionTypes());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Set the compression type that will be used while encoding.
     *
     * @param compressionType the compression type
     */
    public void setCompressionType(String compressionType) {
        List compressionTypes = getCompressionTypes();

        // Rejects any type the writer does not list, null included. The stored type is changed
        // only when the check passes.
        if ((compressionTypes == null) || !compressionTypes.contains(compressionType)) {
            throw new IllegalArgumentException("The compressionType " + compressionType + " is invalid for " + JPEG_FORMAT_NAME + ".");
        }

        this.compressionType = compressionType;
    }

    /**
     * Returns the compression type that is used while encoding.
     *
     * @return the compression type
     */
    public String getCompressionType() {
        return compressionType;
    }

    /**
     * Create an <code>ImageWriter</code> for a given format.
     *
     * @param format the format name
     */
    protected ImageWriter createImageWriter(String format) throws IOException {
        Iterator iter = ImageIO.getImageWritersByFormatName(format);

        if (iter.hasNext()) {
            // Only the first registered writer for the format is used. Storing it here lets later
            // getImageWriter calls skip the lookup.
            imageWriter = (ImageWriter) iter.next();
            return imageWriter;
        } else {
            throw new IOException("The writer for " + format + " coud not be created.");
        }
    }

    /**
     * Returns the <code>ImageWriter</code> for the current format.
     *
     * @return the <code>ImageWriter</code>
     */
    protected ImageWriter getImageWriter() throws IOException {
        if (imageWriter != null) {
            return imageWriter;
        } else {
            return createImageWriter(writerFormatStr);
        }
    }

    /**
     * Create the <code>ImageWriteParam</code> used while encoding.
     *
     * @return the <code>ImageWriteParam</code>
     */
    protected ImageWriteParam createImageWriterParam() throws IOException {
        return getImageWriter().getDefaultWriteParam();
    }

    /**
     * Create a <code>IIOMetadata</code> object for the image.
     *
     * @return the meta data object
     */
    protected IIOMetadata createIIOMetaData() throws IOException {
        return createIIOMetaData(false);
    }

    /**
     * Create a <code>IIOMetadata</code> object for the image.
     *
     * @param compress use ZIP compression
     *
     * @return the meta data object
     */
    protected IIOMetadata createIIOMetaData(boolean compress) throws IOException {
        ImageWriter iw = getImageWriter();

        // Defaults are built for the converted image, so a subclass that changes the pixel type in
        // createImage gets matching metadata.
        IIOMetadata outData = iw.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(getImage()), createImageWriterParam());

        // Writers without metadata support return null, and some (BMP) return read-only metadata
        // that can't take the text entry. With no source structure, the defaults are used unchanged.
        if ((outData == null) || outData.isReadOnly() || molSource.equals("")) {
            return outData;
        }

        IIOMetadataNode tree = (IIOMetadataNode) outData.getAsTree("javax_imageio_1.0");
        for (int i = tree.getChildNodes().getLength() - 1; i >= 0; i--) {
            // Only Text children stay in the tree that setFromTree writes back below. Counting down,
            // a removal shifts no child that is still to be checked.
            if (!tree.getChildNodes().item(i).getNodeName().equals("Text")) {
                tree.removeChild(tree.getChildNodes().item(i));
            }
	}

        Node textNodes = null;
        NodeList textNodeList = tree.getElementsByTagName("Text");
        // Reuses an existing Text node, so the new entry sits beside any text already there.
        // Otherwise a Text node is created.
        if (textNodeList != null && textNodeList.getLength() != 0) {
	    textNodes = textNodeList.item(0);
        } else {
	    textNodes = new IIOMetadataNode("Text");
            tree.appendChild(textNodes);
        }
	
        IIOMetadataNode tEntry = new IIOMetadataNode("TextEntry");
        tEntry.setAttribute("keyword", "molSource");
        // Encoding to ASCII turns unmappable characters into '?', so the stored value matches the
        // "ascii" encoding attribute.
        tEntry.setAttribute("value", new String(getMolSource().getBytes("ascii")));
        tEntry.setAttribute("encoding", "ascii");
        tEntry.setAttribute("language", "EN-US");
        // The no-argument overload always passes false, giving "none".
        tEntry.setAttribute("compression", compress ? "zip" : "none");
        textNodes.appendChild(tEntry);

        outData.setFromTree("javax_imageio_1.0", tree);

        return outData;
    }

    /**
     * Create a list of thumb nail images, to be contained in the encoded image.
     * By default the list is <code>null</code>. If you want to save thumb nail
     * images you should override this method.
     *
     * @return null
     */
    protected List getThumbnails() {
        // Null means no thumbnails, which IIOImage accepts.
        return null;
    }

    /**
     * Create a <code>IIOImage</code> object of the image data.
     *
     * @return the <code>IIOImage</code>
     */
    private IIOImage createIIOImage() throws IOException {
        // The metadata is built from the same converted image that is passed here.
        return new IIOImage(getImage(), getThumbnails(), createIIOMetaData());
    }
}
