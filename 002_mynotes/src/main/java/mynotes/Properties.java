package mynotes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Settings table: named values kept together in the first record of a record store.
 */
public class Properties {

    /** Value types of addPair. */
    public static final int T_STRING = 1, T_INT = 3;

    private String rsName;
    private Hashtable table = new Hashtable();

    public Properties(String rsName) {
        this.rsName = rsName;
    }

    public void loadTable() {
        table.clear();
        try {
            RecordStore rs = RecordStore.openRecordStore(rsName, true);
            if (rs.getNumRecords() > 0) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                for (int i = dis.readInt(); i > 0; i--) {
                    String key = dis.readUTF();
                    table.put(key, dis.readByte() == T_INT ? (Object) new Integer(dis.readInt()) : dis.readUTF());
                }
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** @return the Integer stored under key, or null when it is unset. */
    public Integer getIntValue(String key) {
        Object value = table.get(key);
        return value instanceof Integer ? (Integer) value : null;
    }

    /** @return the String stored under key, or null when it is unset. */
    public String getStringValue(String key) {
        Object value = table.get(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * Stores or replaces a value and saves the table at once.
     * @param type T_INT for an Integer value, T_STRING for a String.
     */
    public void addPair(String key, Object value, int type) {
        table.put(key, type == T_INT ? value : value.toString());
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(table.size());
            for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
                String name = (String) keys.nextElement();
                Object stored = table.get(name);
                dos.writeUTF(name);
                if (stored instanceof Integer) {
                    dos.writeByte(T_INT);
                    dos.writeInt(((Integer) stored).intValue());
                } else {
                    dos.writeByte(T_STRING);
                    dos.writeUTF((String) stored);
                }
            }
            byte[] data = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(rsName, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
