package com.renriza.integration.pwtool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Decrypts secrets kept in settings files with a key from a keys file.
 * <p>
 * Keys file: a Java properties file whose property {@code key} holds a Base64 AES key (16 bytes
 * for AES-128). Secret: Base64 of the 16-byte IV followed by the AES/CBC/PKCS5Padding ciphertext
 * of the UTF-8 text. With a blank keys-file name, or an empty secret, the secret is returned as is.
 */
public abstract class AbstractSecretDecoder {

    private static final int IV_LENGTH = 16;

    private final String keysFileName;

    protected AbstractSecretDecoder(String keysFileName) {
        this.keysFileName = keysFileName;
    }

    public String decodeSecret(String secret) throws Exception {
        if (StringUtils.isBlank(keysFileName) || StringUtils.isEmpty(secret)) {
            return secret;
        }
        Properties keys = new Properties();
        try (InputStream in = new FileInputStream(new File(keysFileName))) {
            keys.load(in);
        }
        String key = keys.getProperty("key");
        if (StringUtils.isBlank(key)) {
            throw new IllegalArgumentException("No property 'key' in keys file " + keysFileName);
        }
        byte[] data = Base64.getDecoder().decode(secret.trim());
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Encoded secret is too short");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key.trim()), "AES"),
                new IvParameterSpec(Arrays.copyOf(data, IV_LENGTH)));
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
