/*
 * Downloads one or more URLs to files on a background thread, publishes percent progress, and runs
 * a callback on the main thread when the batch ends. Each item is a triple of URL, target
 * directory and file name. Data goes to name.down first and takes the final name only after the
 * whole stream is copied.
 */
package com.bridera.popwallpaper.Utils;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadFileFromURL extends AsyncTask<String, String, String> {
    Runnable mCallback;
    ArrayList<String[]> list;

    public DownloadFileFromURL(Runnable mCallback, ArrayList<String[]> list) {
        this.mCallback = mCallback;
        this.list = list;
    }

    public DownloadFileFromURL(Runnable mCallback, String url, String path, String title) {
        this.mCallback = mCallback;
        ArrayList<String[]> list = new ArrayList<>();
        list.add(new String[]{url, path, title});
        this.list = list;
    }

    @Override
    protected String doInBackground(String... params) {
        if(params.length>0){
            downFile(params);
        }
        else{
            for(int i=0;i<list.size();i++){
                downFile(list.get(i));
            }
        }
        return null;
    }


    private void downFile(String... params){
        try {
            URL url = new URL(params[0]);
            URLConnection conexion = url.openConnection();
            conexion.connect();

            // This first connection only supplies the length; openStream opens a second one for
            // the data.
            int lenghtOfFile = conexion.getContentLength();
            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            File dir = new File(params[1]);
            if (!dir.exists()) dir.mkdirs();

            OutputStream output = new FileOutputStream(params[1] + "/" + params[2] + ".down");

            byte data[] = new byte[1024];

            long total = 0;

            int count;
            // Both streams close when this block ends, after a failed read or write as well.
            try (input; output) {
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percent of bytes received so far: 512 of 2048 bytes gives 25.
                    int progress = (int) ((total * 100) / lenghtOfFile);
                    publishProgress("" + progress);
                    output.write(data, 0, count);
                }


                output.flush();
            }

            File temp = new File(params[1], params[2] + ".down");
            File to = new File(params[1], params[2].replace(".down", ""));
            if (temp.exists()) {
                temp.renameTo(to);
            }

        } catch (Exception e) {
            Utils.Log(e.getMessage());
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so mCallback does
            // not run after a failure.
            cancel(true);
        }
    }

    @Override
    protected void onPostExecute(String file_url) {
        if (mCallback != null) {
           mCallback.run();
        }
    }
}
