/*
 * Runs HTTP work off the main thread with AsyncTask and hands each result to a callback on the
 * main thread. Each public entry point stores its callback in one of three maps under an id from
 * that map's own counter, wraps the URL and id in a request, and starts a task; the task's
 * onPostExecute looks the id up, removes the callback and calls onSuccess. fetch performs a GET
 * and returns the body, postApiCallback POSTs a JSON body, and downloadFile saves a file into the
 * FileUtils cache or reuses one already there. AsyncTask requires execute on the main thread, so
 * the maps are written there and read in onPostExecute, also there.
 */
package acm.welvolia.vn.sdk.utils.downloader;

import acm.welvolia.vn.sdk.utils.FileUtils;
import acm.welvolia.vn.sdk.utils.JSON;
import acm.welvolia.vn.sdk.utils.LogMe;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class Downloader {
    public static Downloader ins;

    /**
     * Creates the single instance on the first call; the constructor is private, so this is the
     * way to obtain one.
     */
    public static Downloader gI(){
        if(ins==null){
            ins = new Downloader();
        }
        return ins;
    }

    /**
     * Next id for each callback map; they only increase, so ids within one map do not repeat until
     * an int wraps to negative after 2^31 requests.
     */
    private int downloadID;
    private int fetchID;
    private int apiCallbackID;

    private Downloader(){};
    /**
     * Pending callbacks keyed by request id; an entry is removed when its task delivers, so each
     * callback fires at most once.
     */
    private HashMap<Integer, DownloadFileCallback> downloadCallback = new HashMap<>();
    private HashMap<Integer, FetchCallback> fetchCallback = new HashMap<>();
    private HashMap<Integer, FetchCallback> apiCallback = new HashMap<>();

    private DownloadRequest addDownloadCallback(String url, DownloadFileCallback callback){
        // Post-increment: the first download gets id 0, the next one 1.
        int id = this.downloadID++;
        this.downloadCallback.put(id, callback);
        return new DownloadRequest(url, id);
    }

    /**
     * The callback is registered before the task starts, so onPostExecute finds it under the
     * request's id.
     */
    public void downloadFile(String url, DownloadFileCallback callback){
        DownloadRequest request = addDownloadCallback(url, callback);
        new DownloadFileTask().execute(request);
    }

    private FetchRequest addFetchCallback(String url, FetchCallback callback){
        int id = this.fetchID++;
        this.fetchCallback.put(id, callback);
        return new FetchRequest(url, id);
    }

    /**
     * Uses the apiCallback map and its own counter, so a POST id may equal a fetch id without the
     * two clashing.
     */
    private FetchRequest addApiCallback(String url, FetchCallback callback, String data){
        int id = this.apiCallbackID++;
        this.apiCallback.put(id, callback);
        return new FetchRequest(url, id, data);
    }

    public void fetch(String url, FetchCallback callback){
        FetchRequest request = addFetchCallback(url, callback);
        new FetchTask().execute(request);
    }

    public void postApiCallback(String url, String data, FetchCallback callback){
        FetchRequest request = addApiCallback(url, callback, data);
        new PostTask().execute(request);
    }

    public void postNoCallback(String url, String data){
    }

    /**
     * Sends the request data in a POST and returns the response body, or null on an I/O error;
     * doInBackground stores the request in a field so that onPostExecute can find the callback id.
     */
    public class PostTask extends AsyncTask<FetchRequest, Void, String> {
        private FetchRequest request;

        @Override
        protected String doInBackground(FetchRequest ... args) {
            request = args[0];
            HttpURLConnection connection = null;

            String response = "";
            try
            {
                URL url = new URL(request.getUrl());

                HashMap<String, String> dataMap = new HashMap<>();
                // An empty data string leaves the map empty, so no data key is sent.
                if (!request.getData().isEmpty()) dataMap.put("data", request.getData());
                connection = (HttpURLConnection) url.openConnection();
                // Connecting and reading each give up after 15000 ms, that is 15 seconds.
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // The body written below is the text that getPostDataString builds with
                // JSON.gI().toJson from the map.
                connection.setRequestProperty("Content-Type", "application/json");

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(dataMap));
                writer.flush();
                writer.close();
                os.close();

                // Output is written and closed before connect; getOutputStream has already opened
                // the connection, so this connect call is ignored.
                connection.connect();
                int responseCode = connection.getResponseCode();
                // Only 200 counts as success: any other code, 201 or 204 included, is logged and
                // the empty string is returned, so the callback cannot tell it from an empty body.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    InputStream is = new BufferedInputStream(connection.getInputStream());
                    BufferedReader br = null;
                    if (is != null) {
                        br = new BufferedReader(new InputStreamReader(is));
                        while ((line = br.readLine()) != null) {
                            // Lines are joined without separators, so a body of several lines
                            // comes back as one; the reader decodes with the platform default
                            // charset.
                            response+=line;
                        }
                    }
                    is.close();
                }
                else {
                    LogMe.e("Download Config Failed with HTTP Code " + responseCode);
                }
            }catch (IOException e){
                LogMe.ex(e);
                // Returning null rather than the empty string lets the callback tell an I/O error
                // from a non-200 reply.
                return null;
            } finally {
                // Also closes the streams that an I/O error left open.
                if (connection != null) connection.disconnect();
            }
            return response;
        }

        private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {

            return JSON.gI().toJson(params);
        }

        @Override
        protected void onPostExecute(String response) {

            // request was set in doInBackground, which AsyncTask completes before calling
            // onPostExecute on the main thread.
            int requestID = request.getCallbackID();
            if (apiCallback.containsKey(requestID)) {
                // Removing the entry before the call stops a second delivery and keeps the map
                // from growing.
                FetchCallback callback = apiCallback.remove(requestID);
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        }
    }

    /**
     * Performs a GET with default connection settings, since no timeouts or method are set, and
     * returns the body joined without line breaks.
     */
    public class FetchTask extends AsyncTask<FetchRequest, Void, String> {
        private FetchRequest request;

        @Override
        protected String doInBackground(FetchRequest ... args) {
            request = args[0];
            URL url;
            HttpURLConnection connection = null;
            String response = "";

            try
            {
                url = new URL(request.getUrl());
                connection = (HttpURLConnection) url.openConnection();

                // getResponseCode opens the connection itself, so no connect call is needed.
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    InputStream is = new BufferedInputStream(connection.getInputStream());
                    BufferedReader br = null;
                    if (is != null) {
                        br = new BufferedReader(new InputStreamReader(is));
                        while ((line = br.readLine()) != null) {
                            response+=line;
                        }
                    }
                    is.close();
                    LogMe.d("Download Config Success");
                }
                else {
                    LogMe.e("Download Config Failed with HTTP Code " + responseCode);
                }
            }catch (IOException e){
                // Unlike PostTask, an I/O error still returns the text read so far, usually empty,
                // so this callback gets a string and never null.
                LogMe.ex(e);
            } finally {
                if (connection != null) connection.disconnect();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {

            int requestID = request.getCallbackID();
            if(fetchCallback.containsKey(requestID)) {
                FetchCallback callback = fetchCallback.remove(requestID);
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

        }
    }

    /**
     * Fills a DownloadResult with the URL and, when a file is available, its cache path; a cache
     * hit skips the network entirely.
     */
    public class DownloadFileTask extends AsyncTask<DownloadRequest, Void, DownloadResult>
    {
        private DownloadRequest request;

        @Override
        protected DownloadResult doInBackground(DownloadRequest... args) {
            DownloadResult result;

            request = args[0];
            result = new DownloadResult();
            result.setUrl(request.getUrl());
            boolean complete = false;
            // The cache is keyed by the URL's last path segment, so two URLs ending in the same
            // name share one file, and whichever was saved first is returned for both; an empty
            // string means a miss.
            String cacheFile = FileUtils.getCachedFileFromUrl(request.getUrl());
            if (cacheFile.isEmpty()) {
                HttpURLConnection urlConnection = null;
                File file = null;
                try {
                    URL url = new URL(request.getUrl());
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // getInputStream throws for an HTTP error status, which lands in the catch
                    // below, so error pages are not kept as files.
                    InputStream inputStream = urlConnection.getInputStream();
                    // The acm folder is not created here; the exists call inside
                    // getCachedFileFromUrl above has already created it.
                    String cacheDir = FileUtils.getCacheDirectory();
                    String fileName = FileUtils.getFileNameFromUrl(request.getUrl());
                    file = new File(cacheDir, fileName);
                    // Opening without append truncates any file of this name.
                    FileOutputStream fos = new FileOutputStream(file);
                    // Copies in 1 KB chunks; read returns -1 at the end of the stream, which ends
                    // the loop. Both streams are closed however the copy ends.
                    byte[] buffer = new byte[1024];
                    int length;
                    try (inputStream; fos) {
                        while ((length = inputStream.read(buffer)) > 0) {
                            fos.write(buffer, 0, length);
                        }
                    }
                    complete = buffer != null && buffer.length > 0;
                    if (complete) {
                        result.setFileName(fileName);
                        result.setCacheFile(cacheDir + fileName);

                        LogMe.d("Save file completed from " + request.getUrl() + " to " + cacheDir + fileName);
                    }
                } catch (Exception e) {
                    // On failure the result carries only the URL, and the callback still receives
                    // it. A file that broke off is removed, so later requests don't take it from
                    // the cache.
                    LogMe.ex(e);
                    if (file != null) file.delete();
                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }else{
                // A cache hit sets only cacheFile, and fileName stays unset, unlike after a fresh
                // download.
                result.setCacheFile(cacheFile);
            }
            return result;
        }

        @Override
        protected void onPostExecute(DownloadResult result) {
            // Follows the same pattern as the other tasks: the entry is looked up by id, removed,
            // then called once with the result, which may carry only the URL.
            int requestID = request.getCallbackID();
            if(downloadCallback.containsKey(requestID)) {
                DownloadFileCallback callback = downloadCallback.remove(requestID);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        }
    }
}
