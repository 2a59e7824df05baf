package jp.co.draratro.mc.musicpro.util;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.draratro.mc.musicpro.BuildConfig;
import jp.co.draratro.mc.musicpro.ResourceIds;

import org.json.JSONObject;

/**
 * Holds no state; the static helpers can be called directly, whereas the loadSecret methods and
 * their private helpers are instance methods, so callers need an instance made through the
 * implicit constructor.
 */
public final class CryptUtil {

    private static final String TAG = "CryptUtil";

    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String AES_ALGORITHM      = "AES";
    /**
     * AES block size in bytes, and the length of each random part from generateKeyAndIv, so those
     * parts serve as a 128-bit key and a full-size IV.
     */
    private static final int    BLOCK_SIZE         = 16;

    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1PADDING";
    private static final String RSA_ALGORITHM      = "RSA";

    /**
     * Joins key and IV in the string that generateKeyAndIv builds and the CBC helpers split; the
     * random parts are letters and digits only, so they never contain it.
     */
    private static final String SEPARATOR = ",";

    public static final String ALPHABET = "abcdefghijklmnop";

    /**
     * RSA-PSS with SHA-256; if the provider lacks this name, verifySignature catches the exception
     * and returns false.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA/PSS";
    /**
     * JSON member holding the Base64 signature; verifySignature removes it before hashing the
     * rest.
     */
    private static final String SIGNATURE_FIELD     = "musicpro-signature";

    private static final String PUBLIC_KEY_ASSET = "billing-pubkey.pem";
    private static final String PEM_BEGIN_MARKER = "-----BEGIN PUBLIC KEY-----";
    private static final String PEM_END_MARKER   = "-----END PUBLIC KEY-----";

    /**
     * Same value as RSA_ALGORITHM, used when rebuilding the public key read from assets.
     */
    private static final String KEY_ALGORITHM = RSA_ALGORITHM;

    /*
     * START obfuscated
     */

    // Rebuilds a string from the given codes and a stored table; the type selects the layout.
    private String decodeObfuscated(int[] obfuscated, int type) {

        // Type 0 puts the table entries, each XOR 0x5d, first and then the given codes in their
        // order.
        if (type == 0) {
            int[] deobfuscated = new int[BuildConfig.packedTableJ.length + obfuscated.length];
            for (int i = 0; i < BuildConfig.packedTableJ.length; i++) {
                deobfuscated[i] = BuildConfig.packedTableJ[i] ^ 0x5d;
            }
            System.arraycopy(obfuscated, 0, deobfuscated, BuildConfig.packedTableJ.length, obfuscated.length);
            // Each int is taken as a Unicode code point, so an invalid one makes the String
            // constructor throw.
            return new String(deobfuscated, 0, deobfuscated.length);
        } else if (type == 1) {
            int[] deobfuscated = new int[BuildConfig.packedTableK.length + obfuscated.length];
            for (int i = 0; i < BuildConfig.packedTableK.length; i++) {
                deobfuscated[i] = BuildConfig.packedTableK[i] ^ 0x5d;
            }
            // Type 1 appends the codes reversed: with a table of 3 and codes {a, b}, slot 3 takes
            // codes[2 + 3 - 3 - 1] = b and slot 4 takes codes[0] = a.
            for (int i = BuildConfig.packedTableK.length; i < BuildConfig.packedTableK.length + obfuscated.length; i++) {
                deobfuscated[i] = obfuscated[obfuscated.length + BuildConfig.packedTableK.length - i - 1];
            }
            return new String(deobfuscated, 0, deobfuscated.length);
        } else if (type == 2) {
            int[] deobfuscated = new int[BuildConfig.packedTableL.length + obfuscated.length];
            // Types 2 and 3 place the codes first and the table entries, each XOR 0xae, after
            // them.
            for (int i = obfuscated.length; i < BuildConfig.packedTableL.length + obfuscated.length; i++) {
                deobfuscated[i] = BuildConfig.packedTableL[i - obfuscated.length] ^ 0xae;
            }
            System.arraycopy(obfuscated, 0, deobfuscated, 0, obfuscated.length);
            return new String(deobfuscated, 0, deobfuscated.length);
        } else if (type == 3) {
            int[] deobfuscated = new int[BuildConfig.packedTableM.length + obfuscated.length];
            for (int i = obfuscated.length; i < BuildConfig.packedTableM.length + obfuscated.length; i++) {
                deobfuscated[i] = BuildConfig.packedTableM[i - obfuscated.length] ^ 0xae;
            }

            // Type 3 reverses the codes: with 3 codes, slot 0 takes codes[2] and slot 2 takes
            // codes[0].
            for (int i = 0; i < obfuscated.length; i++) {
                deobfuscated[i] = obfuscated[obfuscated.length - i - 1];
            }

            return new String(deobfuscated, 0, deobfuscated.length);
        } else {
            // Any other type yields null; the loadSecret callers pass only 2 and 3.
            return null;
        }
    }

