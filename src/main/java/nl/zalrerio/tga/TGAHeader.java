/*
 * Holds a TGA file header together with the image ID and color map bytes that follow it, built
 * either by the constructor or by parsing a stream. Both public factory methods wrap their source
 * in a LittleEndianInputStream and share fromStream. fromStream reads the fields in header order,
 * rejects unsupported combinations with IIOException, and then reads the ID and color map.
 * toByteArray writes the same fields back in the same order, little-endian, followed by both
 * arrays. The constructor stores the arrays by reference and the getters return those same arrays.
 */
package nl.zalrerio.tga;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.IIOException;

import nl.zalrerio.io.LittleEndianInputStream;

public class TGAHeader {

    /**
     * Maps the header's image type byte to a constant; each constant keeps its numeric code in id,
     * which toByteArray writes back.
     */
    public static enum ImageType {
        NO_IMAGE_DATA(0), PALETTE(1), RGB(2), BLACK_WHITE(3),
        RLE_PALETTE(9), RLE_RGB(10), RLE_BLACK_WHITE(11);

        public final int id;

        private ImageType(int id) {
            this.id = id;
        }

        /**
         * Searches the seven constants in order; an unknown code such as 4 gives null, which
         * fromStream turns into an IIOException.
         */
        public static ImageType fromInt(int id) {
            for (ImageType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }
    }

    public final int idLength, colorMapType;
    public final ImageType imageType;
    public final int firstEntryIndex, colorMapLength, colorMapEntrySize;
    public final int x, y, w, h;
    public final int pixelDepth;
    public final int imageDescriptor;

    private byte[] imageId, colorMap;

    public TGAHeader(int idLength, int colorMapType, ImageType imageType, int firstEntryIndex, int colorMapLength,
            int colorMapEntrySize, int x, int y, int w, int h, int pixelDepth, int imageDescriptor,
            byte[] imageId, byte[] colorMap)
    {
        this.idLength = idLength;
        this.colorMapType = colorMapType;
        this.imageType = imageType;
        this.firstEntryIndex = firstEntryIndex;
        this.colorMapLength = colorMapLength;
        this.colorMapEntrySize = colorMapEntrySize;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.pixelDepth = pixelDepth;
        this.imageDescriptor = imageDescriptor;

        this.imageId = imageId;
        this.colorMap = colorMap;
    }

    public static TGAHeader fromDataInput(DataInput in) throws IOException {
        return fromStream(new LittleEndianInputStream(in));
    }

    public static TGAHeader fromInputStream(InputStream in) throws IOException {
        return fromStream(new LittleEndianInputStream(in));
    }

    /*package*/ static TGAHeader fromStream(LittleEndianInputStream lin) throws IOException {
        // Fields are read strictly in file order; each read consumes bytes, so reordering these
        // calls would misalign every later field.
        int idLength = lin.read();
        int colorMapType = lin.read();
        int imageType = lin.read();
        TGAHeader.ImageType it = TGAHeader.ImageType.fromInt(imageType);
        if (it == null) {
            throw new IIOException("Unsupported or invalid image type: " + imageType);
        }

        // Only 0 (no map) and 1 (map present) are accepted; palette types additionally require 1.
        if (colorMapType > 1) {
            throw new IIOException("Unsupported color map type: " + colorMapType);
        }
        if ((it == TGAHeader.ImageType.PALETTE) || (it == TGAHeader.ImageType.RLE_PALETTE)) {
            if (colorMapType != 1) {
                throw new IIOException("Image type requires a color map, but none present");
            }
        }

        int firstEntryIndex = lin.readUnsignedShort();
        int colorMapLength = lin.readUnsignedShort();
        int colorMapEntrySize = lin.read();
        // 0 means no color map; the other values are the bit widths that the reader's
        // getImageTypes can expand.
        if (colorMapEntrySize != 0 && colorMapEntrySize != 15 && colorMapEntrySize != 16 && colorMapEntrySize != 24 && colorMapEntrySize != 32) {
            throw new IIOException("Unsupported color map entry size: " + colorMapEntrySize);
        }
        if ((it == TGAHeader.ImageType.PALETTE) || (it == TGAHeader.ImageType.RLE_PALETTE)) {
            if (colorMapEntrySize == 0) {
                throw new IIOException("Image type requires a color map, but the entry size is 0");
            }
        }

        int x = lin.readUnsignedShort();
        int y = lin.readUnsignedShort();
        int w = lin.readUnsignedShort();
        int h = lin.readUnsignedShort();
        int pixelDepth = lin.read();
        int imageDescriptor = lin.read();

        // Bits 6 and 7 must be zero; bit 5 tells whether the origin is at the top or the bottom
        if ((imageDescriptor & 0xC0) != 0) {
            throw new IIOException("Image descriptor type not supported: " + imageDescriptor);
        }

        // idLength comes from a single byte, so the ID is 0 to 255 bytes; a short stream makes
        // readFully throw instead of yielding a partial header.
        byte imageId[] = new byte[idLength];
        lin.readFully(imageId);

        // Rounds the entry size up to whole bytes: 15 and 16 give 2, 24 gives 3, 32 gives 4, and 0
        // gives 0, so no map bytes are read.
        int colorMapEntryBytes = (colorMapEntrySize + 7) >> 3;
        byte[] colorMap = new byte[colorMapLength * colorMapEntryBytes];
        lin.readFully(colorMap);

        return new TGAHeader(idLength, colorMapType, it, firstEntryIndex,
                colorMapLength, colorMapEntrySize, x, y, w, h,
                pixelDepth, imageDescriptor, imageId, colorMap);
    }

    public byte[] toByteArray() {
        // The 18 fixed header bytes are followed by the ID and the color map, so the buffer is
        // sized exactly and array() returns it full.
        ByteBuffer buf = ByteBuffer.allocate(18 + imageId.length + colorMap.length);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // The casts keep only the low bits; a width of 70000, for example, would be written as
        // 4464.
        buf.put((byte)idLength);
        buf.put((byte)colorMapType);
        buf.put((byte)imageType.id);
        buf.putShort((short)firstEntryIndex);
        buf.putShort((short)colorMapLength);
        buf.put((byte)colorMapEntrySize);
        buf.putShort((short)x);
        buf.putShort((short)y);
        buf.putShort((short)w);
        buf.putShort((short)h);
        buf.put((byte)pixelDepth);
        buf.put((byte)imageDescriptor);
        buf.put(imageId);
        buf.put(colorMap);

        return buf.array();
    }

    public byte[] getImageId() {
        return imageId;
    }

    public byte[] getColorMap() {
        return colorMap;
    }

}
