package nl.zalrerio.tga;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

/**
 * A Truevision Targa image writer for Java SE. Writes 24-bit (RGB) or 32-bit (RGB + 8 bit alpha)
 * images, raw or run-length-encoded, in the form {@link TGAReader} reads.
 */
public class TGAWriter extends ImageWriter {

    /*package*/ TGAWriter(ImageWriterSpi originatingProvider) {
        super(originatingProvider);
    }

    @Override
    public void write(IIOMetadata streamMetadata, IIOImage image, ImageWriteParam param) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        TGAUtil.writeTGA(bout, (BufferedImage)image.getRenderedImage(), false);
        ((ImageOutputStream)output).write(bout.toByteArray());
    }

    /**
     * Writes B, G, R and, with alpha, A for each pixel, the bottom row first, as the header's
     * bottom-left origin says.
     *
     * @return The number of bytes written.
     */
    public static int writeRGB(DataOutputStream dout, int[] argb, int w, int h, boolean hasAlpha) throws IOException {
        int written = 0;
        for (int y = h - 1; y >= 0; y--) {
            for (int n = y * w; n < (y + 1) * w; n++) {
                written += writePixel(dout, argb[n], hasAlpha);
            }
        }
        return written;
    }

    /**
     * Writes the pixels as run-length packets of at most 128 pixels within a row: a header byte
     * whose high bit marks a run of one repeated pixel, else a raw packet of differing pixels. The
     * bottom row comes first.
     *
     * @return The number of bytes written.
     */
    public static int writeRLERGB(DataOutputStream dout, int[] argb, int w, int h, boolean hasAlpha) throws IOException {
        int written = 0;
        for (int y = h - 1; y >= 0; y--) {
            int rowEnd = (y + 1) * w;
            for (int n = y * w; n < rowEnd; ) {
                int count = 1;
                while (n + count < rowEnd && count < 128 && argb[n + count] == argb[n]) {
                    count++;
                }
                if (count > 1) {
                    // Run-length packet
                    dout.writeByte(0x80 | (count - 1));
                    written += 1 + writePixel(dout, argb[n], hasAlpha);
                } else {
                    // Raw packet, up to the next pixel that starts a run
                    while (n + count < rowEnd && count < 128
                            && (n + count + 1 == rowEnd || argb[n + count] != argb[n + count + 1])) {
                        count++;
                    }
                    dout.writeByte(count - 1);
                    written++;
                    for (int i = 0; i < count; i++) {
                        written += writePixel(dout, argb[n + i], hasAlpha);
                    }
                }
                n += count;
            }
        }
        return written;
    }

    private static int writePixel(DataOutputStream dout, int argb, boolean hasAlpha) throws IOException {
        dout.writeByte(argb);
        dout.writeByte(argb >> 8);
        dout.writeByte(argb >> 16);
        if (hasAlpha) {
            dout.writeByte(argb >>> 24);
            return 4;
        }
        return 3;
    }

    @Override
    public IIOMetadata getDefaultStreamMetadata(ImageWriteParam param) {
        // Not implemented
        return null;
    }

    @Override
    public IIOMetadata getDefaultImageMetadata(ImageTypeSpecifier imageType, ImageWriteParam param) {
        // Not implemented
        return null;
    }

    @Override
    public IIOMetadata convertStreamMetadata(IIOMetadata inData, ImageWriteParam param) {
        // Not implemented
        return null;
    }

    @Override
    public IIOMetadata convertImageMetadata(IIOMetadata inData, ImageTypeSpecifier imageType, ImageWriteParam param) {
        // Not implemented
        return null;
    }

}
