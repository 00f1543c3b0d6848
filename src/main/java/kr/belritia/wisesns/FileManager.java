/*
 * Stores a single text record in a fixed folder on shared external storage and reads it back,
 * printing the stack trace of any I/O or security failure instead of throwing it.
 * writeExternalStorage creates the folder when it is missing and replaces the whole file each
 * time. readExternalStorage returns the file's full contents decoded as UTF-8, or null. deleteFile
 * removes a path and everything under it.
 */
package kr.belritia.wisesns;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps the "uuid///mobile" record in its own folder on shared external storage, so it outlives a
 * reinstall.
 */
public class FileManager {
    /**
     * The folder sits directly under the external storage root, not in an app-specific directory.
     */
    private static final String DIR_NAME = "wiseSnsData";
    private static final String FILE_NAME = "device.txt";

    public boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public File getStorageDir() {
        return new File(Environment.getExternalStorageDirectory(), DIR_NAME);
    }

    public void writeExternalStorage(String data) {
        OutputStream os = null;
        try {
            File dir = getStorageDir();
            // The result of mkdirs is ignored: if the folder cannot be made, the FileOutputStream
            // constructor throws, and that exception is caught and logged below.
            dir.mkdirs();
            // Opening with append set to false truncates the file, so each write replaces the
            // previous record completely.
            os = new FileOutputStream(new File(dir, FILE_NAME), false);
            os.write(data.getBytes("UTF-8"));
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file even when the write fails; an error on close is
            // only logged.
            if (os != null) try { os.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * Returns null when there is no record or it cannot be read.
     */
    public String readExternalStorage() {
        InputStream is = null;
        try {
            File file = new File(getStorageDir(), FILE_NAME);
            // A missing file gives the same null as a failed read, so callers cannot tell the two
            // cases apart.
            if (!file.exists()) {
                return null;
            }
            is = new FileInputStream(file);
            // Bytes are collected before decoding, so a multi-byte UTF-8 character split across
            // two 1024-byte reads still decodes correctly.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            return bos.toString("UTF-8");
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) try { is.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    public void deleteFile(String path) {
        try {
            // Delete failures return false and are not reported, so a partly removed tree gives no
            // sign of failure.
            delete(new File(path));
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * listFiles returns null for a plain file, so recursion stops there. Children go first because
     * a directory can only be deleted once it is empty.
     */
    private void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
