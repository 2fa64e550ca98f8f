/*
 * Decrypts one downloaded record on a background thread and delivers the song bytes and the
 * decrypted text to a delegate on the main thread. doInBackground splits the input by the layout
 * below, decrypts the trailing ciphertext with AES/CBC, and trims the output to the declared
 * plaintext length. It stores the song or the exception in the result field, which onPostExecute
 * then passes on, so each instance carries state between the two steps.
 */
package com.sp3;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class DecryptTask extends AsyncTask<byte[], Integer, String> {

    private byte[] cryptoKey;
    private AsyncDecryptResponse delegate;
    private AsyncTaskResult<byte[]> result;

    public interface AsyncDecryptResponse {
        void processFinish(AsyncTaskResult<byte[]> result, String decrypted);
    }

    protected DecryptTask(String key, AsyncDecryptResponse delegate) {
        // Uses the platform default charset. The key's byte length must be a valid AES key size,
        // or createCipher throws.
        this.cryptoKey = key.getBytes();
        this.delegate = delegate;
    }

    private int fromByteArray(byte[] bytes) {
        // Reads a big-endian int from the first four bytes, so 00 00 01 00 gives 256.
        return bytes[0] << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }

    // Layout: 4-byte plaintext length, 4-byte song length, song, ciphertext
    protected String doInBackground(byte[]... input) {
        byte[] data = input[0];

        // The input must be at least 8 bytes long. These header reads are outside the try block,
        // so shorter input throws instead of reaching the delegate.
        int decryptedSize = fromByteArray(Arrays.copyOfRange(data, 0, 5));
        byte[] crypto = Arrays.copyOfRange(data, 4, data.length);

        int songSize = fromByteArray(Arrays.copyOfRange(crypto, 0, 5));

        // For a songSize of 10, the song is crypto[4..14) and the ciphertext starts at crypto[14].
        int cryptoOffset = 4 + songSize;

        try {
            byte[] song = Arrays.copyOfRange(crypto, 4, cryptoOffset);
            ByteArrayInputStream encryptedStream = new ByteArrayInputStream(Arrays.copyOfRange(crypto, cryptoOffset, crypto.length));
            CipherInputStream cipherInputStream = new CipherInputStream(encryptedStream, createCipher());
            ByteArrayOutputStream decryptedStream = new ByteArrayOutputStream();
            byte[] decryptBuffer = new byte[4096];

            int len;
            while ((len = cipherInputStream.read(decryptBuffer)) != -1) {
                decryptedStream.write(decryptBuffer, 0, len);
            }

            // With NoPadding, the output is as long as the ciphertext, a multiple of 16. A 20-byte
            // plaintext decrypted from 32 bytes is cut back to its first 20 bytes.
            byte[] decrypted = Arrays.copyOfRange(decryptedStream.toByteArray(), 0, decryptedSize);
            String decryptedString = new String(decrypted);

            result = new AsyncTaskResult<>(song);
            return decryptedString;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the delegate receives the exception in the result, with null as the
            // decrypted text.
            result = new AsyncTaskResult<>(e);
            return null;
        }
    }

    private Cipher createCipher() throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(cryptoKey, "AES");
        // A fresh cipher is built for each task, with a 16-byte IV of zeros and no padding
        // removal.
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 0x0);
        IvParameterSpec ivspec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivspec);
        return cipher;
    }

    @Override
    protected void onPostExecute(String decrypted) {
        delegate.processFinish(result, decrypted);
    }
}
