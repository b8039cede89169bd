/*
 * Serializes a note to bytes and back: toByteArray writes the id with writeInt and the text with
 * writeUTF, then passes the bytes through Utils.encrypt. fromByteArray runs Utils.encrypt over the
 * given array in place before reading, and falls back to empty text when parsing fails.
 */
package mynotes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Note {

    public int id;
    public String text;

    public Note() {
        clear();
    }

    public void clear() {
        text = "";
    }

    /**
     * The bytes are a 4-byte id, a 2-byte length and the modified UTF-8 text, e.g. id 7 and text
     * "ab" make 8 bytes before Utils.encrypt.
     */
    byte[] toByteArray() {
        byte[] data = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream das = new DataOutputStream(baos);
            das.writeInt(id);
            das.writeUTF(text);
            data = baos.toByteArray();
        } catch (Exception ex) {
        }
        Utils.encrypt(data);
        return data;
    }

    public boolean fromByteArray(byte[] data) {
        // This changes the caller's array in place.
        Utils.encrypt(data);
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
            DataInputStream dis = new DataInputStream(bais);
            id = dis.readInt();
            text = dis.readUTF();
            return true;
        } catch (Exception e) {
            // On a read failure the text is reset to empty, id keeps whatever was read, and the
            // method returns false.
            clear();
        }
        return false;
    }
}
