/*
 * Reads a text stream into trimmed, non-blank lines, and packs files and directory trees into one
 * zip archive. zip opens a single output stream and hands each top-level file to addToZip, which
 * recurses into directories and extends the entry path one level at a time. Charset names and a
 * log tag come from the strings table, which the static initializer fills when the class loads.
 */
package cn.jiguang.e;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.jiguang.log.Logger;

public final class FileUtils {
    /**
     * Four decoded values: index 0 is the charset for reading lines, 1 the log tag, and 2 and 3
     * the charsets that entry names are re-encoded through.
     */
    private static final String[] strings;

    /**
     * Lines come back in stream order with surrounding whitespace removed and blank lines dropped.
     * Any exception, including an unknown charset name, is logged, and the lines read so far are
     * still returned.
     */
    public static ArrayList<String> readLines(InputStream inputStream) {
        ArrayList<String> arrayList = new ArrayList<>();
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, strings[0]);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 2048);
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                readLine = readLine.trim();
                if (!"".equals(readLine)) {
                    arrayList.add(readLine);
                }
            }
            bufferedReader.close();
        } catch (Exception e) {
            Logger.info(strings[1], e.getMessage());
        } finally {
            // The finally block closes the reader even when reading throws; after a normal run it
            // was already closed through the BufferedReader.
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return arrayList;
    }

    /**
     * The separator is added only when parent has non-whitespace content, so top-level entries
     * have no prefix; for example, parent "logs" and file "a.txt" give "logs/a.txt" where the
     * separator is "/". A directory adds no entry of its own, so an empty or unlistable directory
     * leaves nothing in the archive.
     */
    private static void addToZip(File file, ZipOutputStream zipOutputStream, String parent) throws IOException {
        String name = new StringBuilder(parent).append(parent.trim().length() == 0 ? "" : File.separator).append(file.getName()).toString();
        // The converted name is both this entry's name and the prefix passed to children.
        String entryName = new String(name.getBytes(strings[2]), strings[3]);
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File child : listFiles) {
                    addToZip(child, zipOutputStream, entryName);
                }
                return;
            }
            return;
        }
        // Contents are copied in 1 MiB chunks through a 1 MiB buffered input stream.
        byte[] buffer = new byte[1048576];
        InputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file), 1048576);
        try {
            // The entry is closed only after the whole file is copied; if a read fails, the input
            // is closed and the exception propagates with the entry still open.
            zipOutputStream.putNextEntry(new ZipEntry(entryName));
            while (true) {
                int read = bufferedInputStream.read(buffer);
                if (read != -1) {
                    zipOutputStream.write(buffer, 0, read);
                } else {
                    zipOutputStream.flush();
                    zipOutputStream.closeEntry();
                    return;
                }
            }
        } finally {
            bufferedInputStream.close();
        }
    }

    /**
     * FileOutputStream creates or truncates zipFile. Two inputs that yield the same entry name
     * make ZipOutputStream throw a ZipException. The finally block closes the stream, which also
     * finishes the archive.
     */
    public static void zip(Collection<File> files, File zipFile) throws IOException {
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), 1048576));
        try {
            for (File entry : files) {
                addToZip(entry, zipOutputStream, "");
            }
        } finally {
            zipOutputStream.close();
        }
    }

    static {
        // A small state machine: i is the state and i2 the slot being filled. The default state (i
        // = -1) fills slot 0, and states 0, 1 and 2 fill slots 1, 2 and 3; state 2 leaves the
        // loop.
        String[] strArr = new String[4];
        String str = "";
        int i = -1;
        int i2 = 0;
        decoding:
        while (true) {
            // Each char is XORed with a key that repeats every five chars.
            char[] chars = str.toCharArray();
            int index = 0;
            while (index < chars.length) {
                int mod = index % 5;
                // Position modulo 5 picks the key; for example, index 7 gives mod 2 and so key
                // 124.
                chars[index] = (char) (chars[index] ^ (mod == 0 ? 6 : mod == 1 ? 1 : mod == 2 ? 124 : mod == 3 ? 50 : 18));
                index++;
            }
            str = new String(chars).intern();
            switch (i) {
                case 0:
                    strArr[i2] = str;
                    str = "";
                    i = 1;
                    i2 = 2;
                    break;
                case 1:
                    strArr[i2] = str;
                    str = "";
                    i = 2;
                    i2 = 3;
                    break;
                case 2:
                    strArr[i2] = str;
                    break decoding;
                default:
                    strArr[i2] = str;
                    str = "";
                    i = 0;
                    i2 = 1;
                    break;
            }
        }
        strings = strArr;
    }
}
