/*
 * Reads and writes the submission log, a CSV text kept encrypted on disk (AES-GCM, a fresh IV at
 * the start of the file), supplies the user and host details of each row, and exports the log as
 * plain CSV.
 */
package almedor

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.security.SecureRandom

class LogFile {

    private static final SecretKeySpec KEY = new SecretKeySpec("almedor-log-key!".getBytes("UTF-8"), "AES")
    private static final int IV_LENGTH = 12

    static String load(String path) {
        def file = new File(path)
        if (!file.exists()) return ""
        byte[] bytes = file.bytes
        def cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, bytes, 0, IV_LENGTH))
        new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), "UTF-8")
    }

    static void save(String path, String text) {
        byte[] iv = new byte[IV_LENGTH]
        new SecureRandom().nextBytes(iv)
        def cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv))
        def file = new File(path).absoluteFile
        file.parentFile.mkdirs()
        file.withOutputStream { it.write(iv); it.write(cipher.doFinal(text.getBytes("UTF-8"))) }
    }

    static String getLoggedUsername() { System.getProperty("user.name") }

    static String getHostName() { InetAddress.localHost.hostName }

    static String getHostAddress() { InetAddress.localHost.hostAddress }

    static void fromEncryptedLogToCsvFile(String source, String target) {
        def file = new File(target).absoluteFile
        file.parentFile.mkdirs()
        file.setText(load(source), "UTF-8")
    }

}
