/*
 * Packs files into a ZIP archive and unpacks one into a directory using java.util.zip streams with
 * a 10 KB copy buffer. zip lets IOException reach the caller, while unzip logs any failure and
 * returns, possibly after writing only some entries.
 */
package com.teltezo.comm.util;

import com.teltezo.comm.ULogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * ZIP工具类，通过java.util.zip实现简单的文件归档
 *
 */
public class KZipUtil {
    /**
     * 缓冲块大小 ： 10KB
     */
    public static final int BUFFER_SIZE = 10240;

    /**
     * 将一组文件Zip到一个zip文件中
     * @param files
     * @param zipTo
     */
    public static void zip(String[] files, String zipTo) throws IOException{
        // Entries are flat: each is named by the text after the last '/', so two inputs with the
        // same file name in different folders give a duplicate entry name, which ZipOutputStream
        // rejects with a ZipException. The archive is closed in finally even when an input fails.
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipTo)));
        try{
            byte[] data = new byte[BUFFER_SIZE];
            for (int i = 0; i < files.length; i++){
                FileInputStream fi = new FileInputStream(files[i]);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
                try{
                    //add new entry
                    ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    //pump data
                    int count;
                    // One buffer is reused for every file; each read copies up to BUFFER_SIZE
                    // bytes until read returns -1.
                    while((count = origin.read(data, 0, BUFFER_SIZE)) != -1){
                        out.write(data, 0, count);
                    }
                }finally {
                    origin.close();
                }
            }
        }finally{
            out.close();
        }
    }

    /**
     * 解压缩 （不使用apache的zip library）
     *
     * @param zipFile
     * @param location
     */
    public static void unzip(String zipFile, String location) {
        BufferedOutputStream fout;
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            // 初始化解压缩流
            if (!location.endsWith("/")){
                // The trailing '/' lets each entry name be appended directly to build its target
                // path.
                location += "/";
            }
            File f = new File(location);
            if (!f.isDirectory()){
                f.mkdirs();
            }
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER_SIZE));
            try {
                ZipEntry ze;
                while (true) {
                    ze = zin.getNextEntry();
                    if (ze == null) {
                        break;
                    }
                    String path = location + ze.getName();
                    File unzipFile = new File(path);
                    // 跳过会落在目标目录之外的条目
                    if (!unzipFile.getCanonicalPath().startsWith(f.getCanonicalPath() + File.separator)) {
                        continue;
                    }

                    // do parent
                    if (ze.isDirectory()) {
                        if (!unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }
                        continue;
                    }
                    // do children
                    File parentFile = unzipFile.getParentFile();
                    // Parent folders are created even when the archive has no directory entries
                    // for them.
                    if (parentFile != null && !parentFile.isDirectory()) {
                        parentFile.mkdirs();
                    }
                    // Opened with append false, so an existing file at that path is overwritten.
                    fout = new BufferedOutputStream(new FileOutputStream(unzipFile, false), BUFFER_SIZE);
                    try {
                        while (true) {
                            int readByteCount = zin.read(buffer, 0, BUFFER_SIZE);
                            if (readByteCount == -1) {
                                break;
                            }
                            fout.write(buffer, 0, readByteCount);
                        }
                        zin.closeEntry();
                    } finally {
                        // Flushing and closing in finally keeps the output file from staying open
                        // when a read fails mid-entry; the exception still reaches the outer
                        // catch.
                        fout.flush();
                        fout.close();
                    }
                }
            } finally {
                zin.close();
            }
        } catch (Exception e) {
            ULogger.e("Unzip exception", e);
        }
    }
}
