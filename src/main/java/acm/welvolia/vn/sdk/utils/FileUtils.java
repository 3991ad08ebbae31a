/*
 * Manages files in an acm folder inside the cache directory of the context held by Shared, so
 * Shared.setContext must run before any method here. Downloads are cached under the last path
 * segment of their URL: getCachedFileFromUrl looks that name up, and SaveFile writes bytes under a
 * name, replacing an older copy. The directory path ends with a slash, so file names are appended
 * to it directly.
 */
package acm.welvolia.vn.sdk.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class FileUtils
{
    public static final String TAG = "ACM";

    private static Context getContext(){
        return Shared.getContext();
    }

    private static void createCacheDirectory(){
        // mkdir creates only the acm folder, not any missing parent, and its result is not
        // checked.
        File cacheDir = new File(getCacheDirectory(), "");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
    }

    public static boolean exists(String fileName) {
        createCacheDirectory();
        File file = new File(getCacheDirectory(), fileName);
        return file.exists();
    }

    public static String getFile(String fileName) {
       // Plain concatenation works because getCacheDirectory ends with a slash, e.g.
       // "<cache>/acm/" + "b.png" gives "<cache>/acm/b.png"; the file need not exist.
       return getCacheDirectory() + fileName;
    }

    public static String getFileNameFromUrl(String url) {
        return url.substring(url.lastIndexOf('/') + 1, url.length());
    }

    public static String usingBufferedReader(String filePath)
    {
        StringBuilder contentBuilder = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(filePath)))
        {

            String sCurrentLine;
            while ((sCurrentLine = br.readLine()) != null)
            {
                // Every line, the last one included, gets a trailing newline; on a read error the
                // text gathered so far is returned, possibly empty.
                contentBuilder.append(sCurrentLine).append("\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return contentBuilder.toString();
    }

    public static String getCacheDirectory() {
        return getContext().getCacheDir().getPath() + "/acm/";
    }

    public static String getCachedFileFromUrl(String url){
        String fileName = getFileNameFromUrl(url);
        if (exists(fileName)) {
            return getFile(fileName);
        }else{
            return "";
        }
    }

    public static boolean SaveFile(Context context, String fileName, byte[] fileByte) {

        createCacheDirectory();

        try {
            String filePath = getCacheDirectory();
            Log.d(TAG, "SaveFile->FilePath:" + filePath);
            File oldFile = new File(filePath, fileName);
            // The old file is deleted first, so the append-mode stream below starts on an empty
            // file rather than adding to old content.
            if (oldFile.exists()) oldFile.delete();
            File file = new File(filePath, fileName);
            try (FileOutputStream outfile = new FileOutputStream(file, true)) {
                outfile.write(fileByte);
                outfile.flush();
            }
            return true;
        } catch (FileNotFoundException e) {
            Log.d(TAG, "FileNotFoundException:" + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "IOException:" + e.getMessage());
        }
        return false;
    }
}
