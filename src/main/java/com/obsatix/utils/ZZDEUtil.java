/*
 * Decrypts Base64 text with DES in CBC mode under the fixed ZDKEY and returns the plaintext as a
 * string.
 */
package com.obsatix.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ZZDEUtil {

    public final static String ZDKEY = "YOUR_DES_KEY";
    public static String de(String dec)
    {
        try
        {
            return  de2Str(dec,ZDKEY);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Any failure, such as bad Base64, a wrong key length or bad padding, yields an empty
            // string instead of an exception.
            return "";
        }
    }

    // Base64 key bytes serve as both the DES key and the CBC IV
    private static String de2Str(String message, String key) throws Exception {
        // The decoded key must be exactly 8 bytes: DESKeySpec needs at least 8, and CBC init
        // rejects an IV of any other length.
        byte[] bytesrc =  Base64.decode(key, Base64.DEFAULT);
        IvParameterSpec iv = new IvParameterSpec(bytesrc);
        DESKeySpec desKeySpec = new DESKeySpec(
                bytesrc);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key2 = keyFactory.generateSecret(desKeySpec);

        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key2, iv);
        byte[] retByte = cipher.doFinal(Base64.decode(
                message, Base64.DEFAULT));
        return new String(retByte);
    }
}
