/*
 * Round-trips ARGB pixel arrays through TGAUtil.writeTGA and back through each read path: a file,
 * a plain InputStream, and the ImageIO plug-ins registered once before all tests. Other tests
 * build small TGA byte streams by hand from a TGAHeader and packet bytes to check 16-bit pixels, a
 * color map, run-length gray, and row order set by the image descriptor. readImageIO and rgb24
 * feed bytes in as an ImageInputStream, while other checks pass a raw stream to TGAUtil.readTGA,
 * so both paths see the same data. A bad image type must give the same message on both paths, as
 * the cause of the IIOException when it comes through ImageIO.
 */
package nl.zalrerio.tga;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TGATest {

    @TempDir
    File dir;

    @BeforeAll
    static void register() {
        // Registering before any test lets ImageIO.read, ImageIO.write and getImageReadersBySuffix
        // find the TGA reader and writer.
        TGAUtil.registerSpis();
    }

    /** A row with a run longer than one packet holds, then differing pixels, then a short run. */
    private static int[] pixels(boolean hasAlpha) {
        // A TGA run packet holds at most 128 pixels, so the 130 red pixels at the start of each
        // row need two packets; x from 130 to 135 gives differing pixels, and x from 136 to 139 a
        // green run of four.
        int w = 140;
        int[] argb = new int[w * 2];
        for (int n = 0; n < argb.length; n++) {
            int x = n % w;
            argb[n] = (x < 130 ? 0xFFFF0000 : x < 136 ? 0xFF000000 | (x * 0x10305) : 0xFF00FF00);
            // With alpha, the second row's alpha equals x, from 0 to 139, so no two neighbors
            // match and the row includes a fully transparent pixel.
            if (hasAlpha && n >= w) {
                argb[n] = (argb[n] & 0xFFFFFF) | (x << 24);
            }
        }
        return argb;
    }

    private static int[] argb(BufferedImage image) {
        // getRGB converts to default ARGB row by row, so comparisons do not depend on the image
        // type a reader chose.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private static BufferedImage readImageIO(byte[] tga) throws IOException {
        ImageInputStream iin = ImageIO.createImageInputStream(new ByteArrayInputStream(tga));
        return TGAUtil.readTGA(iin);
    }

    @Test
    void writesAndReadsBackThroughBothPaths() throws IOException {
        for (boolean hasAlpha : new boolean[] {false, true}) {
            for (boolean rle : new boolean[] {false, true}) {
                int[] argb = pixels(hasAlpha);
                File file = new File(dir, "image.tga");
                // writeTGA returns the number of bytes written, which must equal the file's size.
                int written = TGAUtil.writeTGA(file, argb, 140, 2, hasAlpha, rle);
                assertEquals(file.length(), written);

                assertArrayEquals(argb, argb(TGAUtil.readTGA(file)), "rle " + rle + ", alpha " + hasAlpha);
                InputStream in = new FileInputStream(file);
                try {
                    assertArrayEquals(argb, argb(TGAUtil.readTGA(in)));
                } finally {
                    in.close();
                }
                // Slip 1: 32-bit pixels through ImageIO are read little-endian
                assertArrayEquals(argb, argb(ImageIO.read(file)), "ImageIO, rle " + rle + ", alpha " + hasAlpha);
            }
        }
    }

    @Test
    void imageIOWritesTGAAndLeavesOtherFormatsToTheirReaders() throws IOException {
        BufferedImage image = new BufferedImage(140, 2, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 140, 2, pixels(true), 0, 140);
        File file = new File(dir, "imageio.tga");
        assertTrue(ImageIO.write(image, "tga", file));
        assertArrayEquals(pixels(true), argb(TGAUtil.readTGA(file)));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ImageInputStream iin = ImageIO.createImageInputStream(new ByteArrayInputStream(png.toByteArray()));
        // Checks that the TGA plug-in does not claim PNG input ahead of the PNG reader.
        assertFalse(ImageIO.getImageReaders(iin).next() instanceof TGAReader);
    }

    @Test
    void reads16BitPixels() throws IOException {
        // An RLE_RGB image, 3 by 1 pixels, 16 bits per pixel; width and height sit in the same
        // positions rgb24 uses.
        TGAHeader header = new TGAHeader(0, 0, TGAHeader.ImageType.RLE_RGB, 0, 0, 0, 0, 0, 3, 1, 16, 0,
                new byte[0], new byte[0]);
        ByteArrayOutputStream tga = new ByteArrayOutputStream();
        tga.write(header.toByteArray());
        // A run of two opaque red pixels, then one raw blue pixel without the alpha bit
        tga.write(new byte[] {(byte)0x81, 0x00, (byte)0xFC, 0x00, 0x1F, 0x00});
        // A full 5-bit red channel of 31 is scaled by shifting left three bits, 31 << 3 = 0xF8,
        // which is why the expected values hold 0xF8 rather than 0xFF.
        assertArrayEquals(new int[] {0xFFF80000, 0xFFF80000, 0x000000F8},
                argb(TGAUtil.readTGA(new ByteArrayInputStream(tga.toByteArray()))));
    }

    @Test
    void readsPaletteWithFewEntriesAndGrayscale() throws IOException {
        // Slip 2: a color map of two 24-bit entries, blue and red
        TGAHeader header = new TGAHeader(0, 1, TGAHeader.ImageType.PALETTE, 0, 2, 24, 0, 0, 3, 1, 8, 0,
                new byte[0], new byte[] {(byte)0xFF, 0, 0, 0, 0, (byte)0xFF});
        ByteArrayOutputStream tga = new ByteArrayOutputStream();
        tga.write(header.toByteArray());
        // Color-map indices 1, 0, 1 pick red, blue, red.
        tga.write(new byte[] {1, 0, 1});
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF0000FF, 0xFFFF0000}, argb(readImageIO(tga.toByteArray())));

        // Slip 3: 8-bit gray, run-length encoded
        header = new TGAHeader(0, 0, TGAHeader.ImageType.RLE_BLACK_WHITE, 0, 0, 0, 0, 0, 3, 1, 8, 0,
                new byte[0], new byte[0]);
        tga.reset();
        tga.write(header.toByteArray());
        // 0x81 is a run packet (high bit set) repeating the next sample 1 + 1 = 2 times; 0x00 is a
        // raw packet of one sample, 0x40.
        tga.write(new byte[] {(byte)0x81, (byte)0xFF, 0x00, 0x40});
        BufferedImage gray = readImageIO(tga.toByteArray());
        // Samples are compared on the raster so the check does not depend on gray-to-RGB
        // conversion; only the full-white sample is also checked through getRGB.
        int[] samples = gray.getRaster().getPixels(0, 0, 3, 1, (int[])null);
        assertArrayEquals(new int[] {0xFF, 0xFF, 0x40}, samples);
        assertEquals(0xFFFFFFFF, gray.getRGB(0, 0));
        BufferedImage direct = TGAUtil.readTGA(new ByteArrayInputStream(tga.toByteArray()));
        assertArrayEquals(samples, direct.getRaster().getPixels(0, 0, 3, 1, (int[])null));
    }

    /**
     * Builds an uncompressed 24-bit TGA with the given screen position, size and image descriptor,
     * ready for ImageReader.setInput.
     */
    private static ImageInputStream rgb24(int x, int y, int w, int h, int imageDescriptor, byte... pixels) throws IOException {
        ByteArrayOutputStream tga = new ByteArrayOutputStream();
        tga.write(new TGAHeader(0, 0, TGAHeader.ImageType.RGB, 0, 0, 0, x, y, w, h, 24, imageDescriptor,
                new byte[0], new byte[0]).toByteArray());
        tga.write(pixels);
        return ImageIO.createImageInputStream(new ByteArrayInputStream(tga.toByteArray()));
    }

    @Test
    void readsRowsFromTheOriginTheDescriptorGives() throws IOException {
        byte[] blueRedGreen = {(byte)0xFF, 0, 0, 0, 0, (byte)0xFF, 0, (byte)0xFF, 0};
        ImageReader reader = ImageIO.getImageReadersBySuffix("tga").next();
        // Bottom-left origin, placed at 5, 7 on the screen: the top row is stored last
        reader.setInput(rgb24(5, 7, 1, 2, 0, blueRedGreen));
        // With height 2 only the first two stored pixels are read; rows are stored bottom-up, so
        // red, stored second, comes out on top, and the 5, 7 position does not shift or pad the
        // image.
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF0000FF}, argb(reader.read(0)));
        // Top-left origin, read by the same reader
        reader.setInput(rgb24(0, 0, 1, 3, 0x20, blueRedGreen));
        assertArrayEquals(new int[] {0xFF0000FF, 0xFFFF0000, 0xFF00FF00}, argb(reader.read(0)));
    }

    @Test
    void badHeaderFailsThroughBothPaths() throws IOException {
        // An 18-byte TGA header plus three bytes, all zero except the image-type byte at index 2,
        // whose value 5 is not a defined TGA type.
        byte[] tga = new byte[18 + 3];
        tga[2] = 5;
        try {
            TGAUtil.readTGA(new ByteArrayInputStream(tga));
            fail();
        } catch (IIOException direct) {
            assertEquals("Unsupported or invalid image type: 5", direct.getMessage());
        }
        try {
            readImageIO(tga);
            fail();
        } catch (IIOException imageIO) {
            // Through ImageIO the reader's exception arrives wrapped, so the message is read from
            // the cause.
            assertEquals("Unsupported or invalid image type: 5", imageIO.getCause().getMessage());
        }
    }

}
