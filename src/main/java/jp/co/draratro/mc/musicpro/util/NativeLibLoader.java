/*
 * Finds the APK that holds the arm64 library entry, decrypts that entry to a file and loads it.
 * extractNativeLib checks the base APK first, then each split APK named "split_<name>.apk" in the
 * same directory. It creates the library directory under the app data directory and passes the
 * chosen APK to decryptAndLoadLib. decryptAndLoadLib streams the entry through an AES/CBC cipher
 * into libPitch.so and calls System.load on the result. deleteExtractedLib removes that written
 * file.
 */
package jp.co.draratro.mc.musicpro.util;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.draratro.mc.musicpro.BuildConfig;
import jp.co.draratro.mc.musicpro.MusicProApp;

public class NativeLibLoader {

  private static final String ABI_NAME = "arm64-v8a";
  private static final String LIB_ENTRY_PATH = "lib/arm64-v8a/libPitch.so";
  private static final String LIB_FILE_NAME = "libPitch.so";

  /**
   * Scans the zip entries in order and stops at the first matching name. The try-with-resources
   * closes both streams, and an I/O failure becomes an unchecked RuntimeException.
   */
  private static boolean containsNativeLib(String apkPath) {
    try (FileInputStream zipFile = new FileInputStream(new File(apkPath));
         ZipInputStream zipInputStream = new ZipInputStream(zipFile)) {
      LogUtils.infoWithTag("LibUtils", " checkSoFile " + apkPath);
      ZipEntry next = zipInputStream.getNextEntry();
      while (next != null) {
        if ("lib/arm64-v8a/libPitch.so".equals(next.getName())) {
          return true;
        }
        next = zipInputStream.getNextEntry();
      }
      return false;
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static void deleteExtractedLib() {
    // This is the same path that decryptAndLoadLib writes to.
    File file = new File(getLibDirectory() + "/libPitch.so");
    if (file.exists()) {
      file.delete();
    }
  }

  private static String getLibDirectory() {
    // The parent of the files directory is the app's data directory, so the result is "<data
    // dir>/lib/arm64-v8a".
    return MusicProApp.getAppContext().getFilesDir().getParentFile()
        + "/lib/arm64-v8a";
  }

  public static void extractNativeLib() {
    ApplicationInfo applicationInfo = MusicProApp.getAppContext().getApplicationInfo();
    String sourceDir = applicationInfo.sourceDir;
    String[] splitNames = applicationInfo.splitNames;
    // Splits are searched only when the base APK lacks the entry. If no split has it, sourceDir
    // stays on the base APK and decryptAndLoadLib finds no entry, so no library is loaded.
    if (!containsNativeLib(sourceDir) && splitNames != null) {
      // Keeps the trailing slash, so "dir/base.apk" gives "dir/".
      String basePath = sourceDir.substring(0, sourceDir.lastIndexOf("/") + 1);
      for (String name : splitNames) {
        String splitName = "split_" + name;
        // Example: split name "feature" becomes "split_feature.apk". A name already ending in
        // ".apk" is used as it is.
        String splitApkPath = splitName.endsWith(".apk") ? basePath + splitName : basePath + splitName + ".apk";
        LogUtils.infoWithTag("LibUtils", " apkPath:" + splitApkPath + " basePath:" + basePath + " name:" + splitName);
        if (containsNativeLib(splitApkPath)) {
          sourceDir = splitApkPath;
          break;
        }
      }
    }
    String libDirectory = getLibDirectory();
    File file = new File(libDirectory);
    if (!file.exists()) {
      // The result of mkdirs is ignored. If the directory cannot be made, creating the file fails
      // later with an IOException, which is wrapped in a RuntimeException.
      file.mkdirs();
    }
    decryptAndLoadLib(libDirectory, sourceDir);
  }

  private static void decryptAndLoadLib(String libDirectory, String apkPath) {
    try {
      File file = new File(apkPath);
      FileInputStream fileInputStream = new FileInputStream(file);
      ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
      ZipEntry nextEntry = zipInputStream.getNextEntry();
      // The packaged library is AES-encrypted; key and IV come from the same string.
      String key = CryptUtil.decodeXorInts(BuildConfig.packedTableN, String.valueOf(58));
      while (true) {
        if (nextEntry == null) {
          break;
        }
        if ("lib/arm64-v8a/libPitch.so".equals(nextEntry.getName())) {
          String libPath = libDirectory + "/libPitch.so";
          File libFile = new File(libPath);
          // An existing file is reused, and the FileOutputStream below truncates it before
          // writing.
          if (!libFile.exists()) {
            libFile.createNewFile();
          }
          // AES needs the key bytes to be 16, 24 or 32 long and the IV to be 16 long. Other
          // lengths throw InvalidKeyException or InvalidAlgorithmParameterException, which are
          // rethrown below.
          IvParameterSpec ivParameterSpec = new IvParameterSpec(key.getBytes());
          Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
          byte[] keyBytes = key.getBytes();
          // Mode 2 is Cipher.DECRYPT_MODE.
          cipher.init(2, new SecretKeySpec(keyBytes, "AES"), ivParameterSpec);
          // The zip stream is positioned at the start of this entry's data, so only this entry is
          // decrypted. The padding is stripped when the stream ends.
          CipherInputStream cipherInputStream = new CipherInputStream(zipInputStream, cipher);
          try (FileOutputStream fileOutputStream = new FileOutputStream(libFile)) {
            byte[] buffer = new byte[4096];
            while (true) {
              int read = cipherInputStream.read(buffer);
              if (read == -1) {
                break;
              } else {
                fileOutputStream.write(buffer, 0, read);
              }
            }
          }
          // Loading happens after try-with-resources has closed the output, so the file is
          // complete on disk.
          System.load(libPath);
          break;
        } else {
          nextEntry = zipInputStream.getNextEntry();
        }
      }
      zipInputStream.closeEntry();
      zipInputStream.close();
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    } catch (IOException e2) {
      throw new RuntimeException(e2);
    } catch (NoSuchPaddingException e3) {
      throw new RuntimeException(e3);
    } catch (NoSuchAlgorithmException e4) {
      throw new RuntimeException(e4);
    } catch (InvalidKeyException e5) {
      throw new RuntimeException(e5);
    } catch (InvalidAlgorithmParameterException e6) {
      throw new RuntimeException(e6);
    }
  }
}
