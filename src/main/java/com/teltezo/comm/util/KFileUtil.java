/*
 * Static helpers that move whole files between disk and memory as text or bytes, take the
 * extension from a path, and delete file trees. Each read or write method opens, drains and closes
 * its stream inside one try block and swallows any exception. Failures therefore show only as
 * partial text, an empty array or a false return. The two delete methods recurse into directories
 * before removing the directory itself.
 */
package com.teltezo.comm.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;

/**
 * 文件存取工具类。
 *
 */
public class KFileUtil {
    /**
     * 将指定文件的内容读为文本
     * @param path  文件路径
     * @return 文本字符串
     */
    public static String readTextFile(String path) {
        // Bytes are gathered here so that whatever was read before an exception is still returned;
        // toString() decodes them with the platform default charset.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            FileInputStream fis = new FileInputStream(path);
            byte[] buffer = new byte[1024];
            int len = 0;

            // read returns -1 at end of stream, and each chunk of up to 1024 bytes is copied by
            // its actual length len.
            while (-1 != (len = fis.read(buffer))) {
                baos.write(buffer, 0, len);
            }
            fis.close();
        } catch (Exception e) {}

        return baos.toString();
    }

    /**
     * 将文本写入指定文件
     * @param path  文件路径
     * @param text  文本字符串
     */
    public static void writeTextFile(String path, String text) {
        try {
            FileWriter writer = new FileWriter(new File(path));
            writer.write(text);
            writer.close();
        } catch (Exception e) {}
    }

    /**
     * 读取指定文件的全部内容
     * @param path  文件路径
     * @return 文件二进制内容，如果为空则表示出错
     */
    public static byte[] readFile(String path) {
        byte[] bs = null;

        try {
            File file = new File(path);
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(path));
            // The buffer is sized from the file length taken when the file is opened.
            bs = new byte[(int) file.length()];
            bis.read(bs);
            bis.close();
        } catch (Exception e) {
            // An empty array rather than null is returned on any exception, so callers such as the
            // cache table reader can wrap the result in a String without a null check.
            bs = new byte[0];
        }

        return bs;
    }

    /**
     * 将二进制写入指定文件
     * @param path  文件路径
     * @param data  二进制数据
     * @return true表示成功，false表示失败
     */
    public static boolean writeFile(String path, byte[] data) {
        // ret becomes true only after both write and close finish without throwing.
        boolean ret = false;

        try {
            FileOutputStream fos = new FileOutputStream(path);
            fos.write(data);
            fos.close();
            ret = true;
        } catch (Exception e) {}

        return ret;
    }

    /**
     * 获取文件的扩展名
     * @param path 文件路径
     * @return 扩展名
     */
    public static String getFileExt(String path) {
        // The last dot anywhere in the path is used, e.g. "img/a.png" gives "png" and "img/a"
        // gives "".
        int pos = path.lastIndexOf('.');
        return (-1 != pos) ? path.substring(pos+1) : "";
    }

    /**
     * 彻底删除文件或目录。
     * @param f 文件或目录对象
     */
    public static void delete(File f) {
        // Children go first because File.delete does not remove a directory that still has
        // entries.
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                delete(c);
            }
        }
        f.delete();
    }

    /**
     * 彻底删除文件或目录。
     * @param f 文件或目录对象
     * @param exclude 底下排除的路径
     */
    public static void deleteEx(File f, String exclude) {
        // exclude is matched as a plain prefix of the absolute path, so a matching node is kept
        // and not descended into; e.g. exclude "/d/keep" keeps both "/d/keep" and "/d/keep2".
        if (!f.getAbsolutePath().startsWith(exclude)) {
            if (f.isDirectory()) {
                for (File c : f.listFiles()) {
                    deleteEx(c, exclude);
                }
            }
            f.delete();
        }
    }
}
