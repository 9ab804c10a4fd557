// Writes DINER2's resource files from the text tables in src/main/content.
// Usage: java ContentGen.java <content folder> <output folder>. Every file is named by the lowercase
// hex of its index or pack number; the byte layouts are the readers' in GameScreen.java.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class ContentGen {
    /**
     * Set by main before any step runs; every reader and writer resolves its file names against
     * these two folders.
     */
    static Path in, out;
    /**
     * Pack number to (entry index to bytes); both maps are sorted, so each pack's table lists
     * entries in ascending index order, and a second entry with the same pack and index replaces
     * the first.
     */
    static final Map<Integer, Map<Integer, byte[]>> packs = new TreeMap<>();
    /**
     * Filled by font() and read by images() and sheet(), sorted by character, which fixes each
     * glyph's cell on the sheet.
     */
    static final Map<Character, String[]> glyphs = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        in = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out);
        // font() must come first: glyph and sheet images need the glyphs and fontMetrics it fills.
        font();
        strings();
        lists();
        levels();
        images();
        stage();
        chunks();
        sounds();
        // Packs are written only after every step has added its entries, since strings, lists,
        // levels and images can feed the same pack.
        for (Map.Entry<Integer, Map<Integer, byte[]>> p : packs.entrySet()) {
            write(p.getKey(), pack(p.getValue()));
        }
    }

    static List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(in.resolve(name), StandardCharsets.UTF_8)) {
            // A # starts a comment only at line start or after whitespace, so "a#b" survives as
            // one word; blank lines are dropped.
            String text = line.replaceAll("(^|\\s)#.*", "").trim();
            if (!text.isEmpty()) rows.add(text.split("\\s+"));
        }
        return rows;
    }

    /**
     * Parsed through long so eight-digit values fit, then cast to int: "ffffffff" gives -1.
     */
    static int hex(String s) { return (int) Long.parseLong(s, 16); }

    static void write(int index, byte[] data) throws IOException {
        // The name has no leading zeros: index 26 becomes "1a".
        Files.write(out.resolve(Integer.toHexString(index)), data);
    }

    static void put(int pack, int index, byte[] data) {
        packs.computeIfAbsent(pack, k -> new TreeMap<>()).put(index, data);
    }

    // pack: u16 flags 0, u16 N, N x (u16 index, s32 offset), s32 end offset, then the entries
    static byte[] pack(Map<Integer, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(0);
        d.writeShort(entries.size());
        int offset = 0;
        for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
            d.writeShort(e.getKey());
            d.writeInt(offset);
            offset += e.getValue().length;
        }
        d.writeInt(offset);
        for (byte[] data : entries.values()) d.write(data);
        return bytes.toByteArray();
    }

    // strings: index<TAB>text, one writeUTF entry each in the pack named by the "pack" line
    static void strings() throws IOException {
        // Entries go to pack 0 until a "pack" line appears; unlike rows(), a # is a comment only
        // in the first column.
        int pack = 0;
        for (String line : Files.readAllLines(in.resolve("strings.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            if (line.startsWith("pack ")) { pack = hex(line.substring(5).trim()); continue; }
            // A line with no tab makes substring(0, -1) throw, stopping the build.
            int tab = line.indexOf('\t');
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // writeUTF stores a u16 byte length and then modified UTF-8, and throws if the text
            // needs more than 65535 bytes.
            new DataOutputStream(bytes).writeUTF(unescape(line.substring(tab + 1)));
            put(pack, hex(line.substring(0, tab)), bytes.toByteArray());
        }
    }

    /**
     * A backslash before n or t gives newline or tab; before any other character it keeps that
     * character, so two backslashes give one; a trailing lone backslash stays.
     */
    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
            } else b.append(c);
        }
        return b.toString();
    }

    // list: u16 count, count x s32 id; "a..b" is every id from a to b
    static void lists() throws IOException {
        int pack = 0;
        for (String[] r : rows("lists.txt")) {
            // A "pack" row switches the pack for the rows after it; every other row is a list
            // index followed by ids.
            if (r[0].equals("pack")) { pack = hex(r[1]); continue; }
            List<Integer> ids = new ArrayList<>();
            for (int i = 1; i < r.length; i++) {
                // A plain id splits into one part, so range[0] is both ends; "10..12" adds 0x10,
                // 0x11 and 0x12, and a range whose end is below its start adds nothing.
                String[] range = r[i].split("\\.\\.");
                for (int id = hex(range[0]); id <= hex(range[range.length - 1]); id++) ids.add(id);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeShort(ids.size());
            for (int id : ids) d.writeInt(id);
            put(pack, hex(r[0]), bytes.toByteArray());
        }
    }

    // level: 10 x s32 header, 6 x (s32 seats, 6 x s32 chair), s32 n, n x (s16 delay, s8 type, team, size, 6 x s8 colour)
    static void levels() throws IOException {
        int pack = 0, index = 0;
        for (String[] r : rows("levels.txt")) {
            // A "pack" row sets the pack and a hex base index; each level row's first field is a
            // decimal offset from it.
            if (r[0].equals("pack")) { pack = hex(r[1]); index = hex(r[2]); continue; }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            int k = 1;
            // Fields 1 to 10 are the decimal header values.
            for (; k <= 10; k++) d.writeInt(Integer.parseInt(r[k]));
            for (int t = 0; t < 6; t++, k++) {
                // A table is "seats:digits": "3:120" writes 3, then 1, 2, 0, -1, -1, -1; with
                // seats 0 the digits are never read.
                String[] table = r[k].split(":");
                int seats = Integer.parseInt(table[0]);
                d.writeInt(seats);
                for (int s = 0; s < 6; s++) d.writeInt(s < seats ? table[1].charAt(s) - '0' : -1);
            }
            // Every field after the six tables is one group.
            d.writeInt(r.length - k);
            for (; k < r.length; k++) {
                // A group is "delay/type/members[/team]": "40/2/13/1" writes delay 40, type 2,
                // team 1, size 2, then colours 1, 3, 0, 0, 0, 0.
                String[] g = r[k].split("/");
                d.writeShort(Integer.parseInt(g[0]));
                d.writeByte(Integer.parseInt(g[1]));
                d.writeByte(g.length > 3 ? Integer.parseInt(g[3]) : 0);
                d.writeByte(g[2].length());
                for (int m = 0; m < 6; m++) d.writeByte(m < g[2].length() ? g[2].charAt(m) - '0' : 0);
            }
            // "pack 3 20" then a row starting "5" puts that level at 0x20 + 5 = 37.
            put(pack, index + Integer.parseInt(r[0]), bytes.toByteArray());
        }
    }

    // font.txt: "metrics <index> <pack> <line height>", then "glyph <char>" and its pixel rows
    static int[] fontMetrics;

    /**
     * Pixel rows pile up under the current glyph and are stored when the next "glyph" line or the
     * end comes; rows before the first glyph are cleared unused, and a file with no glyph line
     * ends in put(null), which a TreeMap rejects with NullPointerException.
     */
    static void font() throws IOException {
        List<String> rows = new ArrayList<>();
        Character current = null;
        for (String line : Files.readAllLines(in.resolve("font.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("metrics")) fontMetrics = new int[] {hex(w[1]), hex(w[2]), Integer.parseInt(w[3])};
            else if (w[0].equals("glyph")) {
                if (current != null) glyphs.put(current, rows.toArray(new String[0]));
                // Only the first character of the word names the glyph.
                current = w[1].charAt(0);
                rows.clear();
            } else rows.add(w[0]);
        }
        glyphs.put(current, rows.toArray(new String[0]));
    }

    // images.txt: index pack kind WxH colour; kind png (solid), patch (chair palette), glyph:C, sheet
    static void images() throws IOException {
        for (String[] r : rows("images.txt")) {
            int index = hex(r[0]);
            // The colour is parsed even for patches, which use only it and ignore the size field.
            int rgb = hex(r[4]);
            byte[] data;
            if (r[2].equals("patch")) data = palettePatch(rgb);
            else {
                String[] size = r[3].split("x");
                int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
                // Every pixel starts at palette index 0.
                byte[] pixels = new byte[w * h];
                int[] palette = {rgb};
                if (r[2].startsWith("glyph:")) {
                    // Index 0 is white, made transparent by tRNS in png(), and index 1 is the
                    // colour; the glyph is drawn one pixel in from the top left, and a character
                    // with no glyph gives null and a NullPointerException in draw.
                    palette = new int[] {0xffffff, rgb};
                    draw(pixels, w, glyphs.get(r[2].charAt(6)), 1, 1);
                } else if (r[2].equals("sheet")) {
                    palette = new int[] {0xffffff, rgb};
                    // A sheet also stores its metrics record at the index and pack named by the
                    // metrics line.
                    put(fontMetrics[1], fontMetrics[0], sheet(pixels, w));
                }
                data = png(w, h, palette, palette.length > 1, pixels);
            }
            // A pack of "-" writes the image as its own file instead of into a pack.
            if (r[1].equals("-")) write(index, data);
            else put(hex(r[1]), index, data);
        }
    }

    /**
     * Each 'X' sets palette index 1; any other character leaves the pixel.
     */
    static void draw(byte[] pixels, int w, String[] rows, int x, int y) {
        for (int j = 0; j < rows.length; j++)
            for (int i = 0; i < rows[j].length(); i++)
                if (rows[j].charAt(i) == 'X') pixels[(y + j) * w + x + i] = 1;
    }

    // font metrics: u8 x5, u8 line height, s8 x2, u16 n, u16 0, n x (u16 char, s16 x, y, s8 w, h, 0, 0, advance, 0)
    static byte[] sheet(byte[] pixels, int w) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.write(new byte[5]);
        d.writeByte(fontMetrics[2]);
        d.writeShort(0);
        d.writeShort(glyphs.size());
        d.writeShort(0);
        int cell = 0;
        for (Map.Entry<Character, String[]> g : glyphs.entrySet()) {
            int x = cell % 16 * 8, y = cell / 16 * 10, gw = g.getValue()[0].length();
            draw(pixels, w, g.getValue(), x, y);
            d.writeChar(g.getKey());
            d.writeShort(x);
            d.writeShort(y);
            // The byte casts keep only the low 8 bits of width, height and advance.
            d.write(new byte[] {(byte) gw, (byte) g.getValue().length, 0, 0, (byte) (gw + 1), 0});
            cell++;
        }
        return bytes.toByteArray();
    }

    // PNG: signature, IHDR (8-bit indexed), PLTE at offset 33 (data from 41), [tRNS], IDAT, IEND
    static byte[] png(int w, int h, int[] palette, boolean clearFirst, byte[] pixels) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        // Bit depth 8, colour type 3 (palette), then compression, filter and interlace all 0.
        hd.write(new byte[] {8, 3, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        // A one-colour image thus has its 3 palette bytes at 41 and their CRC right after, the 7
        // bytes palettePatch builds.
        chunk(d, "PLTE", rgb(palette));
        // One tRNS byte of 0 makes palette entry 0 fully transparent; the other entries stay
        // opaque.
        if (clearFirst) chunk(d, "tRNS", new byte[] {0});
        // Each scanline needs a leading filter-type byte, 0 here for no filter: w 4, h 2 gives 10
        // raw bytes, with row 1 copied to offset 6.
        byte[] raw = new byte[h * (w + 1)];
        for (int y = 0; y < h; y++) System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
        // Deflater's default output is zlib-wrapped, the format IDAT data must use.
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) z.write(buffer, 0, deflater.deflate(buffer));
        chunk(d, "IDAT", z.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    /**
     * Big-endian RGB triples; the casts drop anything above 24 bits.
     */
    static byte[] rgb(int[] palette) {
        byte[] b = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            b[i * 3] = (byte) (palette[i] >> 16);
            b[i * 3 + 1] = (byte) (palette[i] >> 8);
            b[i * 3 + 2] = (byte) palette[i];
        }
        return b;
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        // The length counts only the data, while the CRC covers the type and the data.
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        d.writeInt(crc(t, data));
    }

    static int crc(byte[] type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type);
        c.update(data);
        // getValue is the unsigned 32-bit CRC held in a long; the cast keeps its bits for
        // writeInt.
        return (int) c.getValue();
    }

    // palette patch laid over a one-colour PLTE from offset 41: 3 palette bytes + CRC of "PLTE"+palette
    static byte[] palettePatch(int colour) throws IOException {
        byte[] palette = rgb(new int[] {colour});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.write(palette);
        d.writeInt(crc("PLTE".getBytes(StandardCharsets.US_ASCII), palette));
        return bytes.toByteArray();
    }

    // stage: 4 x s16 0, 645 x (0, 0, 0, -1, 0, 0), 38 x (s8 mode, s32 colour, s16 w, h), 47 x (s16 n, n x (s16 from, to, s8 0, s16 dx, dy))
    static void stage() throws IOException {
        int file = 0;
        Map<Integer, int[]> rects = new TreeMap<>();
        Map<Integer, List<int[]>> subst = new TreeMap<>();
        for (String[] r : rows("stage.txt")) {
            if (r[0].equals("file")) file = hex(r[1]);
            else if (r[0].equals("subst"))
                subst.computeIfAbsent(Integer.parseInt(r[1]), k -> new ArrayList<>()).add(ints(r, 2));
            else rects.put(Integer.parseInt(r[0]), ints(r, 1));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        for (int t = 0; t < 4; t++) d.writeShort(0);
        // Tiles 0 to 644 always get the same six bytes.
        for (int t = 0; t < 645; t++) d.write(new byte[] {0, 0, 0, -1, 0, 0});
        for (int t = 645; t < 683; t++) {
            int[] v = rects.getOrDefault(t, new int[] {0, -1, 1, 1});
            d.writeByte(v[0]);
            d.writeInt(v[1]);
            d.writeShort(v[2]);
            d.writeShort(v[3]);
        }
        for (int t = 0; t < 47; t++) {
            List<int[]> entries = subst.getOrDefault(t, new ArrayList<>());
            d.writeShort(entries.size());
            // Each subst row needs at least four values, or indexing past the end of its array
            // throws.
            for (int[] e : entries) {
                d.writeShort(e[0]);
                d.writeShort(e[1]);
                d.writeByte(0);
                d.writeShort(e[2]);
                d.writeShort(e[3]);
            }
        }
        // The stage is one file, not packed; the last "file" row names it.
        write(file, bytes.toByteArray());
    }

    /**
     * "0x1f" gives 31, any other value is read as decimal, and "-0x10" makes parseInt throw.
     */
    static int[] ints(String[] r, int from) {
        int[] v = new int[r.length - from];
        for (int i = 0; i < v.length; i++)
            v[i] = r[from + i].startsWith("0x") ? hex(r[from + i].substring(2)) : Integer.parseInt(r[from + i]);
        return v;
    }

    // chunk: s16 F, F x (s8 P, P x (s16 part, x, y)), s16 S, S x (s8 L, L x (s16 frame, duration)), s8 A, A x (21 x s32 0, s8 table)
    static void chunks() throws IOException {
        int file = 0;
        List<List<String[]>> defs = new ArrayList<>();
        for (String[] r : rows("chunks.txt")) {
            // Every row after a "chunk" row belongs to that chunk, and a row before the first
            // "chunk" makes get(-1) throw.
            if (r[0].equals("file")) file = hex(r[1]);
            else if (r[0].equals("chunk")) defs.add(new ArrayList<>());
            else defs.get(defs.size() - 1).add(r);
        }
        for (int c = 0; c < defs.size(); c++) {
            List<int[]> frames = new ArrayList<>(), seqs = new ArrayList<>();
            int[] actions = {};
            boolean cycle = false;
            int actionCount = 0;
            for (String[] r : defs.get(c)) {
                if (r[0].equals("frame")) frames.add(ints(r, 1));
                else if (r[0].equals("seq")) seqs.add(ints(r, 1));
                else if (r[0].equals("fill")) while (seqs.size() < Integer.parseInt(r[1])) seqs.add(seqs.get(seqs.size() - 1));
                else if (r[0].equals("actions")) {
                    actionCount = Integer.parseInt(r[1]);
                    // An actions row is "actions <count> [cycle] values...".
                    cycle = r.length > 2 && r[2].equals("cycle");
                    actions = ints(r, cycle ? 3 : 2);
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeShort(frames.size());
            for (int[] f : frames) {
                // Frame values are part, x, y triples, and sequence values frame, duration pairs.
                d.writeByte(f.length / 3);
                for (int v : f) d.writeShort(v);
            }
            d.writeShort(seqs.size());
            for (int[] s : seqs) {
                d.writeByte(s.length / 2);
                for (int v : s) d.writeShort(v);
            }
            d.writeByte(actionCount);
            for (int a = 0; a < actionCount; a++) {
                d.write(new byte[21 * 4]);
                // With cycle, count 5 and values 2 7 give 2, 7, 2, 7, 2; without it, actions past
                // the list get -1, as do all of them when the list is empty.
                int i = cycle && actions.length > 0 ? a % actions.length : a;
                d.writeByte(i < actions.length ? actions[i] : -1);
            }
            // The chunks go to consecutive files from the base: file, file + 1, and so on.
            write(file + c, bytes.toByteArray());
        }
    }

    // MIDI: format 0, one track, 96 ticks a beat; program change, then each note one beat long
    static void sounds() throws IOException {
        for (String[] r : rows("sounds.txt")) {
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            // Each row is a hex file index, a decimal program and decimal notes; every event has
            // delta 0 except the note-off, whose delta of 96 is one beat at 96 ticks a beat and
            // fits in one variable-length byte.
            track.write(new byte[] {0, (byte) 0xC0, (byte) Integer.parseInt(r[1])});
            for (int i = 2; i < r.length; i++) {
                int note = Integer.parseInt(r[i]);
                track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0});
            }
            // The end-of-track meta event, required at the end of every MIDI track.
            track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeBytes("MThd");
            d.writeInt(6);
            d.writeShort(0);
            d.writeShort(1);
            d.writeShort(96);
            d.writeBytes("MTrk");
            d.writeInt(track.size());
            d.write(track.toByteArray());
            write(hex(r[0]), bytes.toByteArray());
        }
    }
}
