/*
 * Turns a packed sprite container into drawable pieces and draws them. load parses the byte layout
 * into module sizes, frame records, action records and palettes, and keeps only the offsets of
 * each module's pixel indexes. createImages then colours those indexes with one palette into an
 * Image row and makes that row the one drawn from. drawFrame places a frame's modules around an
 * origin with mirroring and edge anchoring, using getBounds for the box, and drawActionFrame adds
 * an action record's offset before calling it. The order is load, then createImages for each
 * palette wanted, then freeData; the methods with copied signatures only forward to these.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite as the containers /1, /2 and /22 hold it: modules (rectangles of palette indexes),
 * frames made of modules placed at offsets with flips, actions made of timed frames, and
 * palettes. The modules become Images for one palette with createImages.
 */
final class Animation {
    // Module flip bits (bit 0 mirror X, bit 1 mirror Y) as drawRegion transforms.
    private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };

    /** Images of the modules, one row per palette: moduleImages[palette][module]. images is the same array. */
    public Image[][] moduleImages;
    public Image[][] images;
    /** ARGB colours, one row per palette. */
    public int[][] palettes;
    public int paletteIndex;
    /** The row of moduleImages the draw methods use; createImages sets it. */
    public int imageSet;
    /**
     * Width and height of each module in pixels, one entry per module; they size the pixel block
     * of the module in the data and the Image createImages makes for it.
     */
    public short[] moduleWidths;
    public short[] moduleHeights;
    /** Frame f owns the module records frameOffsets[f] up to frameOffsets[f + 1] - 1. */
    public short[] frameOffsets;
    /** Four bytes per module record: module, x, y, flip bits. */
    public byte[] frameModules;
    /**
     * Action a owns the records actionFrameStarts[a] up to actionFrameStarts[a] + count - 1 of
     * frameData, where count is actionFrameCounts[a] read as unsigned.
     */
    public short[] actionFrameStarts;
    public byte[] actionFrameCounts;
    /** Four values per action record: frame, x, y, duration in ticks. */
    public short[] frameData;

    // The loaded data and where each module's pixel indexes start in it, kept until freeData.
    private byte[] data;
    /**
     * pixelStarts holds, per module, the offset in data where its indexes begin; pixels is the
     * buffer tilePixels hands out; box is drawFrame's scratch for getBounds.
     */
    private int[] pixelStarts;
    private int[] pixels;
    private final int[] box = new int[4];

    /**
     * Layout, little-endian: u16 module count, then u16 width and u16 height per module; u16
     * frame count, u8 record count per frame, then 4 bytes per record (u8 module, s8 x, s8 y, u8
     * flip bits); u16 action count, u8 record count per action, then 4 s16 per record (frame, x,
     * y, duration); u8 palette count, u16 colours per palette, s32 ARGB colours; last, each
     * module's width * height palette indexes, row by row.
     */
    public void load(byte[] data, int offset) {
        // Counts are masked with 0xFFFF so a count above 32767 is not read as negative.
        int n = Game.readShort(data, offset) & 0xFFFF;
        offset += 2;
        moduleWidths = new short[n];
        moduleHeights = new short[n];
        for (int i = 0; i < n; i++) {
            moduleWidths[i] = Game.readShort(data, offset);
            moduleHeights[i] = Game.readShort(data, offset + 2);
            offset += 4;
        }
        n = Game.readShort(data, offset) & 0xFFFF;
        offset += 2;
        // frameOffsets holds running totals starting at 0: record counts 2 and 3 give { 0, 2, 5 },
        // so frame 1 owns records 2..4 and frameModules gets 20 bytes.
        frameOffsets = new short[n + 1];
        for (int i = 0; i < n; i++) {
            frameOffsets[i + 1] = (short)(frameOffsets[i] + (data[offset++] & 255));
        }
        // Four bytes per record, so the last total times four is the size of the whole frame
        // block.
        frameModules = new byte[frameOffsets[n] << 2];
        System.arraycopy(data, offset, frameModules, 0, frameModules.length);
        offset += frameModules.length;
        n = Game.readShort(data, offset) & 0xFFFF;
        offset += 2;
        actionFrameStarts = new short[n];
        actionFrameCounts = new byte[n];
        // The running total gives each action its first record: counts 3 and 1 give starts 0 and 3
        // and a frameData of 16 shorts.
        int records = 0;
        for (int i = 0; i < n; i++) {
            actionFrameStarts[i] = (short)records;
            actionFrameCounts[i] = data[offset++];
            records += actionFrameCounts[i] & 255;
        }
        frameData = new short[records << 2];
        for (int i = 0; i < frameData.length; i++) {
            frameData[i] = Game.readShort(data, offset);
            offset += 2;
        }
        // Palettes all share one colour count, so palettes is rectangular.
        n = data[offset++] & 255;
        int colours = Game.readShort(data, offset) & 0xFFFF;
        offset += 2;
        palettes = new int[n][colours];
        for (int p = 0; p < n; p++) {
            for (int i = 0; i < colours; i++) {
                palettes[p][i] = Game.readInt(data, offset);
                offset += 4;
            }
        }
        // The pixel indexes are not copied; only where each module starts is recorded, so data
        // must be kept until the Images are built. A 10 x 4 first module puts the second one 40
        // bytes later.
        pixelStarts = new int[moduleWidths.length];
        for (int i = 0; i < pixelStarts.length; i++) {
            pixelStarts[i] = offset;
            offset += moduleWidths[i] * moduleHeights[i];
        }
        this.data = data;
        // One row per palette, each left null until createImages fills it.
        moduleImages = images = new Image[n][];
    }

    /**
     * Builds the Images of modules first to last (-1: the last module) with the colours of
     * palette into moduleImages[set] (-1: the row numbered like the palette) and draws from that row.
     */
    public void createImages(int palette, int first, int last, int set) {
        if (last < 0) {
            last = moduleWidths.length - 1;
        }
        if (set < 0) {
            set = palette;
        }
        // A new row is sized for every module, but only first..last get Images; the rest stay null
        // until a later call with the same set fills them.
        if (moduleImages[set] == null) {
            moduleImages[set] = new Image[moduleWidths.length];
        }
        int[] colours = palettes[palette];
        for (int m = first; m <= last; m++) {
            int w = moduleWidths[m];
            int h = moduleHeights[m];
            int[] rgb = new int[w * h];
            for (int i = 0; i < rgb.length; i++) {
                // Each byte is an unsigned palette index and must be below that palette's colour
                // count; createRGBImage is asked to keep the alpha of the ARGB colours.
                rgb[i] = colours[data[pixelStarts[m] + i] & 255];
            }
            moduleImages[set][m] = Image.createRGBImage(rgb, w, h, true);
        }
        // Switching imageSet here makes every later draw use the row just built, even when it
        // holds only part of the modules.
        imageSet = set;
    }

    /**
     * Forwards to createImages with the same arguments, as setBounds does.
     */
    public void configure(int palette, int first, int last, int set) {
        createImages(palette, first, last, set);
    }

    public void setBounds(int palette, int first, int last, int set) {
        createImages(palette, first, last, set);
    }

    /** Drops the loaded data once the Images exist; tilePixels needs it. */
    public void freeData() {
        data = null;
        pixelStarts = null;
        pixels = null;
    }

    /**
     * Forwards to freeData, as init does; after it, createImages and tilePixels find data null and
     * cannot run, so call it only when all Image rows exist.
     */
    public void build() {
        freeData();
    }

    public void init() {
        freeData();
    }

    /**
     * The palette indexes of a module, row by row, mirrored by flip (bit 0 X, bit 1 Y). The
     * returned array is reused by the next call.
     */
    public int[] tilePixels(int module, int flip) {
        int w = moduleWidths[module];
        int h = moduleHeights[module];
        // The buffer is replaced only when the module's size differs from the last one, so callers
        // must copy the result before the next call.
        if (pixels == null || pixels.length != w * h) {
            pixels = new int[w * h];
        }
        int start = pixelStarts[module];
        for (int y = 0; y < h; y++) {
            // With bit 1 set the rows are read bottom-up, with bit 0 each row right to left.
            int sy = (flip & 2) != 0 ? h - 1 - y : y;
            for (int x = 0; x < w; x++) {
                int sx = (flip & 1) != 0 ? w - 1 - x : x;
                pixels[y * w + x] = data[start + sy * w + sx] & 255;
            }
        }
        return pixels;
    }

    /**
     * Fills box with the left, top, right and bottom of a frame around its origin, mirrored as
     * flags bits 0 and 1 say. A frame without modules gives an empty box at the origin.
     */
    public void getBounds(int frame, int flags, int[] box) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // The first record seeds all four edges, so the box fits the modules even when none
        // reaches the origin.
        for (int r = frameOffsets[frame]; r < frameOffsets[frame + 1]; r++) {
            int m = frameModules[r << 2] & 255;
            // x and y are signed bytes, so they are read without a mask and may be negative.
            int x = frameModules[r << 2 | 1];
            int y = frameModules[r << 2 | 2];
            boolean first = r == frameOffsets[frame];
            if (first || x < left) left = x;
            if (first || y < top) top = y;
            if (first || x + moduleWidths[m] > right) right = x + moduleWidths[m];
            if (first || y + moduleHeights[m] > bottom) bottom = y + moduleHeights[m];
        }
        // Mirroring negates and swaps the edges: left -10 and right 14 become -14 and 10.
        box[0] = (flags & 1) != 0 ? -right : left;
        box[2] = (flags & 1) != 0 ? -left : right;
        box[1] = (flags & 2) != 0 ? -bottom : top;
        box[3] = (flags & 2) != 0 ? -top : bottom;
    }

    /**
     * Draws a frame with its origin at (x + dx, y + dy). flags bit 0 mirrors it about x, bit 1
     * about y; Graphics.LEFT, RIGHT, TOP or BOTTOM put that edge of the frame's box on the point
     * instead of the origin.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        x += dx;
        y += dy;
        // Bits 0 and 1 of flags mean mirroring here, so Graphics.HCENTER and VCENTER, which have
        // those values, cannot be used as anchors.
        if ((flags & (Graphics.LEFT | Graphics.RIGHT | Graphics.TOP | Graphics.BOTTOM)) != 0) {
            getBounds(frame, flags, box);
            // With LEFT and a box left of -10, x 50 moves the origin to 60 so the frame's left
            // edge lands on 50.
            if ((flags & Graphics.LEFT) != 0) x -= box[0];
            else if ((flags & Graphics.RIGHT) != 0) x -= box[2];
            if ((flags & Graphics.TOP) != 0) y -= box[1];
            else if ((flags & Graphics.BOTTOM) != 0) y -= box[3];
        }
        for (int r = frameOffsets[frame]; r < frameOffsets[frame + 1]; r++) {
            int m = frameModules[r << 2] & 255;
            int w = moduleWidths[m];
            int h = moduleHeights[m];
            // When mirrored, a module's far edge is placed at the mirrored offset: offset 2 and
            // width 8 at x 100 cover 102..110 plain and 90..98 mirrored.
            int px = (flags & 1) != 0 ? x - frameModules[r << 2 | 1] - w : x + frameModules[r << 2 | 1];
            int py = (flags & 2) != 0 ? y - frameModules[r << 2 | 2] - h : y + frameModules[r << 2 | 2];
            // The record's flip bits are combined with the frame mirror by XOR, so a module
            // flipped in the data and drawn mirrored comes out unflipped; index 3 of TRANSFORMS is
            // both mirrors, a half turn.
            g.drawRegion(moduleImages[imageSet][m], 0, 0, w, h, TRANSFORMS[(frameModules[r << 2 | 3] ^ flags) & 3], px, py, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Same as drawFrame; the draw with one more int is the action form.
     */
    public void draw(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, frame, x, y, flags, dx, dy);
    }

    /**
     * Draws record index of an action: its frame, moved by the record's x and y (mirrored with
     * the frame), with flags, dx and dy as in drawFrame.
     */
    public void drawActionFrame(Graphics g, int action, int index, int x, int y, int flags, int dx, int dy) {
        // + binds before <<, so this is (start + index) * 4: start 3 and index 1 give record
        // offset 16.
        int r = actionFrameStarts[action] + index << 2;
        // The record's own offset is negated on the mirrored axis so the frame moves the other way
        // along with its image.
        x += (flags & 1) != 0 ? -frameData[r + 1] : frameData[r + 1];
        y += (flags & 2) != 0 ? -frameData[r + 2] : frameData[r + 2];
        drawFrame(g, frameData[r], x, y, flags, dx, dy);
    }

    public void draw(Graphics g, int action, int index, int x, int y, int flags, int dx, int dy) {
        drawActionFrame(g, action, index, x, y, flags, dx, dy);
    }

    /**
     * Creature.draw goes through here; like the three tab methods below, it only forwards to
     * drawActionFrame.
     */
    public void drawAnimFrame(Graphics g, int action, int index, int x, int y, int flags, int dx, int dy) {
        drawActionFrame(g, action, index, x, y, flags, dx, dy);
    }

    public void drawFirstTabFrame(Graphics g, int action, int index, int x, int y, int flags, int dx, int dy) {
        drawActionFrame(g, action, index, x, y, flags, dx, dy);
    }

    public void drawSecondTabFrame(Graphics g, int action, int index, int x, int y, int flags, int dx, int dy) {
        drawActionFrame(g, action, index, x, y, flags, dx, dy);
    }

    public void drawThirdTabFrame(Graphics g, int action, int index, int x, int y, int flags, int dx, int dy) {
        drawActionFrame(g, action, index, x, y, flags, dx, dy);
    }
}
