package com.solmetix.tello;

import android.media.MediaCodec;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Encrypts and decrypts the log file in place with AES/CBC. Every failure is printed and
 * swallowed, so callers never see a crypto or IO error.
 */
public class LogEncryption {
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    static SecureRandom random = new SecureRandom();
    /**
     * The hex string of a random non-negative value below 2^63, zero-padded to the 16 characters
     * AES takes. It is made once per class load and becomes the log's key when none is stored yet.
     */
    static String randomkey = String.format("%016x", new BigInteger(63, random));

    /**
     * The log's key, kept in TelloLog.key beside it so that a later process decrypts what an
     * earlier one encrypted.
     */
    static String logKey(File log) throws IOException {
        File keyFile = new File(log.getParentFile(), "TelloLog.key");
        if (!keyFile.exists()) {
            FileOutputStream out = new FileOutputStream(keyFile);
            try {
                out.write(randomkey.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
        byte[] key = new byte[16];
        FileInputStream in = new FileInputStream(keyFile);
        try {
            in.read(key);
        } finally {
            in.close();
        }
        return new String(key, "UTF-8");
    }


    static void decrypt(File fileName) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        String key = logKey(fileName);
        File inputFile = fileName; //Defining the name of the encrypted file to be decrypted
        File outputFile = fileName;//Defining the name of decrypted file
        doCrypto(Cipher.DECRYPT_MODE, key, inputFile, outputFile);
    }

    static void encrypt(File fileName) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        String key = logKey(fileName);
        File inputFile = fileName; //Defining the name of file to be encrypted
        File outputFile = fileName;//Defining the name of encrypted file
        doCrypto(Cipher.ENCRYPT_MODE, key, inputFile, outputFile);
    }

    private static void doCrypto(int cipherMode, String key, File inputFile, File outputFile) throws MediaCodec.CryptoException, NoSuchAlgorithmException, NoSuchPaddingException {
        try {
            // The key and the IV both take the bytes of key. AES needs 16 bytes for each, so
            // init succeeds only when the hex string is 16 characters. Otherwise the exception is
            // printed and the file is left unchanged.
            Key secretKey = new SecretKeySpec(key.getBytes(), ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            IvParameterSpec ivSpec = new IvParameterSpec(key.getBytes("UTF-8"));
            cipher.init(cipherMode, secretKey,ivSpec);
            FileInputStream inputStream = new FileInputStream(inputFile);
            // The whole file is read into memory in one read call, so its size is limited by the
            // int cast and the heap.
            byte[] inputBytes = new byte[(int) inputFile.length()];
            try {
                inputStream.read(inputBytes);
            } finally {
                inputStream.close();
            }
            byte[] outputBytes = cipher.doFinal(inputBytes);
            // Input and output are the same file. The output stream opens only after doFinal,
            // because opening it truncates the file that was just read.
            FileOutputStream outputStream = new FileOutputStream(outputFile);
            outputStream.write(outputBytes);
            outputStream.close();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Decrypts the log, clears it when too large, appends msg, then encrypts it again. If the
     * file is missing, decrypt prints FileNotFoundException.
     */
    public static void logChecker(Exception msg,boolean logCofigured,Logger l) {
        final String FILE_PATH = Environment.getExternalStorageDirectory() + File.separator + "Tello" + File.separator + "logs" + File.separator + "TelloLog.txt";
        File test = new File(FILE_PATH);

        //decryption
        try {
            decrypt(test);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        try {
            if (test.exists()) {

                // Past 5,000,000 bytes the file is emptied before msg is logged.
                if (test.length() > 5000000) {
                    PrintWriter writer = new PrintWriter(test);
                    writer.print("");
                    writer.close();
                }
            }
            // Passes msg as both the message and the throwable, so the stack trace is
            // logged too.
            l.error(msg, msg);
        } catch (Exception e) {
            e.printStackTrace();
            if (logCofigured)
                l.error(e, e);
        }

        //Encryption
        try {
            encrypt(test);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Same as logChecker, but for OutOfMemoryError and with a 10,000,000 byte limit.
     */
    public static void logCheckerOFM(OutOfMemoryError msg,boolean logCofigured,Logger l) {
        final String FILE_PATH = Environment.getExternalStorageDirectory() + File.separator + "Tello" + File.separator + "logs" + File.separator + "TelloLog.txt";
        File test = new File(FILE_PATH);
        //decryption
        try {
            decrypt(test);
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            if (test.exists()) {

                long sizeLen = test.length();
                if (sizeLen > 10000000) {
                    PrintWriter writer = new PrintWriter(test);
                    writer.print("");
                    writer.close();
                }
            }
            l.error(msg, msg);

        } catch (Exception e) {
            e.printStackTrace();
            if (logCofigured)
                l.error(e, e);
        }

        //Encryption
        try {
            encrypt(test);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
