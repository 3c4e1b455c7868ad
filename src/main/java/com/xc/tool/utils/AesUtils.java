/*
 * Encrypts and decrypts UTF-8 text with AES in ECB mode with PKCS5 padding, carrying the
 * ciphertext as hex or Base64 text. The four string methods convert between text and bytes, then
 * call encodeToByte or decodeToByte. Both of those build a 16-byte AES key from the password
 * through getKey16. Failures while building the key or running the cipher are printed and become a
 * null result rather than an exception.
 */
package com.xc.tool.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

    /**
     * 加密成16进制（将初密文转为16进制）
     *
     * @param value 初密文
     * @param pwd   密钥
     * @return
     */
    public static String encrypt(String value, String pwd) {
        // A null input gives an empty string here, while the decrypt methods give null for a null
        // input.
        if (value == null) {
            return "";
        }
        byte[] bytes = encodeToByte(value.getBytes(StandardCharsets.UTF_8), pwd);
        if (bytes != null) {
            return StringUtils.getByteTurnHex(bytes);
        }
        // Reached only when encodeToByte caught an error and returned null.
        return null;
    }

    /**
     * 加密成Base64
     *
     * @param value 初密文
     * @param pwd   密钥
     * @return
     */
    public static String encodeToBase64(String value, String pwd) {
        if (value == null) {
            return "";
        }
        byte[] bytes = encodeToByte(value.getBytes(StandardCharsets.UTF_8), pwd);
        if (bytes != null) {
            return Base64Utils.encode(bytes);
        }
        return null;
    }

    /**
     * 从16进制的密文解密
     *
     * @param value 16进制密文
     * @param pwd   密钥
     * @return
     */
    public static String decrypt(String value, String pwd) {
        if (value == null) {
            return null;
        }

        // Hex decoding happens outside decodeToByte's try block, so its errors reach the caller. A
        // wrong key or damaged ciphertext usually fails the padding check, which is caught, and
        // the method returns null.
        byte[] bytes = decodeToByte(StringUtils.getHexTurnByte(value), pwd);
        if (bytes != null) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return null;
    }


    /**
     * 从Base64的密文解密
     *
     * @param value Base64密文
     * @param pwd   密钥
     * @return
     */
    public static String decodeToBase64(String value, String pwd) {
        if (value == null) {
            return null;
        }

        byte[] bytes = decodeToByte(Base64Utils.decode(value), pwd);
        if (bytes != null) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return null;
    }


    /**
     * 获取16位密钥
     *
     * @param pwd 密钥
     * @return
     */
    public static String getKey16(String pwd) {
        // Repeats a short password and then appends a prefix to reach 16 characters; a longer one
        // is cut. For "1237456" (7 chars): 16 / 7 = 2 copies give 14 chars, and 16 % 7 = 2 adds
        // "12". pwd must be non-null and non-empty, since an empty one divides by zero.
        StringBuilder key16 = new StringBuilder();
        if (pwd.length() < 16) {
            for (int i = 0; i < 16 / pwd.length(); i++) {
                key16.append(pwd);
            }
            // 将余下的进行拼接
            key16.append(pwd, 0, 16 % pwd.length());

        } else {
            if (pwd.length() > 16) {
                key16 = new StringBuilder(pwd.substring(0, 16));
            } else {
                key16 = new StringBuilder(pwd);
            }
        }
        return key16.toString();
    }


    /**
     * 加密成字节数组（将初密文转为字节数组）
     *
     * @param value 初密文
     * @param pwd   密钥
     * @return
     */
    public static byte[] encodeToByte(byte[] value, String pwd) {
        try {
            String key16 = getKey16(pwd);
            // 16 characters that are not all ASCII make more than 16 bytes: the key keeps the first 16
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(key16.getBytes(StandardCharsets.UTF_8), 16), "AES");
            // ECB encrypts each 16-byte block on its own, so the same text and key always give the
            // same output. The padding rounds the output up to whole blocks: 6 bytes become 16,
            // and 16 bytes become 32.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            //加密后的字节数组
            return cipher.doFinal(value);
        } catch (Exception e) {
            // Any failure, including a null or empty pwd reaching getKey16, ends here and yields
            // null.
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 从字节数组的密文解密
     *
     * @param value 密文
     * @param pwd   密钥
     * @return
     */
    public static byte[] decodeToByte(byte[] value, String pwd) {
        try {
            String key16 = getKey16(pwd);
            // The key must be derived exactly as in encodeToByte, or decryption fails.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(key16.getBytes(StandardCharsets.UTF_8), 16), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            //解密后的字节数组
            return cipher.doFinal(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public static void main(String[] args) {
        String key = "1237456";
        String value = "123456";

        decodeToBase64(encodeToBase64(value, key), key);
        System.out.println();
    }
}
