/*
 * Sends requests to a fixed service base address on background AsyncTasks and reports results on
 * the UI thread through ApiCallback or ProgressCallback. fetchJson issues a GET through readUrl,
 * postJson form-encodes a JSONObject with encodeForm and parses the reply, and downloadFile posts
 * the same kind of form and streams the reply into a file while reporting progress. Each
 * connection first gets the shared session cookie through applyCookie, and after a reply is fully
 * read storeCookie replaces that cookie with any Set-Cookie header, so one static session is
 * carried across all calls. With a null context no task is started and no callback fires.
 */
package com.renrefen.insae.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.renrefen.insae.storage.DocsStorage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Shared by every request in the process; null until a reply carries a non-empty Set-Cookie
     * header, then replaced by each later non-empty one.
     */
    private static String sessionCookie;

    /**
     * Fetches the base address plus url with GET and hands the parsed object to onSuccess;
     * onFailure fires when connecting, reading or JSON parsing throws. onStart fires on the UI
     * thread before the background work begins.
     */
    public static void fetchJson(final Context context, final String url, final int priority, final ApiCallback callback)
    {
        AsyncTask<Object,Void,JSONObject> task = new AsyncTask<Object, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                callback.onStart();
            }

            @Override
            protected JSONObject doInBackground(Object... objects) {
                // Only Thread.MAX_PRIORITY and Thread.MIN_PRIORITY also change the Android thread
                // priority; any other value changes only the Java thread priority.
                Thread.currentThread().setPriority(priority);

                if (priority == Thread.MAX_PRIORITY) {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                } else if (priority == Thread.MIN_PRIORITY) {

                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

                }
                // json stays null on any caught failure, and onPostExecute turns null into
                // onFailure.
                JSONObject json = null;
                String error = null;
                try {
                    json = new JSONObject(readUrl(context, (String)objects[0]));
                } catch (IOException e) {
                    error = e.toString();
                    Log.e("connection", error);
                } catch (JSONException e) {
                    error = e.toString();
                    Log.e("ssl", error);
                }

                return json;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                // Runs on the UI thread, so callbacks may touch views.
                if(jsonObject==null)
                    callback.onFailure();
                else
                    callback.onSuccess(jsonObject);
            }
        };
        if(context!=null)
        {
            // From Honeycomb on, THREAD_POOL_EXECUTOR lets several requests run at once instead of
            // queuing on the default serial executor. url is appended to the fixed base, so
            // "items" is requested at the base address followed by items.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://service.example/api/"+url);
            else
                task.execute("https://service.example/api/" + url);
        }
    }

    /**
     * Posts data as a form to the base address plus url and writes the reply body to file_name
     * under file_root. file_size is the expected byte count and is used only for progress;
     * onSuccess receives null because the result is the file itself.
     */
    public static void downloadFile(final Context context, final String url, final String file_root, final String file_name, final long file_size, final JSONObject data, final ProgressCallback callback)
    {
        AsyncTask<Object,Integer,Boolean> task = new AsyncTask<Object, Integer, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                callback.onStart();
            }

            @Override
            protected Boolean doInBackground(Object... objects) {
                Boolean success = false;
                String error = null;
                try {
                    URL url = new URL((String)objects[0]);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    applyCookie(context, con);
                    // Reads may wait 12 seconds here, against 5 in postJson; connecting may take
                    // up to 5.
                    con.setReadTimeout(12000 /* milliseconds */);
                    con.setConnectTimeout(5000 /* milliseconds */);
                    con.setRequestMethod("POST");
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setUseCaches (false);
                    OutputStream os = con.getOutputStream();
                    con.connect();

                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    // encodeForm throws on a null data object, and that exception, like any other
                    // here, ends in onFailure.
                    writer.write(encodeForm(data));
                    writer.flush();
                    writer.close();
                    os.close();
                    // Any existing file at this path is removed through DocsStorage before the
                    // output stream is created.
                    DocsStorage.deleteFile(file_root+"/"+file_name,context);
                    FileOutputStream fos = DocsStorage.createFileOutputStream(file_root, file_name, context);

                    int down = 0;
                    int r;
                    byte[] buffer = new byte[1024];
                    InputStream is = con.getInputStream();
                    // Example: after 512 of 2048 expected bytes the value is round(0.25 * 100) =
                    // 25; values are not clamped, so a body larger than file_size reports more
                    // than 100.
                    while((r=is.read(buffer))>0)
                    {
                        fos.write(buffer,0,r);
                        down+=r;
                        publishProgress(Math.round(((float)down/(float)file_size)*100f));
                    }
                    // A final 100 is published after the loop, so the callback sees completion
                    // even when file_size differs from the bytes received.
                    publishProgress(100);
                    fos.close();
                    // success is set only after the whole body is written and the file is closed;
                    // the cookie is stored after that, so a failed download leaves the session
                    // cookie unchanged.
                    success = true;
                    //estraemos y almacemamos la cookie de sesión actual
                    storeCookie(con);
                } catch (IOException e) {
                    error = e.toString();
                    Log.e("io", error);
                }
                catch (Exception ex)
                {
                    error = ex.toString();
                    Log.e("e",error);
                }

                return success;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                callback.onProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Any caught exception leaves success false and leads to onFailure.
                if(!success)
                    callback.onFailure();
                else
                    callback.onSuccess(null);
            }
        };
        if(context!=null)
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://service.example/api/"+url);
            else
                task.execute("https://service.example/api/" + url);
        }
    }

    /**
     * Posts data form-encoded to the base address plus url and returns the JSON reply through
     * callback. A blank body, a parse error or any exception ends in onFailure; priority works as
     * in fetchJson.
     */
    public static void postJson(final Context context, final String url, final JSONObject data, final int priority, final ApiCallback callback)
    {
        AsyncTask<Object,Void,JSONObject> task = new AsyncTask<Object, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                callback.onStart();
            }

            @Override
            protected JSONObject doInBackground(Object... objects) {

                Thread.currentThread().setPriority(priority);
                if (priority == Thread.MAX_PRIORITY) {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                } else if (priority == Thread.MIN_PRIORITY) {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                }

                JSONObject json = null;
                try {
                    URL url = new URL((String)objects[0]);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    applyCookie(context, con);
                    con.setReadTimeout(5000 /* milliseconds */);
                    con.setConnectTimeout(5000 /* milliseconds */);
                    con.setRequestMethod("POST");
                    con.setDoInput(true);
                    con.setDoOutput(true);

                    OutputStream os = con.getOutputStream();
                    con.connect();

                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(encodeForm(data));
                    writer.flush();
                    writer.close();
                    os.close();
                    // Lines are joined without separators, which keeps JSON intact because line
                    // breaks in JSON only ever fall in whitespace between tokens.
                    InputStream is = con.getInputStream();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(is));
                    String response = "";
                    String line;
                    while((line=reader.readLine())!=null)
                        response+=line;
                    reader.close();

                    // A blank reply leaves json null, yet the cookie below is still stored because
                    // storeCookie runs after this check.
                    if(response.trim().length()>0)
                        json = new JSONObject(response);
                    //estraemos y almacemamos la cookie de sesión actual
                    storeCookie(con);
                } catch (IOException e) {
                    Log.e("io", e.toString());
                }
                catch (Exception ex)
                {
                    // other failures are ignored; the callback gets a null result
                }
                return json;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                if(jsonObject==null)
                    callback.onFailure();
                else
                    callback.onSuccess(jsonObject);
            }
        };
        if(context!=null)
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://service.example/api/"+url);
            else
                task.execute("https://service.example/api/"+url);
        }
    }

    /**
     * Performs a GET carrying the session cookie and returns the body with line breaks dropped.
     * Connection and read errors propagate as IOException to fetchJson, and the cookie is stored
     * only once the body has been read completely.
     */
    private static String readUrl(Context context, String urlString) throws IOException {
        StringBuilder builder = new StringBuilder();
        URL url = new URL(urlString);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        applyCookie(context, con);
        con.setRequestMethod("GET");
        con.connect();
        InputStream inputStream = con.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                inputStream));

        String line;
        while((line=reader.readLine())!=null)
        {
            builder.append(line);
        }
        reader.close();
        //estraemos y almacemamos la cookie de sesión actual
        storeCookie(con);
        return builder.toString();
    }

    /**
     * Builds a form-urlencoded body from each top-level key, joining pairs with "&" and sending
     * values through toString, so nested objects go as their JSON text. Example: {"q":"a b","n":2}
     * becomes q=a+b&n=2. An empty object yields an empty body.
     */
    private static String encodeForm(JSONObject json) throws UnsupportedEncodingException, JSONException {
        StringBuilder builder = new StringBuilder();
        Iterator<String> it = json.keys();
        boolean first = true;
        String key;
        Object val;
        while(it.hasNext())
        {
            key = it.next();
            val = json.get(key);
            if(first)
                first = false;
            else
                builder.append("&");
            builder.append(URLEncoder.encode(key, "UTF-8"));
            builder.append("=");
            builder.append(URLEncoder.encode(val.toString(), "UTF-8"));
        }
        return builder.toString();
    }

    /**
     * The context is accepted but not used; only the static session cookie is applied.
     */
    private static void applyCookie(Context context,HttpURLConnection con)
    {
        attachCookie(con);
    }

    private static void attachCookie(HttpURLConnection con)
    {
        if(sessionCookie!=null && sessionCookie.length()>0)
            con.setRequestProperty("Cookie", sessionCookie);
    }

    private static void storeCookie(HttpURLConnection con)
    {
        // getHeaderField returns the last header with this name, so when a reply sets several
        // cookies only that last one is kept.
        String cookie = con.getHeaderField("set-cookie");
        if(cookie!=null && cookie.length()>0)
            sessionCookie = cookie;
    }
}
