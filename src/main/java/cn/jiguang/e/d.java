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

public final class d {
    private static final String[] z;

    public static ArrayList<String> a(InputStream inputStream) {
        ArrayList<String> arrayList = new ArrayList<>();
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, z[0]);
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
            Logger.info(z[1], e.getMessage());
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return arrayList;
    }

    private static void a(File file, ZipOutputStream zipOutputStream, String str) throws IOException {
        String name = new StringBuilder(String.valueOf(str)).append(str.trim().length() == 0 ? "" : File.separator).append(file.getName()).toString();
        String str2 = new String(name.getBytes(z[2]), z[3]);
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File child : listFiles) {
                    a(child, zipOutputStream, str2);
                }
                return;
            }
            return;
        }
        byte[] bArr = new byte[1048576];
        InputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file), 1048576);
        try {
            zipOutputStream.putNextEntry(new ZipEntry(str2));
            while (true) {
                int read = bufferedInputStream.read(bArr);
                if (read != -1) {
                    zipOutputStream.write(bArr, 0, read);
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

    public static void a(Collection<File> collection, File file) throws IOException {
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file), 1048576));
        try {
            for (File entry : collection) {
                a(entry, zipOutputStream, "");
            }
        } finally {
            zipOutputStream.close();
        }
    }

    static {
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
        z = strArr;
    }
}
