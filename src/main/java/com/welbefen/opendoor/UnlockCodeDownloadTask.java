/*
 * Downloads unlock codes in the background. doInBackground fetches the URL given as the first
 * execute argument, reads the body, and hands it to the ResponseParser. onPostExecute then passes
 * the parsed result, or null on any failure, to the ResponseCallback on the main thread.
 */
package com.welbefen.opendoor;

import android.os.AsyncTask;

import com.welbefen.opendoor.bean.LoadUnlockCodeRsp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载远端服务器返回的'开门码'
 */

public class UnlockCodeDownloadTask extends AsyncTask<String, Integer, LoadUnlockCodeRsp> {

    private ResponseParser parser;
    private ResponseCallback responseCallback;

    public UnlockCodeDownloadTask(ResponseParser parser, ResponseCallback responseCallback) {
        super();
        this.parser = parser;
        this.responseCallback = responseCallback;
    } 


    // 对一个请求URL的数据读取
    protected LoadUnlockCodeRsp fetchUnlockCodes(String... params) {
        // Any exception from the URL, connection, reading or the parser is caught and leaves the
        // result null. The connection is disconnected in finally whenever one was opened.
        String urlString = params[0];
        HttpURLConnection con = null;
        LoadUnlockCodeRsp response = null;
        try {
            URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            InputStream inputStream = con.getInputStream();
           
            // 开门码请求解析。
            response = parser.parser(readStream(inputStream).toString());
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return response;
    }

    /**
     * A null response is passed to the callback too, so callers must handle the failure case.
     */
    protected void deliverResult(LoadUnlockCodeRsp response) {
        super.onPostExecute(response);
        if (responseCallback != null) {
            responseCallback.onPostNetReq(response);
        }
    }

    /**
     * Read string from InputStream
     */
    StringBuffer readStream(InputStream inputStream) throws IOException {
        // Appends a newline after every line, including the last. Reads with the platform default
        // charset and closes the stream itself.
        if (null == inputStream) {
            return null;
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(inputStream));
        StringBuffer buffer = new StringBuffer();
        String line = null;
        while ((line = input.readLine()) != null) {
            buffer.append(line).append("\n");
        }

        inputStream.close();
        return buffer;
    }

    @Override
    protected void onPostExecute(LoadUnlockCodeRsp result) {
        deliverResult(result);
    }

    @Override
    protected LoadUnlockCodeRsp doInBackground(String... params) {
        return fetchUnlockCodes(params);
    }
}
