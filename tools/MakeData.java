/*
 * Builds the game's binary resources from the text files under data/: solid-colour PNGs, the
 * sprite file, two tile maps, a sound bank and an optional string table. Each writer reads its
 * input through lines() and fills a ByteArrayOutputStream through a DataOutputStream, which writes
 * big-endian shorts and length-prefixed modified UTF-8. It then passes the bytes to write().
 * check() turns any value that would not fit the readers' fields into an IllegalArgumentException,
 * which stops the run at that resource.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources from the readable files in data/.
 * Run from the project root: java tools/MakeData.java
 */
public class MakeData {
    static final Path IN = Path.of("data"), OUT = Path.of("src/main/resources");

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        for (String[] f : lines("images.txt")) {
            // Fields are name, width, height and a hex colour such as ff0000. Every pixel gets
            // that one colour.
            int w = Integer.parseInt(f[1]), h = Integer.parseInt(f[2]), rgb = Integer.parseInt(f[3], 16);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
            ImageIO.write(img, "png", OUT.resolve(f[0] + ".png").toFile());
        }
        lemming();
        map("eol.map");
        map("jp.map");
        sounds();
        strings();
    }

    /** Non-blank lines of a data file, without # comments, split at whitespace. */
    static List<String[]> lines(String name) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(IN.resolve(name))) {
            // Everything from # to the end of the line is dropped, so no value can contain #.
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) out.add(line.split("\\s+"));
        }
        return out;
    }

    static void write(String name, ByteArrayOutputStream bytes) throws IOException {
        Files.write(OUT.resolve(name), bytes.toByteArray());
    }

    /** Bounds that the readers' byte casts impose. */
    static int check(int value, int min, int max, String what) {
        // For example, a strip of 200 fails with "strip height 200 outside 1..127".
        if (value < min || value > max) throw new IllegalArgumentException(what + " " + value + " outside " + min + ".." + max);
        return value;
    }

    /** lemming.dat in AnimatedSprite's layout. */
    static void lemming() throws IOException {
        List<String[]> images = new ArrayList<>(), anims = new ArrayList<>();
        List<List<String[]>> frames = new ArrayList<>();
        String[] size = null;
        for (String[] f : lines("lemming.txt")) {
            switch (f[0]) {
                // A size line is required, because size is read unconditionally after the loop.
                case "size" -> size = f;
                case "image" -> images.add(f);
                case "anim" -> { anims.add(f); frames.add(new ArrayList<>()); }
                // Tokens after "frame" are rejoined and cut at |, one piece per part. For example,
                // "frame 0 0 0 0 | 4 -2 1 0" gives two pieces of x, y, image and strip. A frame
                // line needs an earlier anim line to attach to.
                case "frame" -> frames.get(frames.size() - 1).add(String.join(" ", Arrays.copyOfRange(f, 1, f.length)).split("\\|"));
                default -> throw new IllegalArgumentException("lemming.txt: " + f[0]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(Integer.parseInt(size[1]));
        out.writeShort(Integer.parseInt(size[2]));
        out.writeShort(images.size());
        for (String[] f : images) out.writeUTF(f[1]);
        for (String[] f : images) {
            // Strip count is the number of tokens after "image" and the image name.
            out.writeShort(f.length - 2);
            int y = 0;
            // Strips stack downward, with each top being the sum of earlier heights. Heights 10
            // and 20 give tops 0 and 10.
            for (int i = 2; i < f.length; i++) {
                int h = check(Integer.parseInt(f[i]), 1, 127, "strip height");
                out.writeShort(y); // the strip's top; the game computes it and skips this value
                out.writeShort(h);
                y += h;
            }
        }
        out.writeShort(anims.size());
        for (int a = 0; a < anims.size(); a++) {
            out.writeUTF(anims.get(a)[1]);
            out.writeShort(frames.get(a).size());
            for (String[] pieces : frames.get(a)) {
                out.writeShort(pieces.length);
                for (String piece : pieces) {
                    String[] p = piece.trim().split("\\s+");
                    // Offsets are written as shorts but kept within signed-byte range.
                    out.writeShort(check(Integer.parseInt(p[0]), -128, 127, "piece x"));
                    out.writeShort(check(Integer.parseInt(p[1]), -128, 127, "piece y"));
                    int image = check(Integer.parseInt(p[2]), 0, images.size() - 1, "image");
                    out.writeShort(image);
                    // Image line tokens are "image", the name, then one height per strip, so the
                    // last strip index is length - 3.
                    out.writeShort(check(Integer.parseInt(p[3]), 0, images.get(image).length - 3, "strip"));
                }
            }
        }
        write("lemming.dat", bytes);
    }

    /** NAME from NAME.txt in readMap's layout: a byte, width and height shorts, 2 bytes, tiles. */
    static void map(String name) throws IOException {
        List<String> rows = new ArrayList<>();
        for (String[] f : lines(name + ".txt")) {
            String row = f[0];
            // A "N*" prefix repeats the row. "3*..12" adds "..12" three times. With no star,
            // indexOf gives -1 and substring(0) keeps the whole row.
            int star = row.indexOf('*'), times = star < 0 ? 1 : Integer.parseInt(row.substring(0, star));
            for (int i = 0; i < times; i++) rows.add(row.substring(star + 1));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The first row sets the width that every row must match. A file with no rows fails here.
        int width = rows.get(0).length();
        out.writeByte(0);
        out.writeShort(width);
        out.writeShort(rows.size());
        out.writeShort(0);
        for (String row : rows) {
            check(row.length(), width, width, name + " row width");
            // '.' becomes 0 and digits 1 to 9 map to themselves. '0' and any other character are
            // rejected.
            for (char c : row.toCharArray()) out.writeByte(c == '.' ? 0 : check(c - '0', 1, 9, name + " tile"));
        }
        write(name, bytes);
    }

    /** sounds.dat: index entries (name length byte, name, offset short, length short), then data. */
    static void sounds() throws IOException {
        List<String[]> sounds = lines("sounds.txt");
        int offset = 0;
        // The index size is summed first so offsets can be absolute. Each entry takes 1 length
        // byte, the name, and 2 + 2 bytes. For "a" and "bc" the index is 6 + 7 = 13 bytes, so data
        // starts at 13.
        for (String[] f : sounds) offset += 5 + f[0].length();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String[] f : sounds) {
            out.writeByte(f[0].length());
            // writeBytes keeps only each char's low byte, so names are expected to be ASCII.
            out.writeBytes(f[0]);
            out.writeShort(check(offset + data.size(), 0, 32767, "sound offset"));
            out.writeShort(f.length - 1);
            // Each token after the name is one data byte in hex.
            for (int i = 1; i < f.length; i++) data.write(Integer.parseInt(f[i], 16));
        }
        data.writeTo(out);
        write("sounds.dat", bytes);
    }

    /** localexs_en.dat from strings_en.txt (154 lines, "\n" for a line break), if that exists. */
    static void strings() throws IOException {
        File in = IN.resolve("strings_en.txt").toFile();
        // Without the text file, any existing localexs_en.dat is left untouched.
        if (!in.exists()) return;
        List<String> strings = Files.readAllLines(in.toPath(), StandardCharsets.UTF_8);
        check(strings.size(), 154, 154, "strings_en.txt lines");
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        DataOutputStream textOut = new DataOutputStream(text);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String s : strings) {
            // The table holds 154 shorts, or 308 bytes, so the first string starts right after it
            // and each offset is counted from the file's start.
            out.writeShort(check(308 + text.size(), 0, 32767, "string offset"));
            // Turns the two-character sequence \n from the file into a real line break before
            // writeUTF adds its 2-byte length.
            textOut.writeUTF(s.replace("\\n", "\n"));
        }
        text.writeTo(out);
        write("localexs_en.dat", bytes);
    }
}