    private String decryptRawResource(String ivStr, String keyStr, int resId) {

        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            // The IV and key are the UTF-8 bytes of the given strings, so the IV must be 16 bytes
            // and the key 16, 24 or 32 bytes, or init throws and the method ends in the exception
            // below.
            IvParameterSpec iv = new IvParameterSpec(ivStr.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec keySpec = new SecretKeySpec(keyStr.getBytes(StandardCharsets.UTF_8), AES_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);

            try (InputStream is = AppUtils.getResources().openRawResource(resId); ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                int read;
                // Reads the whole raw resource into memory one byte at a time before decrypting it
                // in a single doFinal call.
                while ((read = is.read()) != -1) {
                    baos.write(read);
                }
                byte[] decryptedBytes = baos.toByteArray();
                // Padding and block-size failures from doFinal are not IOExceptions, so they pass
                // the inner catch and are logged by the outer one.
                return new String(cipher.doFinal(decryptedBytes), StandardCharsets.UTF_8);
            } catch (IOException e) {
                LogUtils.error("error while loading: " + e);
            }

        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException e) {
            LogUtils.error("error while decrypting: " + e);
        }

        // Reached only after a logged failure, so callers get a non-null string or a
        // NullPointerException, never null.
        throw new NullPointerException("can not get the string");
    }

    /*
     * END obfuscated
     */

    /*
     * START AES
     */

    // AES EXEC ECB

