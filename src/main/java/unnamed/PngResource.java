/*
 * Loads a PNG resource into memory and recolours it by rewriting its PLTE palette in place, then
 * recomputing that chunk's CRC so the bytes remain a valid PNG. The constructor reads the bytes
 * and records paletteOffset, the start of the chunk whose type is PLTE. replaceColors,
 * applyGrayscale and tintUnlisted each edit the 3-byte RGB entries that follow, then call
 * updateChunkCrc. toImage decodes the current bytes, so recolouring shows only in images created
 * after it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngResource {
    private byte[] data;
    /**
     * Offset of the PLTE chunk's 4-byte length field. The type follows at +4 and the palette
     * entries at +8.
     */
    private int paletteOffset;
    
    public static final int[] defaultColors = {
        0x432519, // 深色 1
        0x91553d, // 中间色 1
        0xdeb95d, // 浅色 1
        0xfdf6c6  // 高光色
    };

    
    public PngResource(String path, byte unused) {
        locatePalette(path);
    }
    
    /**
     * Reads the stream one byte at a time into a growing buffer. Any exception is swallowed and
     * leaves the result null.
     */
    private static byte[] readResource(String path) {
        byte[] buffer = null;
        InputStream in = null;
        try {
            // A path without a leading '/' is resolved against the unnamed package.
            in = PngResource.class.getResourceAsStream(path);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int b = in.read();
            while (b >= 0) {
                bos.write(b);
                b = in.read();
            }
            buffer = bos.toByteArray();
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        return buffer;
    }
    
    private void locatePalette(String path) {
        data = readResource(path);
        paletteOffset = 0;
        // Scans byte by byte for a position whose bytes 4 to 7 spell PLTE, which leaves
        // paletteOffset on the length field in front of the type.
        while (paletteOffset < data.length) {
            // 偏移 4,5,6,7 处是 'P','L','T','E'
            if (data[paletteOffset+4] == (byte)'P' &&
                data[paletteOffset+5] == (byte)'L' &&
                data[paletteOffset+6] == (byte)'T' &&
                data[paletteOffset+7] == (byte)'E') {
                    break;
            }
            paletteOffset++;
        }
    }
    
    public final Image toImage() {
        return Image.createImage(data, 0, data.length);
    }
    
    public final void replaceColors(int[] from, int[] to) {
        if (from.length != to.length)
            return;
            
        int idx = paletteOffset;
        // The chunk length divided by 3 gives the entry count; a length of 48 gives 16 colours.
        int count = readInt(data, idx) / 3;  // 计算调色板条目数量
        int offset = idx + 8;
        
        for (int i = 0; i < count; i++) {
            int o = i * 3;
            byte r = data[offset + o];
            byte g = data[offset + 1 + o];
            byte b = data[offset + 2 + o];
            
            // 只使用第一个匹配的颜色
            boolean matched = false;
            // Only the first matching pair applies to a colour. With from {A, B} and to {B, C}, a
            // colour A becomes B and is not then turned into C.
            for (int j = 0; j < from.length && !matched; ++j) {
                // Each int is 0xRRGGBB. Shifting and casting to byte keeps one channel, and both
                // sides compare as signed bytes.
                byte fr = (byte)(from[j] >> 16);
                byte fg = (byte)(from[j] >> 8);
                byte fb = (byte)from[j];
                if (r == fr && g == fg && b == fb) {
                    data[offset + o] = (byte)(to[j] >> 16);
                    data[offset + 1 + o] = (byte)(to[j] >> 8);
                    data[offset + 2 + o] = (byte)to[j];
                    matched = true;
                }
            }
        }
        
        updateChunkCrc(data, idx);
    }
    
    private static int[] crcTable;  // CRC表缓存
    
    private void updateChunkCrc(byte[] buf, int offset) {
        // This simplifies to the chunk length plus 4, covering the type and data fields, which are
        // what the PNG CRC spans.
        int len = offset + readInt(buf, offset) + 8 - offset - 4;  // 类型字段加数据的长度(不含CRC)
        int start = offset + 4;  // 跳过长度字段
        
        // 计算CRC32
        int crc = 0xFFFFFFFF;
        
        // 初始化CRC表(只初始化一次)
        if (crcTable == null) {
            // Builds the standard CRC-32 lookup table on first use and keeps it in a static field
            // that all instances share.
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 8; --k >= 0; ) {
                    if ((c & 1) != 0) {
                        c = 0xEDB88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        
        // 计算CRC值
        for (int i = start; i < start + len; i++) {
            crc = crcTable[(crc ^ buf[i]) & 0xff] ^ (crc >>> 8);
        }
        crc = ~crc;
        
        // 写入CRC值(大端序)
        int odx = offset + 4 + len;
        // The four CRC bytes are written big-endian right after the data, and only if they fit in
        // the buffer.
        if (odx + 4 <= buf.length) {
            buf[odx++] = (byte)(crc >>> 24);
            buf[odx++] = (byte)(crc >> 16);
            buf[odx++] = (byte)(crc >> 8);
            buf[odx] = (byte)crc;
        }
    }
    
    /**
     * Reads a big-endian int and returns -1 when fewer than four bytes remain.
     */
    private static int readInt(byte[] buf, int idx) {
        if (buf.length - idx < 4)
            return -1;
        return ((buf[idx] & 0xff) << 24) |
               ((buf[idx+1] & 0xff) << 16) |
               ((buf[idx+2] & 0xff) << 8) |
               (buf[idx+3] & 0xff);
    }
    
    public final void applyGrayscale(int method) {
        int idx = paletteOffset;
        int count = readInt(data, idx) / 3;  // 调色板条目数量
        int offset = idx + 8;
        
        for (int i = 0; i < count; i++) {
            int o = i * 3;
            int r = data[offset + o] & 0xff;
            int g = data[offset + 1 + o] & 0xff;
            int b = data[offset + 2 + o] & 0xff;
            
            int gray = 0;
            // Method 1 averages the largest and smallest channel, and method 2 weights them 30, 59
            // and 11 percent. For r 200, g 100, b 50 these give 125 and 124. Any other method
            // leaves gray at 0, so every entry turns black.
            switch (method) {
                case 1:  // min+max算法
                    gray = (maxOfThree(r, g, b) + minOfThree(r, g, b)) / 2;
                    break;
                case 2:  // 加权算法
                    gray = (r * 30 + g * 59 + b * 11) / 100;
                    break;
            }
            
            data[offset + o] = (byte)gray;
            data[offset + 1 + o] = (byte)gray;
            data[offset + 2 + o] = (byte)gray;
        }
        
        updateChunkCrc(data, idx);
    }
    
    private static int maxOfThree(int a, int b, int c) {
        int max = a > b ? a : b;
        return max < c ? c : max;
    }
    
    private static int minOfThree(int a, int b, int c) {
        int min = a > b ? b : a;
        return min > c ? c : min;
    }
    
    public final void tintUnlisted(int[] keep, int unused) {
        int idx = paletteOffset;
        int count = readInt(data, idx) / 3;  // 调色板条目数量
        int offset = idx + 8;
        
        for (int i = 0; i < count; i++) {
            int o = i * 3;
            byte r = data[offset + o];
            byte g = data[offset + 1 + o];
            byte b = data[offset + 2 + o];
            
            // 检查是否在保留列表中
            boolean keepColor = false;
            // All keep entries are checked. Any palette colour equal to none of them is
            // overwritten below with one fixed colour.
            for (int j = 0; j < keep.length; ++j) {
                byte kr = (byte)(keep[j] >> 16);
                byte kg = (byte)(keep[j] >> 8);
                byte kb = (byte)keep[j];
                if (r == kr && g == kg && b == kb) {
                    keepColor = true;
                }
            }
            
            // 不在保留列表中，应用染色
            if (!keepColor) {
                data[offset + o]     = 0x30;  // R
                data[offset + 1 + o] = 0x37;  // G
                data[offset + 2 + o] = 0x54;  // B
            }
        }
        
        updateChunkCrc(data, idx);
    }
}
