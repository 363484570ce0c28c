/*
 * Decodes TGA pixel data into a BufferedImage, either as an ImageIO ImageReader or through static
 * helpers that take a parsed header and a stream. The reader path parses the header lazily and
 * caches it, then takes a sample and color model from getImageTypes. It hands these to the
 * package-level read, which dispatches on the image type to one of four decoders. That method
 * wraps the filled array in a raster and flips the rows when the origin is at the bottom. The
 * decoders read from the current stream position, so the header, its ID and its color map must
 * already have been consumed.
 */
package nl.zalrerio.tga;

import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;

import nl.zalrerio.io.LittleEndianInputStream;

/**
 * A Truevision Targa image reader implementation for Java SE.
 * <p>
 * Supports reading of pixel depths of 16 (15 + 1 bit alpha),
 * 24 (RGB), and 32 (RGB + 8 bit alpha). Additionally supports
 * run-length-encoding.
 *
 */
public class TGAReader extends ImageReader {

	/**
	 * Parsed lazily by readHeader and reused by every later query; null means it has not yet been
	 * read for the current input.
	 */
	private TGAHeader header;

    /*package*/ TGAReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
    }

    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        // A new input carries a different header, so the cached one is dropped and the next call
        // parses it again.
        header = null;
    }

    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
        // Besides caching the header, this leaves the stream positioned after the ID and color
        // map, where the pixel data begins.
        readHeader();
        readMetadata();
        clearAbortRequest();
        processImageStarted(imageIndex);

        Iterator<ImageTypeSpecifier> itr = getImageTypes(imageIndex);
        if (!itr.hasNext()) {
            throw new IIOException("No image type specifiers found.");
        }
        // Only the first specifier is used; getImageTypes adds at most one, and it decides between
        // an int-packed RGB layout and a byte layout for indexed or gray pixels.
        ImageTypeSpecifier its = itr.next();
        SampleModel sampleModel = its.getSampleModel(header.w, header.h);
        ColorModel colorModel = its.getColorModel();

        // The input set on this reader is used as a DataInput, and pixel reading continues from
        // its current position.
        DataInput in = new LittleEndianInputStream((DataInput)input);
        BufferedImage image = read(in, header, sampleModel, colorModel);
        // The decoders never check for an abort, so an abort requested during decoding is reported
        // only after the whole image has been read.
        if (abortRequested()) {
            processReadAborted();
        } else {
            processImageComplete();
        }
        return image;
    }

    /**
     * Builds the models itself for callers that parsed the header separately; in must be
     * positioned right after the header's color map.
     */
    public static BufferedImage read(LittleEndianInputStream in, TGAHeader header) throws IOException {
        if ((header.imageType == TGAHeader.ImageType.BLACK_WHITE) || (header.imageType == TGAHeader.ImageType.RLE_BLACK_WHITE)
                || (header.imageType == TGAHeader.ImageType.PALETTE) || (header.imageType == TGAHeader.ImageType.RLE_PALETTE)) {
            // Gray and palette pixels are bytes: they take the sample and color model that ImageIO reads them with
            TGAReader reader = new TGAReader(null);
            // Setting the field first makes readHeader return it, so getImageTypes never touches
            // the reader's null input.
            reader.header = header;
            ImageTypeSpecifier its = reader.getImageTypes(0).next();
            return read(in, header, its.getSampleModel(header.w, header.h), its.getColorModel());
        }
        // The alpha mask is always present; the 15-bit and 24-bit decoders set the top byte to
        // 0xFF, so those images come out opaque.
        DirectColorModel cm = new DirectColorModel(32, 0xFF0000, 0x00FF00, 0x0000FF, 0xFF000000);
        // The scanline stride equals the width, matching the w*h int array that the decoders fill
        // row after row.
        SampleModel sm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, header.w, header.h, header.w, cm.getMasks());

        return read(in, header, sm, cm);
    }

    /**
     * @param sampleModel A SampleModel matching the pixel depth. Use {@code TYPE_INT} if using a 32-bit
     *        {@link DataBufferInt}, use {@code TYPE_BYTE} if using an 8-bit {@link DataBufferByte}. */
    /*package*/ static BufferedImage read(DataInput in, TGAHeader header, SampleModel sampleModel, ColorModel colorModel)
    throws IOException
    {
        int pixelsInt[];
        byte pixelsByte[];

        // The array's element type must match the sample model, because the raster is built
        // directly over it; any other type is rejected.
        if (sampleModel.getDataType() == DataBuffer.TYPE_INT) {
            pixelsInt = new int[header.w * header.h];
            pixelsByte = null;
        } else if (sampleModel.getDataType() == DataBuffer.TYPE_BYTE) {
            pixelsInt = null;
            // Bytes per pixel are rounded up from the depth: a 4x2 image needs 8 bytes at depth 8
            // and 16 bytes at depth 16.
            pixelsByte = new byte[header.w * header.h * ((header.pixelDepth + 7) >> 3)];
        } else {
            throw new IOException("Unsupported sample model data type");
        }

        // NO_IMAGE_DATA matches no branch, so the buffer stays zero-filled.
        if (header.imageType == TGAHeader.ImageType.RGB) {
            readDataRGB(pixelsInt, 0, pixelsInt.length, header, in);
        } else if (header.imageType == TGAHeader.ImageType.RLE_RGB) {
            readDataRLERGB(pixelsInt, 0, pixelsInt.length, header, in);
        } else if (header.imageType == TGAHeader.ImageType.PALETTE) {
            readDataRaw(pixelsByte, 0, pixelsByte.length, header, in);
        } else if (header.imageType == TGAHeader.ImageType.RLE_PALETTE) {
            readDataRLERaw(pixelsByte, 0, pixelsByte.length, header, in);
        } else if (header.imageType == TGAHeader.ImageType.BLACK_WHITE) {
            readDataRaw(pixelsByte, 0, pixelsByte.length, header, in);
        } else if (header.imageType == TGAHeader.ImageType.RLE_BLACK_WHITE) {
            readDataRLERaw(pixelsByte, 0, pixelsByte.length, header, in);
        }

        DataBuffer dataBuffer = null;
        if (pixelsInt != null) {
            dataBuffer = new DataBufferInt(pixelsInt, pixelsInt.length, 0);
        } else if (pixelsByte != null) {
            dataBuffer = new DataBufferByte(pixelsByte, pixelsByte.length, 0);
        }

        WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, new Point());
        if ((header.imageDescriptor & 0x20) == 0) {
            // The origin is at the bottom left, so the rows were stored bottom to top
            Object top = null, bottom = null;
            // Swaps row y with row h-1-y for the top half only: with h=5, rows 0 and 4 and rows 1
            // and 3 trade places while row 2 stays. The row buffers are reused across iterations.
            for (int y = 0; y < header.h / 2; y++) {
                top = raster.getDataElements(0, y, header.w, 1, top);
                bottom = raster.getDataElements(0, header.h - 1 - y, header.w, 1, bottom);
                raster.setDataElements(0, y, header.w, 1, bottom);
                raster.setDataElements(0, header.h - 1 - y, header.w, 1, top);
            }
        }
        return new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
    }

    /**
     * At depth 32 each pixel is a single readInt used directly as the ARGB value; other depths go
     * through readRGB, which throws for anything but 15, 16, 24 or 32.
     */
    public static void readDataRGB(int[] dst, int off, int len, TGAHeader th, DataInput in) throws IOException {
        if (th.pixelDepth == 32) {
            for (int n = 0; n < len; n++) {
                dst[off+n] = in.readInt();
            }
        } else {
            for (int n = 0; n < len; n++) {
                dst[n+off] = readRGB(th.pixelDepth, in);
            }
        }
    }

    /**
     * Each packet starts with a header byte whose low 7 bits give count-1 and whose top bit
     * selects a run. For example, 0x83 repeats one color 4 times, while 0x02 is followed by 3
     * separate colors.
     */
    public static void readDataRLERGB(int[] dst, int off, int len, TGAHeader th, DataInput in) throws IOException {
        for (int n = 0; n < len; ) {
            int hdr = in.readUnsignedByte();

            int count = (hdr & 0x7F) + 1;
            // Packets may cross row boundaries but not the end of the buffer; the check runs
            // before any write, so a bad count cannot write past len.
            if (count > len - n) {
                throw new IIOException("Run-length packet exceeds image size");
            }
            if ((hdr & 0x80) != 0) {
                // Run-length packet
                int color = readRGB(th.pixelDepth, in);
                Arrays.fill(dst, n+off, n+off+count, color);
                n += count;
            } else {
                // Raw packet
                for (--count; count >= 0; count--) {
                    dst[n+off] = readRGB(th.pixelDepth, in);
                    n++;
                }
            }
        }
    }

    /**
     * Copies pixels verbatim, pixel.length bytes each. The pixel count is the buffer length
     * divided by bytes per pixel, and a depth of 0 gives zero pixels, so nothing is read.
     */
    public static void readDataRaw(byte[] dst, int off, int len, TGAHeader th, DataInput in) throws IOException {
        byte pixel[] = new byte[(th.pixelDepth + 7) >> 3];
        int pixelCount = (pixel.length > 0 ? len / pixel.length : 0);
        for (int n = 0; n < pixelCount; n++) {
            in.readFully(pixel);
            for (int c = 0; c < pixel.length; c++) {
                dst[off + n * pixel.length + c] = pixel[c];
            }
        }
    }

    /**
     * Uses the same packet format as readDataRLERGB, but counts are in pixels of pixel.length
     * bytes and each pixel is stored as its raw bytes.
     */
    public static void readDataRLERaw(byte[] dst, int off, int len, TGAHeader th, DataInput in) throws IOException {
        byte pixel[] = new byte[(th.pixelDepth + 7) >> 3];
        int pixelCount = (pixel.length > 0 ? len / pixel.length : 0);
        for (int n = 0; n < pixelCount; ) {
            int hdr = in.readUnsignedByte();

            int count = (hdr & 0x7F) + 1;
            // Compared in pixels, not bytes, so a packet cannot exceed the remaining pixel slots.
            if (count > pixelCount - n) {
                throw new IIOException("Run-length packet exceeds image size");
            }
            if ((hdr & 0x80) != 0) {
                in.readFully(pixel);
                // Run-length packet
                for (int i = 0; i < count; i++) {
                    for (int c = 0; c < pixel.length; c++) {
                        dst[off + n * pixel.length + c] = pixel[c];
                    }
                    n++;
                }
            } else {
                // Raw packet
                for (--count; count >= 0; count--) {
                    in.readFully(pixel);
                    for (int c = 0; c < pixel.length; c++) {
                        dst[off + n * pixel.length + c] = pixel[c];
                    }
                    n++;
                }
            }
        }
    }

    /**
     * Returns an ARGB int; any depth other than these four fails instead of guessing a layout.
     */
    private static int readRGB(int pixelDepth, DataInput in) throws IOException {
        switch (pixelDepth) {
        case 15: return readRGB15(in);
        case 16: return readRGB16(in);
        case 24: return readRGB24(in);
        case 32: return readRGB32(in);
        default: throw new IIOException("Unsupported pixel depth: " + pixelDepth);
        }
    }
    /**
     * 15-bit data has no alpha bit, so the result is forced opaque.
     */
    private static int readRGB15(DataInput in) throws IOException {
    	return 0xFF000000 | readRGB16(in);
    }
    /**
     * Two bytes form a little-endian 16-bit value holding 5 bits each of blue (bits 0-4), green
     * (5-9) and red (10-14), plus an alpha bit.
     */
    private static int readRGB16(DataInput in) throws IOException {
        int rgb16 = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
        // Each shift moves a 5-bit field to the top of its 8-bit channel, scaling it by 8: 0x7FFF
        // gives 0xF8F8F8, and bit 15 sets alpha to 0xFF.
        return ((rgb16 & 0x001F) << 3) | ((rgb16 & 0x03E0) << 6) | ((rgb16 & 0x7C00) << 9)
             | ((rgb16 & 0x8000) != 0 ? 0xFF000000 : 0);
    }
    /**
     * Bytes are stored blue, green, red, so the first byte lands in the lowest bits; alpha is set
     * to opaque.
     */
    private static int readRGB24(DataInput in) throws IOException {
        return  in.readUnsignedByte() | (in.readUnsignedByte()<<8) | (in.readUnsignedByte()<<16) | 0xFF000000;
    }
    private static int readRGB32(DataInput in) throws IOException {
        return in.readInt();
    }

    /**
     * Any index but 0 throws, since the reader exposes exactly one image.
     */
    protected void checkIndex(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("Invalid image index, format encodes a single image. (index = " + index + ")");
        }
    }

    /**
     * Returns the cached header if there is one; otherwise parses it from the input, keeps it, and
     * wraps any parse failure as IIOException with the cause.
     */
    protected TGAHeader readHeader() throws IIOException {
        if (header != null) {
            return header;
        }

        DataInput in = (DataInput)input;

        try {
            header = TGAHeader.fromDataInput(in);
        } catch (IOException ioe) {
            throw new IIOException("Error reading header", ioe);
        }

        return header;
    }

    protected IIOMetadata readMetadata() throws IIOException {
        // Not implemented
        return null;
    }

    @Override
    public IIOMetadata getStreamMetadata() throws IOException {
        // Not implemented
        return null;
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        return readMetadata();
    }

    @Override
    public int getNumImages(boolean allowSearch) throws IOException {
        // TGA encodes a single image
        return 1;
    }

    /**
     * Adds one specifier for gray, palette and RGB types and none for NO_IMAGE_DATA, so callers
     * must handle an empty iterator.
     */
    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
        checkIndex(imageIndex);

        readHeader();

        List<ImageTypeSpecifier> list = new ArrayList<ImageTypeSpecifier>(2);

        if ((header.imageType == TGAHeader.ImageType.BLACK_WHITE) || (header.imageType == TGAHeader.ImageType.RLE_BLACK_WHITE)) {
            list.add(ImageTypeSpecifier.createGrayscale(8, DataBuffer.TYPE_BYTE, false));
        } else if ((header.imageType == TGAHeader.ImageType.PALETTE) || (header.imageType == TGAHeader.ImageType.RLE_PALETTE)) {
            // Fixed 256-entry tables match the 8-bit index; entries past colorMapLength stay zero,
            // which is transparent black.
            byte reds[] = new byte[1 << 8],
                    greens[] = new byte[1 << 8],
                    blues[] = new byte[1 << 8],
                    alphas[] = new byte[1 << 8];

            byte[] colorMap = header.getColorMap();
            // i walks the packed map bytes while n counts entries; each case advances i by the
            // entry's byte size of 2, 3 or 4.
            for (int i = 0, n = 0; n < header.colorMapLength; n++) {
                switch (header.colorMapEntrySize) {
                case 15:
                case 16:
                    int c0 = 0xFF & colorMap[i++];
                    int c1 = 0xFF & colorMap[i++];
                    int rgb = c0 | (c1 << 8);

                    // Scale the 5-bit components to 8 bits
                    blues[n] = (byte)((rgb & 0x001F) << 3);
                    // Extracts each 5-bit field and shifts it into the top of a byte, so a raw
                    // value of 0x7FFF yields 248 for every channel.
                    greens[n] = (byte)(((rgb & 0x03E0) >> 5) << 3);
                    reds[n] = (byte)(((rgb & 0x7C00) >> 10) << 3);

                    if (header.colorMapEntrySize == 16) {
                        alphas[n] = (byte)((rgb & 0x8000) != 0 ? 0xFF : 0);
                    } else {
                        alphas[n] = (byte)0xFF;
                    }
                    break;
                case 24:
                    blues[n] = colorMap[i++];
                    greens[n] = colorMap[i++];
                    reds[n] = colorMap[i++];
                    alphas[n] = (byte)0xFF;
                    break;
                case 32:
                    blues[n] = colorMap[i++];
                    greens[n] = colorMap[i++];
                    reds[n] = colorMap[i++];
                    alphas[n] = colorMap[i++];
                    break;
                default:
                    throw new IOException("Unsupported colorMapEntrySize: " + header.colorMapEntrySize);
                }
            }

            // An 8-bit index over the tables above selects a byte-backed indexed color model.
            list.add(ImageTypeSpecifier.createIndexed(reds, greens, blues, alphas, 8, DataBuffer.TYPE_BYTE));
        } else if ((header.imageType == TGAHeader.ImageType.RGB) || (header.imageType == TGAHeader.ImageType.RLE_RGB)) {
            // The alpha mask is dropped for depths up to 24, so the top byte that the decoders
            // write is ignored and the image is opaque.
            list.add(ImageTypeSpecifier.createPacked(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                    0x00FF0000, 0x0000FF00, 0x000000FF, (header.pixelDepth <= 24 ? 0 : 0xFF000000),
                    DataBuffer.TYPE_INT, false));
        }

        return list.iterator();
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        // Both size queries parse the header if needed and report w and h unchanged.
        checkIndex(imageIndex);
        readHeader();
        return header.w;
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        readHeader();
        return header.h;
    }

}
