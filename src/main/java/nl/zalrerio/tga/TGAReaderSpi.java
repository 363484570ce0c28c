/*
 * Registers a TGA reader with Image IO under the names tga and TGA, the suffix tga and the MIME
 * type image/x-tga. It reads from an ImageInputStream and names TGAWriterSpi as its writer.
 */
package nl.zalrerio.tga;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public class TGAReaderSpi extends ImageReaderSpi {

    public TGAReaderSpi() {
        super("zalrerio", "1.0", new String[] {"tga", "TGA"}, new String[] {"tga"},
                new String[] {"image/x-tga"}, TGAReader.class.getName(), STANDARD_INPUT_TYPE,
                new String[] {TGAWriterSpi.class.getName()},
                false, null, null, null, null, false, null, null, null, null);
    }

    /**
     * TGA files have no signature, so the header is read and checked as TGAHeader does, and
     * the stream is put back where it was.
     */
    @Override
    public boolean canDecodeInput(Object source) throws IOException {
        if (!(source instanceof ImageInputStream)) {
            return false;
        }
        ImageInputStream in = (ImageInputStream)source;
        // The mark here and the reset in finally put the stream back whether the header parses or
        // an exception of any kind escapes.
        in.mark();
        try {
            TGAHeader.fromDataInput(in);
            return true;
        } catch (IOException ioe) {
            return false;
        } finally {
            in.reset();
        }
    }

    @Override
    public ImageReader createReaderInstance(Object extension) throws IOException {
        // The extension is ignored; each call gets a new reader.
        return new TGAReader(this);
    }

    @Override
    public String getDescription(Locale locale) {
        return "Truevision TGA image reader";
    }

}
