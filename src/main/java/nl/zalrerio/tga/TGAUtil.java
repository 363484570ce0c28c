/*
 * Convenience entry points for reading and writing TGA images. Reading either parses the header
 * from a stream and decodes with TGAReader's static read, or goes through ImageIO with an
 * ImageInputStream. Writing builds an uncompressed or run-length RGB header with no ID or color
 * map and passes the pixels to TGAWriter. The file overloads open buffered streams and close them
 * in finally blocks, and the write methods return the total number of bytes written.
 */
package nl.zalrerio.tga;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.stream.ImageInputStream;

import nl.zalrerio.io.LittleEndianInputStream;

public final class TGAUtil {

    public static void registerSpis() {
        // Registers the reader and writer providers in the default registry so that ImageIO
        // lookups can find them.
        registerSpis(IIORegistry.getDefaultInstance());
    }

    public static void registerSpis(IIORegistry reg) {
        reg.registerServiceProvider(new TGAReaderSpi());
        reg.registerServiceProvider(new TGAWriterSpi());
    }

    public static BufferedImage readTGA(File file) throws IOException {
        // Uses a 32768-byte buffer, and the stream is closed even when decoding throws.
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), 32768);
        try {
            return readTGA(in);
        } finally {
            in.close();
        }
    }

    public static BufferedImage readTGA(InputStream in) throws IOException {
        // Reading the header also consumes the ID and color map, leaving in at the first pixel
        // byte for the decoder below.
        TGAHeader header = TGAHeader.fromInputStream(in);
        LittleEndianInputStream lin;
        // Reuses an existing LittleEndianInputStream instead of wrapping it again.
        if (in instanceof LittleEndianInputStream) {
            lin = (LittleEndianInputStream)in;
        } else {
            lin = new LittleEndianInputStream(in);
        }
        return TGAReader.read(lin, header);
    }

    public static BufferedImage readTGA(ImageInputStream iin) throws IOException {
        // Prefers whatever reader is registered for the tga suffix; if none is registered, a
        // reader is created directly so the call still works.
        Iterator<ImageReader> itr = ImageIO.getImageReadersBySuffix("tga");
        if (itr.hasNext()) {
            ImageReader reader = itr.next();
            reader.setInput(iin);
            return reader.read(0);
        }

        TGAReaderSpi spi = new TGAReaderSpi();
        ImageReader reader = spi.createReaderInstance();
        reader.setInput(iin);
        return reader.read(0);
    }

    public static int writeTGA(File file, BufferedImage image, boolean rle) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            return writeTGA(out, image, rle);
        } finally {
            out.close();
        }
    }

    public static int writeTGA(File file, final int argb[], final int w, final int h,
            final boolean hasAlpha, boolean rle) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 32768);
        try {
            return writeTGA(out, argb, w, h, hasAlpha, rle);
        } finally {
            out.close();
        }
    }

    /**
     * Converts a {@link BufferedImage} to an ARGB pixel array and writes it to
     * the specified {@code OutputStream} using the TGA-format.
     *
     * @param rle If {@code true}, additionally perform run-length encoding for
     *        some additional file-size reduction.
     */
    public static int writeTGA(OutputStream out, BufferedImage image, boolean rle) throws IOException {
        // getRGB converts any image type to default ARGB ints, row by row with a stride equal to
        // the width; any image that is not fully opaque is written with alpha.
        int argb[] = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        return writeTGA(out, argb, image.getWidth(), image.getHeight(), image.getTransparency() != BufferedImage.OPAQUE, rle);
    }

    public static int writeTGA(OutputStream out, final int[] argb, final int w, final int h,
            final boolean hasAlpha, boolean rle) throws IOException {
        TGAHeader.ImageType type;
        if (rle) {
            type = TGAHeader.ImageType.RLE_RGB;
        } else {
            type = TGAHeader.ImageType.RGB;
        }

        DataOutputStream dout = new DataOutputStream(out);

        // No ID, no color map and origin 0,0; the depth is 32 when alpha is kept and 24 otherwise,
        // and a descriptor of 0 leaves bit 5 clear, which marks a bottom-left origin for readers.
        TGAHeader header = new TGAHeader(0, 0, type, 0, 0, 0, 0, 0, w, h,
                hasAlpha ? 32 : 24, 0, new byte[0], new byte[0]);

        byte[] headerBytes = header.toByteArray();
        dout.write(headerBytes);
        // Starts at 18, the header length with an empty ID and color map, and then adds the count
        // that TGAWriter returns.
        int written = headerBytes.length;

        if (rle) {
            written += TGAWriter.writeRLERGB(dout, argb, w, h, hasAlpha);
        } else {
            written += TGAWriter.writeRGB(dout, argb, w, h, hasAlpha);
        }
        return written;
    }

}
