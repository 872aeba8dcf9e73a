/*
 * Declares the encryption contract: string and byte-array encrypt/decrypt pairs, password hashing
 * with a matching check, and salted hashing; most methods throw a broad Exception.
 */
package com.dorretia.mmbdf.service.crypto.api;

import org.owasp.esapi.errors.EncryptionException;

public interface SecurityEncryptor {
    String PROP_FIXEDIV = "Encryptor.fixedIV";
    String encrypt(String plainText) throws Exception;

    byte[] encrypt(byte[] data) throws Exception;

    String decrypt(String cipherText) throws Exception;

    byte[] decrypt(byte[] data) throws Exception;

    String hashPassword(String password) throws EncryptionException;

    boolean checkPassword(String password, String hashedPassword) throws EncryptionException;

    String hash(String plainText, String salt) throws Exception;
}
