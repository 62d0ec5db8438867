/*
 * Turns a line-based text spec into the binary resource files the game loads: each unindented line
 * opens a block whose kind is its first token, and the indented lines under it are that block's
 * rows. block hands each kind to an encoder (png, anim, map, scene, grid or the db fields) and
 * either writes the result at once or stores it in shared state: named entries per pak path, tile
 * flags, skill and effect-group records, and one key pool shared by every skill. main writes
 * skill.dat, eftGroup.dat and every pak only after the whole spec is read, so one pak can gather
 * entries from blocks anywhere in the spec. All numbers are written big-endian through
 * DataOutputStream.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

// Builds the game's resources from the text spec: java tools/DataGen.java [spec] [outDir]
// (defaults tools/data.txt, src/main/resources). The spec describes every file it writes.
public class DataGen {
    /**
     * Tokens keep their delimiters: a double-quoted run (spaces allowed), a bracketed run, or any
     * run of non-space characters, so "a b" [1, 2] 7 gives three tokens.
     */
    static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|\\[[^\\]]*\\]|\\S+");
    /**
     * Maps each pak path to its entries by name; both maps keep insertion order, which becomes the
     * order of names and bodies in the written pak.
     */
    static Map<String, Map<String, byte[]>> paks = new LinkedHashMap<>();
    /**
     * Filled by tile blocks and read by map, so each tile must come before any map whose legend
     * names it; otherwise the lookup gives null and unboxing it throws.
     */
    static Map<String, Integer> tileFlags = new HashMap<>();
    /**
     * One pool for all skill blocks, written once after every skill record at the end of
     * skill.dat, so a key from any skill indexes into the same pools.
     */
    static Pools skillPools = new Pools();
    static List<byte[]> skills = new ArrayList<>(), groups = new ArrayList<>();
    /**
     * Set in main before any block runs, since png, obj and text blocks write their files
     * immediately.
     */
    static Path out;

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "tools/data.txt"));
        out = Paths.get(args.length > 1 ? args[1] : "src/main/resources");
        for (int i = 0; i < lines.size(); ) {
            List<String> head = tokens(lines.get(i++));
            List<String> rows = new ArrayList<>();
            // Indented lines and blank lines both belong to the current block; the first
            // unindented, non-blank line ends it and becomes the next head.
            while (i < lines.size() && (lines.get(i).startsWith(" ") || lines.get(i).trim().isEmpty())) {
                String row = lines.get(i++).trim();
                // Rows are trimmed, and rows starting with "# " are dropped, so no block can hold
                // a row that begins that way.
                if (!row.isEmpty() && !row.startsWith("# ")) rows.add(row);
            }
            // An empty head, possible only for a blank first line, or a head starting with "#"
            // drops the block together with its rows.
            if (!head.isEmpty() && !head.get(0).startsWith("#")) block(head, rows);
        }
        // Written even when the spec has no skill or eftgroup block, as a zero count (followed by
        // empty pools in skill.dat).
        write("/data/skill.dat", table(skills, skillPools));
        write("/data/eftGroup.dat", table(groups, null));
        for (String path : paks.keySet()) write(path, pak(paks.get(path)));
    }

    static void block(List<String> h, List<String> rows) throws IOException {
        String kind = h.get(0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        switch (kind) {
            // The image goes straight to the path in the head instead of into a pak.
            case "png" -> write(h.get(1), png(size(h.get(2)), color(h, 3)));
            case "img" -> {
                // Every id in the range list gets its own entry with identical image bytes, e.g.
                // 1-3 gives entries "1", "2" and "3".
                for (int id : ids(h.get(2))) entry("/images/" + h.get(1) + ".pak", "" + id, png(size(h.get(3)), color(h, 4)));
            }
            case "tile" -> {
                entry("/images/tile.pak", h.get(1), png(size(h.get(2)), color(h, 3)));
                // The flag is 0x8000 when any head token equals pass, else 0.
                tileFlags.put(h.get(1), h.contains("pass") ? 0x8000 : 0);
            }
            case "anim" -> {
                for (int id : ids(h.get(2))) entry("/data/" + h.get(1) + ".pak", "" + id, anim(h));
            }
            case "db" -> {
                d.writeShort(rows.size());
                for (String row : rows) {
                    List<String> t = tokens(row);
                    // Head token f gives the type of row token f-2, so head db items s h with row
                    // sword 5 writes a length-prefixed sword then a 16-bit 5; quotes in a token
                    // stay in the string, and a row with too few tokens throws.
                    for (int f = 2; f < h.size(); f++) field(d, h.get(f), t.get(f - 2));
                }
                entry("/data/db.pak", h.get(1), bytes.toByteArray());
            }
            case "skill" -> {
                // A last head token xN stores N identical copies of the record one after another;
                // without it one copy is stored.
                int copies = h.get(h.size() - 1).startsWith("x") ? Integer.parseInt(h.get(h.size() - 1).substring(1)) : 1;
                d.writeShort(17);
                // Head tokens 1 to 17 are encoded through the shared pools; a shorter head throws,
                // and any token past the 17th is not encoded.
                for (int f = 1; f <= 17; f++) d.writeShort(skillPools.key(h.get(f)));
                grid(d, rows, true);
                for (int c = 0; c < copies; c++) skills.add(bytes.toByteArray());
            }
            case "eftgroup" -> {
                d.writeShort(Integer.parseInt(h.get(1)));
                grid(d, rows, true);
                groups.add(bytes.toByteArray());
            }
            case "map" -> entry("/data/map.pak", h.get(1), map(h, rows));
            case "deck", "bomb" -> {
                d.writeShort(rows.size());
                for (String row : rows) {
                    List<String> t = tokens(row);
                    d.writeByte(t.size());
                    for (String v : t) d.writeShort(Integer.parseInt(v));
                }
                entry("/data/" + kind + ".pak", h.get(1), bytes.toByteArray());
            }
            case "obj" -> {
                d.writeByte(rows.size());
                // The column count comes from the first row only, so a block with no rows throws
                // here; every value is written as 16 bits.
                d.writeByte(tokens(rows.get(0)).size());
                for (String row : rows) for (String v : tokens(row)) d.writeShort(Integer.parseInt(v));
                write("/data/Def_Obj.dat", bytes.toByteArray());
            }
            case "scene" -> entry("/data/script.pak", h.get(1), scene(rows));
            case "text" -> {
                StringBuilder s = new StringBuilder();
                // The first character of each trimmed row is dropped and every kept row ends with
                // a newline.
                for (String row : rows) s.append(row.substring(1)).append('\n');
                write(h.get(1), s.toString().getBytes(StandardCharsets.UTF_8));
            }
            default -> throw new IOException("unknown spec line: " + h);
        }
    }

    // rows {cmd, args...}: s16 count; each {s16 len; s16 cmd; keys}; args are read before the pools exist
    static void grid(DataOutputStream d, List<String> rows, boolean literal) throws IOException {
        d.writeShort(rows.size());
        for (String row : rows) {
            List<String> t = tokens(row);
            d.writeShort(t.size());
            for (String v : t) {
                int n = Integer.parseInt(v);
                // Grid values bypass the key pools, so only literals in 0..32767 pass; e.g. -1 or
                // 40000 stops the build and names the row.
                if (literal && (n < 0 || n > 32767)) throw new IOException("grid args must be literals >= 0: " + row);
                d.writeShort(n);
            }
        }
    }

    static byte[] table(List<byte[]> records, Pools pools) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(records.size());
        // Records are concatenated with no per-record length; each record's own counts delimit it.
        for (byte[] r : records) d.write(r);
        if (pools != null) pools.write(d);
        return bytes.toByteArray();
    }

    // script section (data/script.txt): pools, config keys, actor rows, events
    static byte[] scene(List<String> rows) throws IOException {
        Pools p = new Pools();
        short[] config = null;
        List<short[]> actors = new ArrayList<>();
        List<short[]> events = new ArrayList<>();
        List<List<short[]>> eventRows = new ArrayList<>();
        for (String row : rows) {
            List<String> t = tokens(row);
            // Every token after the first becomes a pool key, so all keys are assigned in spec
            // order before anything is written.
            short[] keys = new short[t.size() - 1];
            for (int k = 1; k < t.size(); k++) keys[k - 1] = p.key(t.get(k));
            switch (t.get(0)) {
                // A later config row replaces an earlier one; a scene with no config row leaves
                // this null, and shorts then throws.
                case "config" -> config = keys;
                case "actor" -> actors.add(keys);
                case "event" -> {
                    // An event needs at least three arguments; only the first three are kept,
                    // behind a leading 0.
                    events.add(new short[] {0, keys[0], keys[1], keys[2]});
                    eventRows.add(new ArrayList<>());
                }
                default -> {
                    short[] r = new short[t.size()];
                    r[0] = Short.parseShort(t.get(0));
                    System.arraycopy(keys, 0, r, 1, keys.length);
                    // Any other first token must be a number; the row becomes that command
                    // followed by its keys and belongs to the latest event, so a command row
                    // before any event throws.
                    eventRows.get(eventRows.size() - 1).add(r);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Every row was keyed above, so the pools are complete here and go ahead of the config,
        // actor and event data that refer to them.
        p.write(d);
        shorts(d, config);
        d.writeShort(actors.size());
        for (short[] a : actors) shorts(d, a);
        d.writeShort(events.size());
        for (int e = 0; e < events.size(); e++) {
            // The four event keys have no length prefix, unlike config, actor and command rows.
            for (short k : events.get(e)) d.writeShort(k);
            d.writeShort(eventRows.get(e).size());
            for (short[] r : eventRows.get(e)) shorts(d, r);
        }
        return bytes.toByteArray();
    }

    // Key pools: 12 -> literal (>= 0) or int pool (-1-i); "x" -> string pool; [1,2] -> row pool; null -> -1
    static class Pools {
        List<String> strings = new ArrayList<>(), rows = new ArrayList<>();
        List<Integer> ints = new ArrayList<>();

        short key(String t) {
            if (t.equals("null")) return -1;
            if (t.startsWith("\"")) return (short) index(strings, t.substring(1, t.length() - 1));
            // Quotes or brackets are stripped and equal texts share one index; "[1,2]" and "[1,
            // 2]" are different texts and so different rows.
            if (t.startsWith("[")) return (short) index(rows, t.substring(1, t.length() - 1));
            int n = Integer.parseInt(t);
            // Literals 0..32767 stand for themselves; any other number is pooled as -1 minus its
            // index, e.g. with 40000 then -5 pooled, -5 encodes as -2.
            return (short) (n >= 0 && n <= 32767 ? n : -1 - index(ints, n));
        }

        static <T> int index(List<T> list, T v) {
            // Deduplicates by equals, so a value seen before keeps its first index.
            if (!list.contains(v)) list.add(v);
            return list.indexOf(v);
        }

        void write(DataOutputStream d) throws IOException {
            d.writeShort(strings.size());
            for (String s : strings) ustr(d, s);
            d.writeShort(ints.size());
            for (int n : ints) d.writeInt(n);
            d.writeShort(rows.size());
            for (String r : rows) {
                // Bracket text becomes numbers only here, so "[]" writes a zero-length row and a
                // non-number inside fails at write time, not when keyed.
                String[] v = r.isEmpty() ? new String[0] : r.split(",");
                d.writeShort(v.length);
                for (String n : v) d.writeShort(Integer.parseInt(n.trim()));
            }
        }
    }

    // map section: u8 layers; per layer u8 cols, u8 rows, s8 16, s8 16, cells column by column, tile names
    static byte[] map(List<String> h, List<String> rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Legend tokens are a character, one separator character and a tile name; the column count
        // comes from the first row, and a shorter later row throws at charAt.
        int layers = Integer.parseInt(h.get(2)), cols = rows.get(0).length();
        List<String> legend = h.subList(3, h.size());
        d.writeByte(layers);
        for (int layer = 0; layer < layers; layer++) {
            d.writeByte(cols);
            d.writeByte(rows.size());
            d.writeByte(16);
            d.writeByte(16);
            for (int c = 0; c < cols; c++) {
                for (String row : rows) {
                    int cell = -1;
                    // Only layer 0 reads the legend, and the last entry with a matching character
                    // wins because the loop does not stop at the first.
                    for (int n = 0; layer == 0 && n < legend.size(); n++) if (legend.get(n).charAt(0) == row.charAt(c)) cell = n;
                    if (layer == 0 && cell < 0) throw new IOException("map " + h.get(1) + ": no tile for " + row.charAt(c));
                    // Higher layers write -1 (byte 0xFF) for every cell. Rows ab and ba with
                    // legend a:grass b:wall give layer-0 bytes 0,1,1,0, walking each column top to
                    // bottom.
                    d.writeByte(cell);
                }
            }
            // Only layer 0 carries the tile-name table; other layers write a zero count.
            d.writeShort(layer == 0 ? legend.size() : 0);
            for (int n = 0; layer == 0 && n < legend.size(); n++) {
                byte[] name = legend.get(n).substring(2).getBytes(StandardCharsets.UTF_8);
                d.writeByte(name.length);
                d.write(name);
                // Each name is followed by the 16-bit flag its tile block stored.
                d.writeShort(tileFlags.get(legend.get(n).substring(2)));
            }
        }
        return bytes.toByteArray();
    }

    // animation entry: 'c' one clip (whole image), 'f' frames of one piece, 'm' motions, 'o' offsets
    static byte[] anim(List<String> h) throws IOException {
        int[] wh = size(h.get(3));
        // The token after frames is required; without it indexOf gives -1, the kind token anim is
        // parsed as a number and that throws.
        int frames = Integer.parseInt(h.get(h.indexOf("frames") + 1));
        int m = h.indexOf("motions"), o = h.indexOf("offsets");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // c and f are always present; m and o count when their keywords appear, and index 0 holds
        // the kind, so > 0 tests presence.
        d.writeByte(2 + (m > 0 ? 1 : 0) + (o > 0 ? 1 : 0));
        d.writeChar('c');
        d.writeShort(1);
        // One clip covering the whole image from 0,0, with width and height cut to a byte each.
        d.write(new byte[] {0, 0, (byte) wh[0], (byte) wh[1]});
        d.writeChar('f');
        d.writeByte(frames);
        for (int f = 0; f < frames; f++) {
            // Every frame is the same: a byte 5, the full width and height, then five zero bytes.
            d.writeByte(1 + 4);
            d.writeShort(wh[0]);
            d.writeShort(wh[1]);
            d.write(new byte[5]);
        }
        if (m > 0) {
            int[] g = ids(h.get(m + 1));
            long dx = Integer.parseInt(h.get(h.indexOf("dx") + 1));
            d.writeChar('m');
            d.writeByte(g.length);
            for (int id : g) {
                d.writeByte(id);
                d.writeByte(1);
                // dx lands in two bit fields 10 bits apart; e.g. dx 1 gives 0x40100000, so the
                // seven bytes are 0, 24, 0, 0x40, 0x10, 0, 0.
                long bits = dx << 30 | dx << 20;
                d.write(new byte[] {0, (byte) (6 << 2), (byte) (bits >> 32), (byte) (bits >> 24), (byte) (bits >> 16), (byte) (bits >> 8), (byte) bits});
            }
        }
        if (o > 0) {
            String[] v = h.get(o + 1).split(",");
            d.writeChar('o');
            d.writeShort(frames);
            // The same offset list is repeated for every frame, one byte per value.
            for (int f = 0; f < frames; f++) for (String n : v) d.writeByte(Integer.parseInt(n));
        }
        return bytes.toByteArray();
    }

    // one-colour 1-bit palette PNG; colour -1 = transparent
    static byte[] png(int[] wh, int rgb) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(ihdr);
        header.writeInt(wh[0]);
        header.writeInt(wh[1]);
        // Bit depth 1, colour type 3 (palette), then default compression, filter and interlace.
        header.write(new byte[] {1, 3, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        // For -1 the palette entry is white, and a tRNS alpha of 0 makes it fully transparent.
        if (rgb == -1) chunk(d, "tRNS", new byte[] {0});
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(9);
        try (DeflaterOutputStream zd = new DeflaterOutputStream(idat, deflater)) {
            // Each of the h rows is a filter byte 0 plus ceil(w/8) zero pixel bytes, so every
            // pixel uses palette entry 0; 20x10 needs 10*(1+3) = 40 bytes.
            zd.write(new byte[wh[1] * (1 + (wh[0] + 7) / 8)]);
        }
        // Closing the stream finishes the compressed data but does not release a Deflater passed
        // in from outside, so it is ended here.
        deflater.end();
        chunk(d, "IDAT", idat.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        // The CRC covers type and data but not the length, as PNG requires.
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        d.writeInt(data.length);
        // writeBytes keeps the low byte of each char, which is exact for ASCII chunk types.
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // "A" pak: s16 65; s16 n; n x {u8 len; name}; n x s32 end offset; entries
    static byte[] pak(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(65);
        d.writeShort(entries.size());
        for (String name : entries.keySet()) {
            byte[] b = name.getBytes(StandardCharsets.UTF_8);
            d.writeByte(b.length);
            d.write(b);
        }
        int end = 0;
        // Offsets are running ends: bodies of 10 and 4 bytes give 10 then 14, the first body
        // starting at 0.
        for (byte[] e : entries.values()) d.writeInt(end += e.length);
        for (byte[] e : entries.values()) d.write(e);
        return bytes.toByteArray();
    }

    static void entry(String path, String name, byte[] body) {
        // A repeated name replaces the earlier body but keeps the earlier position in the pak.
        paks.computeIfAbsent(path, k -> new LinkedHashMap<>()).put(name, body);
    }

    static void field(DataOutputStream d, String type, String v) throws IOException {
        switch (type) {
            case "s" -> ustr(d, v);
            case "b" -> d.writeByte(Integer.parseInt(v));
            case "h" -> d.writeShort(Integer.parseInt(v));
            // Any type other than s, b or h is written as a 32-bit int.
            default -> d.writeInt(Integer.parseInt(v));
        }
    }

    static void ustr(DataOutputStream d, String s) throws IOException {
        // A 16-bit byte count then plain UTF-8, not the modified UTF-8 of writeUTF.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        d.writeShort(b.length);
        d.write(b);
    }

    static void shorts(DataOutputStream d, short[] row) throws IOException {
        d.writeShort(row.length);
        for (short k : row) d.writeShort(k);
    }

    static List<String> tokens(String line) {
        List<String> t = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) t.add(m.group());
        return t;
    }

    static int[] ids(String spec) {
        List<Integer> ids = new ArrayList<>();
        for (String part : spec.split(",")) {
            String[] r = part.split("-");
            // "1-3,7" gives 1, 2, 3, 7; a single number is a one-element range, and a reversed
            // range like 5-3 gives nothing.
            for (int id = Integer.parseInt(r[0]); id <= Integer.parseInt(r[r.length - 1]); id++) ids.add(id);
        }
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    static int[] size(String wh) {
        String[] v = wh.split("x");
        // "16x24" gives width 16, height 24.
        return new int[] {Integer.parseInt(v[0]), Integer.parseInt(v[1])};
    }

    static int color(List<String> h, int at) {
        // A hex colour such as ff0000, or -1 when the token is absent or "-", which png makes
        // transparent.
        return h.size() > at && !h.get(at).equals("-") ? Integer.parseInt(h.get(at), 16) : -1;
    }

    static void write(String path, byte[] data) throws IOException {
        // The first character, the slash of paths such as /data/..., is dropped so the path
        // resolves under the output root; parent folders are created as needed.
        Path p = out.resolve(path.substring(1));
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }
}
