/*
 * Downloads a URL's body on a background thread, buffers all of it, and splits it into chunks that
 * each start with a 4-byte length. It hands the chunk list, or an error, to the delegate on the
 * main thread. A response other than 200 and any exception both become error results rather than
 * thrown exceptions.
 */
package com.sp3;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class DownloadTask extends AsyncTask<String, Integer, AsyncTaskResult<List<byte[]>>> {

    public interface AsyncResponse {
        void processFinish(AsyncTaskResult<List<byte[]>> result);
    }

    private AsyncResponse delegate;

    protected DownloadTask(AsyncResponse delegate) {
        this.delegate = delegate;
    }

    private int fromByteArray(byte[] bytes) {
        // Reads a big-endian int, so 00 00 00 03 gives 3.
        return bytes[0] << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }

    @Override
    protected AsyncTaskResult<List<byte[]>> doInBackground(String... params) {
        HttpURLConnection connection = null;
        List<byte[]> results = new ArrayList<>();
        InputStream is = null;

        try {
            // Only the first string argument is used as the URL.
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            int response = connection.getResponseCode();

            // Only status 200 counts as success; every other code returns an IOException result.
            if (response == 200) {
                is = connection.getInputStream();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] byteChunk = new byte[1024];

                int n;

                while ((n = is.read(byteChunk)) != -1) {
                    bos.write(byteChunk, 0, n);
                }
                bos.flush();
                bos.close();

                byte[] dataBytes = bos.toByteArray();

                // Body is a sequence of 4-byte length-prefixed chunks
                ByteArrayInputStream bis = new ByteArrayInputStream(dataBytes);
                Boolean canRead = true;

                while(canRead) {
                    byte[] numberSizeBytes = new byte[4];
                    // Reading stops only at end of stream; a partial header of fewer than four
                    // bytes is still parsed as a length.
                    canRead = bis.read(numberSizeBytes) > -1;
                    if (canRead) {
                        // The body 00 00 00 03 41 42 43 gives one 3-byte chunk, then the next
                        // header read hits the end and the loop stops.
                        byte[] numberBytes = new byte[fromByteArray(numberSizeBytes)];
                        canRead = bis.read(numberBytes) > -1;
                        // The chunk is added even when this read reaches the end of the stream, in
                        // which case its bytes stay zero.
                        results.add(numberBytes);
                    }
                }

                return new AsyncTaskResult<List<byte[]>>(results);
            } else {
                Exception error = new IOException("Response code not found");
                return new AsyncTaskResult<List<byte[]>>(error);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new AsyncTaskResult<List<byte[]>>(e);
        } catch (Exception e) {
            e.printStackTrace();
            return new AsyncTaskResult<List<byte[]>>(e);
        } finally {
            if (is !=  null) {
                try {
                    is.close();
                } catch (IOException e) {
                   e.printStackTrace();
                   // A return inside finally replaces whatever the try block returned, so a failed
                   // close turns a successful download into an error result.
                   return new AsyncTaskResult<List<byte[]>>(e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<List<byte[]>> result) {
        // Runs on the main thread once doInBackground has returned.
        delegate.processFinish(result);
    }
}
