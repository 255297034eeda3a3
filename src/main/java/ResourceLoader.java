import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads entries of the .bmi packs (the format GameScreen.readResourceEntry reads) and whole text
 * resources. The packs are plain (cipher type 0): the cipher fields of the header are read past
 * and not applied.
 *
 * A pack opened with openStream stays open until closeStream. Its entries are then read forward
 * only, so they must be asked for in the order they are stored (by name). readBytes(pack, entry)
 * reads from that open stream when the pack is the open one, else it opens the pack for the one
 * entry. Like readResourceEntry, the readers return null for an entry that is absent or cannot be
 * read.
 */
public final class ResourceLoader {
    private DataInputStream in;
    private String pack;
    private String[] names;
    private int[] sizes;
    private long[] offsets;
    /** Where in the pack the open stream stands. */
    private long position;

    /** A whole UTF-8 text resource, path from the jar's root ("/info_jm.ugt"). */
    public static String readText(String path) throws IOException {
        // Read in 1 KB chunks until end of stream, because the resource's length is not known up
        // front.
        InputStream is = ResourceLoader.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        is.close();
        // Decoded once at the end, so a multibyte character split across two chunks stays whole.
        return new String(out.toByteArray(), "UTF-8");
    }

    /** Opens a pack ("res_cg.bmi") and reads its header and entry table. */
    public DataInputStream openStream(String pack) {
        try {
            in = new DataInputStream(getClass().getResourceAsStream(pack));
            this.pack = pack;
            // count, then cipher type, key and range (not applied, see above)
            in.readByte();
            int count = in.readInt();
            in.readByte();
            in.readByte();
            in.readInt();
            in.readInt();
            names = new String[count];
            sizes = new int[count];
            offsets = new long[count];
            for (int i = 0; i < count; i++) {
                char[] name = new char[32];
                for (int j = 0; j < name.length; j++) {
                    name[j] = in.readChar();
                }
                // Names are padded to 32 chars; trim strips the padding (any char at or below a
                // space).
                names[i] = new String(name).trim();
                sizes[i] = in.readInt();
                offsets[i] = in.readLong();
            }
            // Header 1+4+1+1+4+4 = 15 bytes, each entry 32 two-byte chars + 4 + 8 = 76; with 3
            // entries the stream stands at byte 243.
            position = 15 + 76 * count;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return in;
    }

    /**
     * Clears the open pack, so readBytes(pack, entry) opens a fresh loader for it afterwards.
     */
    public void closeStream(DataInputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
        }
        in = null;
        pack = null;
        names = null;
    }

    /** The named entry of the open pack, read forward from where the stream stands. */
    public byte[] readBytes(DataInputStream stream, String entry) {
        // The first entry with the name wins if a name is stored twice.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(entry)) {
                try {
                    // A gap of 0 or less skips nothing, which is why entries must be asked for in
                    // stored order.
                    long gap = offsets[i] - position;
                    while (gap > 0) {
                        // skip may skip fewer bytes than asked, so it repeats until the gap is
                        // used up.
                        gap -= stream.skip(gap);
                    }
                    byte[] data = new byte[sizes[i]];
                    stream.readFully(data);
                    // The next entry's gap is measured from here.
                    position = offsets[i] + sizes[i];
                    return data;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    /** The named entry of a pack ("res_ui.bmi", "ui_money.png"). */
    public byte[] readBytes(String pack, String entry) {
        if (pack.equals(this.pack)) {
            return readBytes(in, entry);
        }
        // A loader of its own, so that a pack left open here stays untouched.
        ResourceLoader loader = new ResourceLoader();
        DataInputStream stream = loader.openStream(pack);
        byte[] data = loader.readBytes(stream, entry);
        loader.closeStream(stream);
        return data;
    }
}
