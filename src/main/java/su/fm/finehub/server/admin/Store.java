package su.fm.finehub.server.admin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import su.fm.finehub.FineHub;
import su.fm.finelib.SafeFiles;

/**
 * Where the admin panel reads files and where it writes them - and what is
 * left in case something went wrong: the file before the edit, and a record.
 * <p>
 * Files are bounded by size and read byte for byte (a BOM, line endings),
 * so what is edited and what gets written back are the same text. Writing
 * is always: the old bytes go into the backup folder first, and only then a
 * temporary file next to the real one gets filled and moved over it.
 * <p>
 * Backups are named {@code <relative path>.<timestamp>} and only a few of
 * the newest are kept; the audit log keeps every line. Both live under the
 * config folder.
 */
final class Store {

    final File serverDir;
    final File backups;
    final File audit;
    final File tmpDir;

    Store(File serverDir, File configDir) {
        this.serverDir = serverDir;
        // Backups, the audit log and the check folder all sit under configDir/finehub.
        File base = new File(configDir, "finehub");
        this.backups = new File(base, "admin-backups");
        this.audit = new File(base, "admin-audit.log");
        this.tmpDir = new File(base, "admin-tmp");
    }

    /**
     * Exactly the file's bytes, the way they must go back.
     */
    static final class Text {
        final byte[] raw;
        final String text;
        final boolean bom;
        final String hash;

        Text(byte[] raw) {
            this.raw = raw;
            // A UTF-8 BOM is kept as a flag and left out of text, so editing never sees it. raw
            // still holds it for the backup and the hash.
            this.bom = raw.length >= 3 && (raw[0] & 0xFF) == 0xEF
                    && (raw[1] & 0xFF) == 0xBB && (raw[2] & 0xFF) == 0xBF;
            this.text = new String(raw, bom ? 3 : 0, raw.length - (bom ? 3 : 0), StandardCharsets.UTF_8);
            this.hash = hash(raw);
        }
    }

    /**
     * A content fingerprint: SHA-1 as hex, or the array hash code if SHA-1
     * is not available.
     */
    static String hash(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            StringBuilder s = new StringBuilder();
            for (byte b : md.digest(bytes)) {
                // b & 0xFF keeps bytes above 127 positive, so each gives two hex digits, e.g.
                // (byte) 0xAB gives "ab"; SHA-1 yields 40 characters.
                s.append(String.format("%02x", b & 0xFF));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(Arrays.hashCode(bytes));
        }
    }

    static Text read(File file, int maxKb) throws IOException {
        if (!file.isFile()) {
            throw new IOException("нет файла");
        }
        // 1024L keeps the product in long, so a large maxKb cannot overflow int; 512 allows 524288
        // bytes.
        if (file.length() > maxKb * 1024L) {
            throw new IOException("файл больше " + maxKb + " КБ");
        }
        return new Text(Files.readAllBytes(file.toPath()));
    }

    /**
     * Path relative to the server folder, or just the file name if the file
     * lies outside it.
     */
    String rel(File file) {
        String root = serverDir.getAbsoluteFile().toPath().normalize().toString();
        String p = file.getAbsoluteFile().toPath().normalize().toString();
        // The separator is added so that a sibling such as "server2" does not count as inside
        // "server".
        return p.startsWith(root + File.separator) ? p.substring(root.length() + 1) : file.getName();
    }

    /**
     * The old text goes into the backups first, then a temporary file next
     * to the real one, then it is moved over the real file.
     */
    void write(File file, Text old, String content, int keepBackups) throws IOException {
        byte[] body = content.getBytes(StandardCharsets.UTF_8);
        byte[] out = body;
        // The BOM goes back only if the old file had one.
        if (old.bom) {
            out = new byte[body.length + 3];
            out[0] = (byte) 0xEF;
            out[1] = (byte) 0xBB;
            out[2] = (byte) 0xBF;
            System.arraycopy(body, 0, out, 3, body.length);
        }
        // The backup comes first: if it fails, the real file is untouched.
        backup(file, old.raw, keepBackups);
        // The temporary file sits next to the real one and takes its rights before the move.
        File tmp = new File(file.getPath() + ".finehub-tmp");
        create(tmp, file);
        Files.write(tmp.toPath(), out);
        SafeFiles.moveOver(tmp, file);
    }

    private void backup(File file, byte[] oldBytes, int keep) throws IOException {
        if (!backups.isDirectory() && !backups.mkdirs()) {
            throw new IOException("нет папки " + backups);
        }
        // Separators are flattened, so "config/foo.cfg" becomes "config_foo.cfg".
        String name = rel(file).replace(File.separatorChar, '_').replace('/', '_');
        // Fixed width of 19 characters, so names sort in time order.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date());
        File copy = new File(backups, name + "." + stamp);
        create(copy, file);
        // create has just made the file, so TRUNCATE_EXISTING writes into it.
        Files.write(copy.toPath(), oldBytes, StandardOpenOption.TRUNCATE_EXISTING);
        // The exact length keeps only this file's copies. A name that merely starts the same, such
        // as one with ".bak" before the stamp, differs in length.
        File[] mine = backups.listFiles((dir, n) -> n.startsWith(name + ".") && n.length() == name.length() + 1 + stamp.length());
        if (mine != null && mine.length > keep) {
            // Oldest first: all but the newest keep copies are deleted, and failures are only
            // logged.
            Arrays.sort(mine);
            for (int i = 0; i < mine.length - keep; i++) {
                if (!mine[i].delete()) {
                    FineHub.LOG.warn("FineHub admin: old copy " + mine[i] + " not deleted");
                }
            }
        }
    }

    /**
     * A new file with the rights of {@code like} - or owner-only, if there
     * is nothing to copy them from.
     */
    static void create(File file, File like) throws IOException {
        // Any old file goes first, so createFile cannot fail on it.
        Files.deleteIfExists(file.toPath());
        Set<PosixFilePermission> perms;
        try {
            perms = like == null ? null : Files.getPosixFilePermissions(like.toPath());
        } catch (UnsupportedOperationException | IOException e) {
            perms = null;
        }
        try {
            if (perms == null) {
                perms = PosixFilePermissions.fromString("rw-------");
            }
            Files.createFile(file.toPath(), PosixFilePermissions.asFileAttribute(perms));
            // Set again after creation, since the process umask can strip bits from the creation
            // attribute.
            Files.setPosixFilePermissions(file.toPath(), perms);
        } catch (UnsupportedOperationException e) {
            Files.createFile(file.toPath());
        }
    }

    /**
     * synchronized so lines from concurrent callers do not interleave.
     */
    synchronized void audit(String player, String action, String obj) {
        // Line breaks in obj become spaces, so each entry stays one line.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())
                + " | " + player + " | " + action + " | "
                + obj.replace('\n', ' ').replace('\r', ' ') + System.lineSeparator();
        try {
            File dir = audit.getParentFile();
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            try (Writer w = new OutputStreamWriter(
                    Files.newOutputStream(audit.toPath(), StandardOpenOption.CREATE, StandardOpenOption.APPEND),
                    StandardCharsets.UTF_8)) {
                w.write(line);
            }
        } catch (IOException e) {
            FineHub.LOG.warn("FineHub admin: audit log not written: " + e);
        }
    }

    /**
     * null gives ""; a cut string is max + 3 characters long.
     */
    static String cut(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() > max ? s.substring(0, max) + "..." : s;
    }
}
