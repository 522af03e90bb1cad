package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A unit's file store, held in memory: a tree of folders and files with DOS-like paths
 * (backslashes, case-insensitive names, relative paths taken from a working folder).
 */
final class FileStore {

    static final class Node {
        String name;
        final boolean dir;
        byte[] data = new byte[0];
        int time;
        /** Children by lower-case name, so lookups ignore case and listings come out sorted. */
        final TreeMap<String, Node> children = new TreeMap<String, Node>();

        Node(String name, boolean dir, int time) {
            this.name = name;
            this.dir = dir;
            this.time = time;
        }
    }

    final Node root = new Node("", true, now());
    private List<String> workDir = new ArrayList<String>();

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    void setWorkDir(String path) {
        workDir = normalize(path);
    }

    /**
     * Path components of a path: "/" counts as "\", a drive letter is dropped, a path that does not
     * start with "\" starts from the working folder, "." is skipped and ".." goes up (not above the
     * root).
     */
    List<String> normalize(String path) {
        String p = path == null ? "" : path.replace('/', '\\');
        if (p.length() >= 2 && p.charAt(1) == ':')
            p = p.substring(2);
        List<String> parts = new ArrayList<String>();
        if (!p.startsWith("\\"))
            parts.addAll(workDir);
        for (String part : p.split("\\\\")) {
            if (part.isEmpty() || part.equals("."))
                continue;
            if (part.equals("..")) {
                if (!parts.isEmpty())
                    parts.remove(parts.size() - 1);
            } else {
                parts.add(part);
            }
        }
        return parts;
    }

    /** The node at the path, or null. */
    Node find(List<String> parts) {
        Node node = root;
        for (String part : parts) {
            if (!node.dir)
                return null;
            node = node.children.get(key(part));
            if (node == null)
                return null;
        }
        return node;
    }

    Node find(String path) {
        return find(normalize(path));
    }

    /** The node that holds the last component of the path (may be null or a file). */
    Node parent(List<String> parts) {
        return parts.isEmpty() ? null : find(parts.subList(0, parts.size() - 1));
    }

    /**
     * Takes apart a file written as HARDWARE (in folder), as a unit with "hdw = yes" does: it holds
     * one or more wrapped files as the program's SosFileTree makes them (u16 unit id, u16 0, u32
     * time, u32 DOS time, u32 length, u16 name length, the name and a NUL, the content; numbers
     * little-endian). Each wrapped file is stored under its name, from the working folder, with the
     * time of HARDWARE, which is then gone. A HARDWARE that does not parse stays as it is.
     */
    void unwrap(Node folder, Node hardware) {
        ByteBuffer in = ByteBuffer.wrap(hardware.data).order(ByteOrder.LITTLE_ENDIAN);
        Map<String, byte[]> wrapped = new LinkedHashMap<String, byte[]>();
        while (in.hasRemaining()) {
            if (in.remaining() < 18)
                return;
            in.position(in.position() + 12);
            int length = in.getInt();
            int nameLength = in.getShort() & 0xFFFF;
            if (length < 0 || nameLength < 2 || in.remaining() < (long) nameLength + length)
                return;
            byte[] name = new byte[nameLength - 1];
            in.get(name);
            in.get();
            byte[] content = new byte[length];
            in.get(content);
            wrapped.put(new String(name, StandardCharsets.US_ASCII), content);
        }
        folder.children.remove(key(hardware.name));
        for (Map.Entry<String, byte[]> entry : wrapped.entrySet()) {
            List<String> parts = normalize(entry.getKey());
            Node into = parent(parts);
            if (into == null || !into.dir)
                continue;
            Node old = into.children.get(key(parts.get(parts.size() - 1)));
            if (old != null && old.dir)
                continue;
            Node file = new Node(parts.get(parts.size() - 1), false, hardware.time);
            file.data = entry.getValue();
            into.children.put(key(file.name), file);
        }
    }

    /** Adds the folder's content from disk under node; a sub-folder named *.zip becomes a zip file. */
    void load(File folder) throws IOException {
        load(folder, root);
    }

    private static void load(File folder, Node into) throws IOException {
        File[] entries = folder.listFiles();
        if (entries == null)
            return;
        Arrays.sort(entries);
        for (File entry : entries) {
            int time = (int) (entry.lastModified() / 1000);
            Node node;
            if (entry.isDirectory() && key(entry.getName()).endsWith(".zip")) {
                node = new Node(entry.getName(), false, time);
                node.data = zip(entry);
            } else if (entry.isDirectory()) {
                node = new Node(entry.getName(), true, time);
                load(entry, node);
            } else {
                node = new Node(entry.getName(), false, time);
                node.data = Files.readAllBytes(entry.toPath());
            }
            into.children.put(key(node.name), node);
        }
    }

    /** The folder's files as a zip (deflated entries, names relative to the folder, sorted). */
    static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        addToZip(zip, folder, "");
        zip.close();
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] entries = folder.listFiles();
        if (entries == null)
            return;
        Arrays.sort(entries);
        for (File entry : entries) {
            String name = prefix + entry.getName();
            if (entry.isDirectory()) {
                ZipEntry dir = new ZipEntry(name + "/");
                dir.setTime(entry.lastModified());
                zip.putNextEntry(dir);
                zip.closeEntry();
                addToZip(zip, entry, name + "/");
            } else {
                ZipEntry file = new ZipEntry(name);
                file.setTime(entry.lastModified());
                zip.putNextEntry(file);
                zip.write(Files.readAllBytes(entry.toPath()));
                zip.closeEntry();
            }
        }
    }
}
