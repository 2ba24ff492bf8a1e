/*
 * Reads the whole input stream into a single record, keeping the raw bytes as an ISO-8859-1
 * string. A record is produced only when the reader's file pointer is zero; at any other position
 * nextRecord returns null.
 */
package beldetia.marvin.io.image.recordreader;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageRecordReader extends AbstractMRecordReader {

    public ImageRecordReader(InputStream istream, String enc) throws IOException {
        super(istream, enc);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        long curpos = getFilePointer();
        // A nonzero position counts as end of input.
        if (curpos != 0)
            return null;

        //read in the whole stream
        int len = 0;
        final ArrayList<Byte> buf = new ArrayList<Byte>();
        final byte[] sbuf = new byte[1];
        int readBytes = 0;
        // Reads one byte per call until read returns -1; a zero return just repeats the loop.
        while (readBytes > -1) {
            readBytes = this.getMolInputStream().read(sbuf, 0, 1);
            if (readBytes > 0)
                buf.add(Byte.valueOf(sbuf[0]));
        }
        final byte[] data = new byte[buf.size()];
        for (int i = 0; i < data.length; ++i) 
            data[i] = buf.get(i).byteValue();

        // ISO-8859-1 maps each byte to one char, so binary image data survives in the string.
        return new MRecord(curpos, this.getFilePointer(), len,
                                        new String(data, "ISO-8859-1"), null, new int[] { 0 });
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        // Skipping reads and builds the record in the same way, so it consumes the whole stream
        // too.
        return nextRecord();
    }
}
