package app.callbacks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Objects;

/** Tar reader. */
public final class TarReader {
    public static final TarReader INSTANCE = new TarReader();
    public static final C0.e_2 pattern = new C0.e_2("^\\d+ path=(.*)$");

    public final void extractArchive(FilterInputStream input, File destination)
            throws IOException {
        File root = destination.getCanonicalFile();
        byte[] header = new byte[512];
        String pending = null;
        while (readFully(this, input, header)) {
            int nonZero = 0;
            while (nonZero < header.length && header[nonZero] == 0) {
                nonZero++;
            }
            // An all-zero block ends the archive.
            if (nonZero >= header.length) {
                break;
            }
            long size = parseTarNumber(header, 124);
            char type = (char) header[156];
            String name = readCString(header, 0, 100);
            boolean ustar = header[257] == 117
                    && readCString(header, 257, 6).equals("ustar")
                    && header[262] == 0
                    && readCString(header, 263, 2).equals("00");
            if (ustar) {
                String prefix = readCString(header, 345, 155);
                if (prefix.length() <= 0) {
                    prefix = null;
                }
                if (prefix != null) {
                    name = prefix + "/" + name;
                }
            }
            switch (type) {
                case 'L':
                    pending = C0.o_2.Y(
                            new String(readBlock(input, size), C0.a_2.a),
                            '\u0000'
                    );
                    break;
                case 'g':
                    skipFully(input, (512 - size % 512) % 512 + size);
                    break;
                case 'x': {
                    byte[] data = readBlock(input, size);
                    String text = new String(data, C0.a_2.a);
                    var lines = (new B0.h(
                            C0.o_2.P(text),
                            new B.h(5)
                    ));
                    var matches = (new B0.c_2(0, lines));
                    String path = null;
                    var iterator = new B0.b_2(matches);
                    if (iterator.hasNext()) {
                        path = (String) iterator.next();
                    }
                    // Without a path record the pending name stays as it is.
                    if (path != null) {
                        pending = path;
                    }
                    break;
                }
                default: {
                    // A name from a preceding 'L' or 'x' header replaces the entry's own name.
                    if (pending == null) {
                        pending = name;
                    }
                    File target = new File(root, pending).getCanonicalFile();
                    if (!Objects.equals(target.getPath(), root.getPath())) {
                        String sep = File.separator;
                        String path = target.getPath();
                        if (!C0.o_2.T(
                                path,
                                root.getPath() + sep
                        )) {
                            throw new IllegalStateException(
                                    "Unsafe path in the archive: " + pending
                            );
                        }
                    }
                    if (type == '\u0000' || type == '0' || type == '7') {
                        if (C0.o_2.I(pending, "/")) {
                            target.mkdirs();
                            skipFully(input, (512 - size % 512) % 512 + size);
                        } else {
                            File parent = target.getParentFile();
                            if (parent != null) {
                                parent.mkdirs();
                            }
                            try (FileOutputStream output = new FileOutputStream(target)) {
                                byte[] chunk = new byte[65536];
                                long remaining = size;
                                while (remaining > 0) {
                                    int read = input.read(
                                            chunk,
                                            0,
                                            (int) Math.min((long) chunk.length, remaining)
                                    );
                                    if (read < 0) {
                                        throw new IllegalStateException(
                                                "The archive ends early"
                                        );
                                    }
                                    output.write(chunk, 0, read);
                                    remaining -= read;
                                }
                            }
                            skipFully(input, (512 - size % 512) % 512);
                            target.setLastModified(
                                    parseTarNumber(header, 136) * 1000L
                            );
                        }
                    } else if (type == '5') {
                        target.mkdirs();
                    } else {
                        // Other entry types are skipped together with their data.
                        skipFully(input, (512 - size % 512) % 512 + size);
                    }
                    pending = null;
                    break;
                }
            }
        }
    }

    public final byte[] readBlock(FilterInputStream input, long size) throws IOException {
        if (0L > size || size >= 1048577L) {
            throw new IllegalStateException("A tar header is too big");
        }
        byte[] data = new byte[(int) size];
        if (!readFully(this, input, data)) {
            throw new IllegalStateException("The archive ends early");
        }
        skipFully(input, (512 - size % 512) % 512);
        return data;
    }

    public static long parseTarNumber(byte[] buffer, int offset) {
        if ((buffer[offset] & 0x80) != 0) {
            long value = 0;
            int limit = offset + 12;
            for (int index = offset + 1; index < limit; index++) {
                value = (value << 8) | (buffer[index] & 0xFFL);
            }
            return value;
        }
        String raw = readCString(buffer, offset, 12);
        String text = C0.o_2.X(raw).toString();
        if (text.length() == 0) {
            text = "0";
        }
        D0.b_2.k(8);
        return Long.parseLong(text, 8);
    }

    public static boolean readFully(TarReader reader, FilterInputStream input, byte[] buffer)
            throws IOException {
        int total = 0;
        int length = buffer.length;
        while (total < length) {
            int read = input.read(buffer, total, length - total);
            if (read < 0) {
                if (total == 0) {
                    return false;
                }
                throw new IllegalStateException("The archive ends early");
            }
            total += read;
        }
        return true;
    }

    public static void skipFully(FilterInputStream input, long count) throws IOException {
        byte[] scratch = new byte[8192];
        long remaining = count;
        while (remaining > 0) {
            int read = input.read(
                    scratch,
                    0,
                    (int) Math.min((long) scratch.length, remaining)
            );
            if (read < 0) {
                throw new IllegalStateException("The archive ends early");
            }
            remaining -= read;
        }
    }

    public static String readCString(byte[] buffer, int offset, int length) {
        int index = offset;
        int limit = offset + length;
        while (index < limit && buffer[index] != 0) {
            index++;
        }
        return new String(buffer, offset, index - offset, C0.a_2.a);
    }
}
