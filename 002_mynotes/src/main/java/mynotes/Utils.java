package mynotes;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

/**
 * Helpers shared by the screens and the file system.
 */
public class Utils {

    /** Key of encrypt; a byte of data is XORed with the key byte at its position. */
    private static final byte[] KEY = "MyNotes".getBytes();

    /** @return the image at path in the jar, or null when it cannot be loaded. */
    public static Image getResImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static String twoDigits(int value) {
        return (value < 10 ? "0" : "") + value;
    }

    /** @return the time of day as HH:MM. */
    public static String timeAsString(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(ms));
        return twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
    }

    /** @return the date and time as DD.MM.YYYY HH:MM. */
    public static String dateAsString(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(ms));
        return twoDigits(c.get(Calendar.DAY_OF_MONTH)) + "." + twoDigits(c.get(Calendar.MONTH) + 1) + "."
                + c.get(Calendar.YEAR) + " " + timeAsString(ms);
    }

    /** Encrypts data in place; a second call decrypts it. */
    public static void encrypt(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= KEY[i % KEY.length];
        }
    }

    /** @return the MD5 hash of bytes as 32 lowercase hex digits. */
    public static String getMD5Hash(byte[] bytes) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                hex.append(Integer.toHexString((hash[i] & 0xff) | 0x100).substring(1));
            }
            return hex.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }
}