    public static String decryptAesBase64(String data, String key) {
        try {
            // Plain "AES" takes the provider's default mode and padding with no IV; the key string
            // must be 16, 24 or 32 UTF-8 bytes.
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), AES_ALGORITHM);
            Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            // Expects standard Base64 input; any failure, bad Base64 or bad padding included, is
            // caught and gives null.
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String encryptAesBase64(String data, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), AES_ALGORITHM);
            Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            // Base64.DEFAULT inserts line breaks into the output, which Base64.decode in
            // decryptAesBase64 tolerates.
            return new String(Base64.encode(cipher.doFinal(data.getBytes()), Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // AES EXEC CBC

    public static String decryptAesCbcBase64(String bodyString, String keyAndIv) {
        // keyAndIv must hold the key then the IV separated by a comma, as generateKeyAndIv builds
        // it; without a comma parts[1] throws ArrayIndexOutOfBoundsException, which none of the
        // catches below handle.
        String[] parts = keyAndIv.split(SEPARATOR);
        String keyString = parts[0];
        String ivString = parts[1];

        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            IvParameterSpec iv = new IvParameterSpec(ivString.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec keySpec = new SecretKeySpec(keyString.getBytes(StandardCharsets.UTF_8), AES_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);

            byte[] decryptedBytes = cipher.doFinal(org.apache.commons.codec.binary.Base64.decodeBase64(bodyString.getBytes(StandardCharsets.UTF_8)));
            // The plaintext bytes become a String in the platform default charset; crypto failures
            // are logged and null is returned.
            return new String(decryptedBytes);
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException e) {
            LogUtils.error("error while encrypting: " + e);
        }
        return null;
    }

    public static String encryptAesCbcBase64(String body, String keyAndIv) {
        String[] parts = keyAndIv.split(SEPARATOR);
        String keyString = parts[0];
        String ivString = parts[1];

        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            IvParameterSpec iv = new IvParameterSpec(ivString.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec keySpec = new SecretKeySpec(keyString.getBytes(StandardCharsets.UTF_8), AES_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);

            // The body is encoded in the platform default charset and the commons-codec output has
            // no line breaks, matching what decryptAesCbcBase64 decodes.
            byte[] encryptedBytes = cipher.doFinal(body.getBytes());
            return new String(org.apache.commons.codec.binary.Base64.encodeBase64(encryptedBytes));
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException e) {
            LogUtils.error("error while encrypting: " + e);
        }

        return null;
    }

    public static String generateKeyAndIv() {
        SecureRandom random = new SecureRandom();
        // Start and end of 0 with letters and numbers set limit the picks to ASCII letters and
        // digits, so each part is exactly 16 UTF-8 bytes and the whole result has 16 + 1 + 16 = 33
        // characters.
        return org.apache.commons.lang3.RandomStringUtils.random(BLOCK_SIZE, 0, 0, true, true, null, random) + SEPARATOR + org.apache.commons.lang3.RandomStringUtils.random(BLOCK_SIZE, 0, 0, true, true, null, random);
    }

    /*
     * END AES
     */

    public static String decryptRsaPublic(String data) {
        String publicKeyBase64 = null;

        // The raw publicKey resource is text holding the Base64 of an X.509-encoded key, the same
        // format generateKeyPairFiles writes to pub.txt.
        try (InputStream is = AppUtils.getResources().openRawResource(ResourceIds.Raw.publicKey); ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            int read;
            while ((read = is.read()) != -1) {
                baos.write(read);
            }
            byte[] bytes = baos.toByteArray();
            publicKeyBase64 = new String(bytes);
        } catch (IOException e) {
            LogUtils.error("error while loading: " + e);
        }

        // Stays null only when reading the resource threw.
        if (publicKeyBase64 == null) {
            LogUtils.error("error while loading PUBLIC_KEY");
            return null;
        }

        try {
            byte[] publicKeyBytes = Base64.decode(publicKeyBase64, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
            PublicKey publicKey = keyFactory.generatePublic(keySpec);

            // Encrypts with the public key using PKCS#1 v1.5 padding; with a 2048-bit key the
            // input may be at most 256 - 11 = 245 bytes, and longer data ends in
            // IllegalBlockSizeException and a null result.
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            byte[] encryptedBytes = cipher.doFinal(data.getBytes());
            return new String(org.apache.commons.codec.binary.Base64.encodeBase64(encryptedBytes));

        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException e) {
            LogUtils.error("error while decrypting: " + e);
        }

        return null;
    }

    @SuppressWarnings({"ResultOfMethodCallIgnored", "ConstantConditions"})
    public static void generateKeyPairFiles(Context context) {

        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(RSA_ALGORITHM);
            // The public key is saved as Base64 of its X.509 encoding and the private key as
            // Base64 of its PKCS#8 encoding, both with Base64.DEFAULT line breaks.
            keyPairGenerator.initialize(2048);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();

            String publicKeyBase64 = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.DEFAULT);
            File pubTxt = new File(context.getFilesDir() + "/pub." + "txt");

            // Each file has its own try, so a failed pub.txt write still lets pri.txt be written;
            // FileWriter replaces any existing file.
            try (Writer writer = new FileWriter(pubTxt)) {
                writer.write(publicKeyBase64);
            } catch (IOException e) {
                e.printStackTrace();
                LogUtils.error("pub error :" + e);
            }

            String privateKeyBase64 = Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.DEFAULT);
            File priTxt = new File(context.getFilesDir() + "/pri." + "txt");

            try (Writer writer2 = new FileWriter(priTxt)) {
                writer2.write(privateKeyBase64);
            } catch (IOException e) {
                e.printStackTrace();
                LogUtils.error("pri error :" + e);
            }

        } catch (NoSuchAlgorithmException e) {
            LogUtils.error("error while generating: " + e);
        }
    }

    @SuppressWarnings("DataFlowIssue")
    private static PublicKey loadPublicKeyFromAssets(Context context) {

        PublicKey publicKey = null;

        try (InputStream is = context.getAssets().open(PUBLIC_KEY_ASSET)) {
            byte[] buffer = new byte[is.available()];
            // noinspection ResultOfMethodCallIgnored
            is.read(buffer);
            // Strips the PEM header, footer and line separators to leave the Base64 body, which
            // decodes to the X.509 DER bytes.
            String base64Key = new String(buffer).replace(PEM_BEGIN_MARKER, "")
                    .replaceAll(System.lineSeparator(), "").replace(PEM_END_MARKER, "");
            byte[] derKeyBytes = Base64.decode(base64Key, Base64.DEFAULT);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(derKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            publicKey = keyFactory.generatePublic(spec);
        } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            LogUtils.error("failed to read publickey: " + e);
        }

        // Null after any logged failure; verifySignature checks for that.
        return publicKey;
    }

    @Nullable
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static String sha256Hex(File target) {

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            LogUtils.error(e.toString());
            return null;
        }

        try (FileInputStream fis = new FileInputStream(target)) {
            // The buffer is sized to the whole file, so the file is hashed in one digest call.
            byte[] buf = new byte[(int) target.length()];
            fis.read(buf);
            byte[] hashBytes = digest.digest(buf);
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                // %02x prints each byte as two lowercase hex digits, a negative byte such as -1
                // giving "ff", so the 32-byte hash becomes 64 characters.
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (IOException e) {
            LogUtils.error(e.toString());
            return null;
        }
    }

    public static String decodeXorInts(int[] codes, String xor) {
        // Null or empty codes give an empty string before xor is even parsed.
        if (codes == null || codes.length == 0) {
            return "";
        }
        // Integer.decode accepts decimal, 0x or # hexadecimal and leading-zero octal, so "0x10",
        // "#10" and "16" give the same value; a malformed xor throws NumberFormatException.
        int xorValue = Integer.decode(xor);
        int[] caps = new int[codes.length];

        for (int i = 0; i < codes.length; i++) {
            // Each result is a code point: codes {0x41, 0x43} with xor "0x02" give 0x43 and 0x41,
            // the string "CA".
            caps[i] = codes[i] ^ (xorValue);
        }
        return new String(caps, 0, caps.length);
    }

    public static boolean verifySignature(JSONObject licenseData, Context context) {
        if (licenseData == null || !licenseData.has(SIGNATURE_FIELD)) {
            LogUtils.error("error: no signature");
            return false;
        }

        // Removing the member changes the caller's object, so the checked payload is the JSON
        // without it; a non-string value fails the cast with ClassCastException.
        String signatureString = (String) licenseData.remove(SIGNATURE_FIELD);
        LogUtils.debug("signature = " + signatureString);
        byte[] signature = Base64.decode(signatureString.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

        boolean res = false;

        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            PublicKey publicKey = loadPublicKeyFromAssets(context);
            if (publicKey == null) {
                LogUtils.error("error to load pubkey");
                return res;
            }
            sig.initVerify(publicKey);
            // The signature covers the Base64 of the JSON text, not the JSON itself, so the signer
            // must serialise the same members in the same order that JSONObject.toString produces
            // here.
            byte[] jsonData = encodeJsonBase64(licenseData);
            sig.update(jsonData);
            res = sig.verify(signature);
            LogUtils.debug("verifySignature: " + res);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            LogUtils.error("verify error: " + e);
        }

        // True only when verification succeeds; every failure path leaves false.
        return res;
    }

    private static byte[] encodeJsonBase64(JSONObject object) {
        String json = object.toString();

        // NO_WRAP keeps the Base64 free of line breaks, so the signed bytes depend only on the
        // JSON text.
        byte[] bin = Base64.encode(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        LogUtils.debug("bin = " + new String(bin, StandardCharsets.UTF_8));
        return bin;
    }

    public String loadSecretA() {
        int[] secretA = AppUtils.getResources().getIntArray(ResourceIds.Bool.ivCodes);
        int[] secretB = AppUtils.getResources().getIntArray(ResourceIds.Bool.keyCodes);

        for (int i = 0; i < secretA.length; i++) {
            secretA[i] = secretA[i] ^ (0xae);
        }
        for (int i = 0; i < secretB.length; i++) {
            secretB[i] = secretB[i] ^ (0xae);
        }

        String aesIv = decodeObfuscated(secretA, 2);
        String aesKey = decodeObfuscated(secretB, 3);

        // Throws NullPointerException rather than returning null when decryption fails.
        return decryptRawResource(aesIv, aesKey, ResourceIds.Raw.encryptedSecretA);
    }

    public String loadSecretB() {
        int[] secretA = AppUtils.getResources().getIntArray(ResourceIds.Bool.ivCodes);
        int[] secretB = AppUtils.getResources().getIntArray(ResourceIds.Bool.keyCodes);

        for (int i = 0; i < secretA.length; i++) {
            secretA[i] = secretA[i] ^ (0xae);
        }
        for (int i = 0; i < secretB.length; i++) {
            secretB[i] = secretB[i] ^ (0xae);
        }

        String aesIv = decodeObfuscated(secretA, 2);
        String aesKey = decodeObfuscated(secretB, 3);

        // Same IV and key as loadSecretA; only the raw resource decrypted differs.
        return decryptRawResource(aesIv, aesKey, ResourceIds.Raw.encryptedSecretB);
    }

    public String loadSecretC() {
        int[] secretA = AppUtils.getResources().getIntArray(ResourceIds.Bool.ivCodes);
        int[] secretB = AppUtils.getResources().getIntArray(ResourceIds.Bool.keyCodes);

        for (int i = 0; i < secretA.length; i++) {
            secretA[i] = secretA[i] ^ (0xae);
        }
        for (int i = 0; i < secretB.length; i++) {
            secretB[i] = secretB[i] ^ (0xae);
        }

        String aesIv = decodeObfuscated(secretA, 2);
        String aesKey = decodeObfuscated(secretB, 3);

        // Same IV and key as loadSecretA; only the raw resource decrypted differs.
        return decryptRawResource(aesIv, aesKey, ResourceIds.Raw.encryptedSecretC);
    }
}
