/*
 * Registers the TGA writer with Image IO under the same names, suffix and MIME type as
 * TGAReaderSpi. It writes to an ImageOutputStream and names TGAReaderSpi as its reader.
 */
package nl.zalrerio.tga;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;

public class TGAWriterSpi extends ImageWriterSpi {

    public TGAWriterSpi() {
        super("zalrerio", "1.0", new String[] {"tga", "TGA"}, new String[] {"tga"},
                new String[] {"image/x-tga"}, TGAWriter.class.getName(), STANDARD_OUTPUT_TYPE,
                new String[] {TGAReaderSpi.class.getName()},
                false, null, null, null, null, false, null, null, null, null);
    }

    /** Any image can be written: its pixels are taken as ARGB. */
    @Override
    public boolean canEncodeImage(ImageTypeSpecifier type) {
        // No image type is refused, so Image IO may offer this writer any image.
        return true;
    }

    @Override
    public ImageWriter createWriterInstance(Object extension) throws IOException {
        // The extension is ignored; each call gets a new writer.
        return new TGAWriter(this);
    }

    @Override
    public String getDescription(Locale locale) {
        return "Truevision TGA image writer";
    }

}
