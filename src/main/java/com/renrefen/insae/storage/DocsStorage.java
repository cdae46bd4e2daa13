/*
 * Manages files and folders under the app's internal files directory, always addressed by paths
 * relative to it. Each method first checks the Context and returns null or does nothing when it is
 * missing. ensureDirectory is the shared step that builds a relative path folder by folder, and
 * the stream, unzip and delete helpers call it before touching files.
 */
package com.renrefen.insae.storage;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DocsStorage {

    /**
     * Opens in append mode, so writing to an existing file adds to its end. The parent folders are
     * created first.
     */
    public static FileOutputStream createFileOutputStream(String path,String file, Context context) throws FileNotFoundException {
        if(context!=null){
            ensureDirectory(path,context);
            File f=new File(context.getFilesDir(),path+"/"+file);
            return new FileOutputStream(f,true);
        }
        return null;
    }


    public static String getFilesDirPath(Context context){
        if(context!=null){
            return context.getFilesDir().getAbsolutePath();
        }
        return null;
    }

    /**
     * Splits on "/" and creates one level at a time, so "a/b/c" makes a, then a/b, then a/b/c;
     * folders that already exist are left as they are.
     */
    public static void ensureDirectory(String path, Context context) {
        if(context!=null){
            String[] part=path.split("/");
            File dir=null;
            for (int i = 0; i < part.length; i++) {
                if(dir==null){
                    dir=new File(context.getFilesDir(),part[i]);
                }else{
                    dir=new File(dir,part[i]);
                }
                if(!dir.exists()){
                    dir.mkdir();
                }
            }
        }
    }

    /**
     * Extracts zipfile, found inside path, into that same folder. Returns false on any IOException
     * and true otherwise.
     */
    public static boolean unzip(String path, String zipfile, Context ctx) {
        if (ctx == null) {
            return true;
        }
        if (path != null) {
            ensureDirectory(path, ctx);
        }
        String rutaDir = getFilesDirPath(ctx) + "/" + path + "/";
        try {
            FileInputStream fin = new FileInputStream(rutaDir+zipfile);
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
            byte[]buffer = new byte[1024];
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {

                // skip entries whose path leads outside the target directory
                File target = new File(rutaDir + ze.getName());
                if (!target.getCanonicalPath().startsWith(new File(rutaDir).getCanonicalPath() + File.separator)) {
                    zin.closeEntry();
                    continue;
                }

                String dir=ze.getName();
                // For an entry "img/a.png" the folder path/img is created before the file is
                // opened.
                if(dir.indexOf("/")!=-1){
                    dir=dir.substring(0,dir.lastIndexOf("/"));
                    ensureDirectory(path+"/"+dir,ctx);
                }

                FileOutputStream fout = new FileOutputStream(rutaDir+ze.getName());

                // Copies the entry in chunks of up to 1024 bytes until read returns -1 at the
                // entry's end.
                for (int c = zin.read(buffer); c != -1; c = zin.read(buffer)) {
                    fout.write(buffer, 0, c);
                }

                fout.close();
                zin.closeEntry();
            }
            zin.close();

        } catch(IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when the path is not a directory, as well as when ctx is null.
     */
    public static File[] listFiles(String path, Context ctx){
        if(ctx!=null) {
            File dir = new File(ctx.getFilesDir(), path);
            if (dir.isDirectory()) {
                return dir.listFiles();
            }
        }
        return null;
    }

    /**
     * The directory is created first if needed, so the isDirectory check passes. Then each direct
     * entry is deleted, followed by the directory itself.
     */
    public static void deleteDirectory(String path, Context ctx) {
        if(ctx!=null){
            ensureDirectory(path,ctx);
            File dir=new File(ctx.getFilesDir(),path);
            if(dir.isDirectory()) {
                File[] files = dir.listFiles();
                for (File file : files) {
                    file.delete();
                }
                dir.delete();
            }
        }

    }

    public static void deleteFile(String path,Context ctx) {
        if(ctx!=null){
            File file=new File(ctx.getFilesDir(),path);
            file.delete();
        }

    }
}
