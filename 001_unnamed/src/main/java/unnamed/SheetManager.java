/*
 * Keeps spreadsheet data and global settings in the device's record stores and moves sheets to and
 * from a remote server over HTTP POST. Settings live in a store named "_SXCALC" as a single record
 * of tagged key/value pairs; each sheet has its own store, named after the sheet. A tagged value
 * codec (readValue/writeValue) sits under both the property set codec and the cell codec, and both
 * sit behind a header check. run, started by newInstance, loads the settings into the public
 * fields and into static formatting state on Decimal and Utils. saveSettings writes that state
 * back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Manager to manage all the sheets
 */
public class SheetManager implements Runnable {
    /**
     * Shared zero-length result that listSheetNames returns when the device reports no record
     * stores at all.
     */
    private static final String EMPTY_NAMES[] = new String[0];

    /**
     * Settings key 1; loadSettings uses 2 when the key is absent, and saveSettings stores it only
     * when it differs from 2.
     */
    public int version;

    /**
     * Settings key 2, stored as an Integer where any nonzero value means true; the default is
     * true.
     */
    public boolean autoRecalc;

    /**
     * Settings key 14, with a default of 2.
     */
    public int decimalPlaces;

    /**
     * Settings key 6; openConnection posts every remote request to this URL.
     */
    public String serverUrl;

    /**
     * Settings key 7; it is URL-encoded into the "id" field of each request, with an empty string
     * as the default.
     */
    public String userId;

    /**
     * Settings key 8; writeRequest sends it in the "pwd" field after passing its bytes through
     * Utils.toHex.
     */
    public String password;

    /**
     * Settings key 100, in milliseconds; it is the only key saveSettings always writes, so a store
     * lacking it is treated as never saved.
     */
    public long lastModified;

    public String comment;

    /**
     * Set back to -1 by saveSettings.
     */
    private int cachedRecordId = -1;

    /**
     * Private, so instances come only from newInstance or getInstance, and each of those runs run.
     */
    private SheetManager() {
    }

    /**
     * Loads the named classes up front, then reads settings, printing any failure. It is
     * synchronized, so once it holds the lock, other synchronized calls on this manager wait until
     * settings are in place.
     */
    public synchronized void run() {
        try {
            Class.forName("unnamed.Utils");
            Class.forName("unnamed.Sheet");
            Class.forName("unnamed.Cell");
            Class.forName("unnamed.Decimal");
            Class.forName("unnamed.Parser");
            // Load sheet options from local store
            loadSettings();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one value written by writeValue: an unsigned tag byte selects the type that follows.
     * An unknown tag throws IOException, which stops the whole enclosing read.
     */
    private static final Object readValue(DataInput input) throws IOException {
        final int type = input.readUnsignedByte();
        switch (type) {
            case 0:
                return input.readUTF();
            case 1:
                // Integers travel as two bytes and are read back unsigned, so only values 0 to
                // 65535 come back unchanged.
                return new Integer(input.readUnsignedShort());
            case 2:
                return new Long(input.readLong());
            case 3:
                return new Decimal(input.readLong(), input.readShort());
            case 4:
                // Any nonzero byte reads as true, and the value comes back as the shared
                // Utils.TRUE or Utils.FALSE constant.
                return input.readUnsignedByte() != 0 ? Utils.TRUE : Utils.FALSE;
            case 5:
                return new Date(input.readLong());
            default:
                throw new IOException("Unsupported data type");
        }
    }

    /**
     * Writes a one-byte type tag and then the payload, the exact inverse of readValue. A value of
     * any other class, null included, throws IOException.
     */
    private static final void writeValue(Object value, DataOutput output) throws IOException {
        if (value instanceof String) {
            output.writeByte(0);
            output.writeUTF((String) value);
        } else if (value instanceof Integer) {
            output.writeByte(1);
            output.writeShort(((Integer) value).intValue());
        } else if (value instanceof Long) {
            output.writeByte(2);
            output.writeLong(((Long) value).longValue());
        } else if (value instanceof Decimal) {
            output.writeByte(3);
            final Decimal decimal = (Decimal) value;
            output.writeLong(decimal.getMantissa());
            output.writeShort(decimal.getExponent());
        } else if (value instanceof Boolean) {
            output.writeByte(4);
            if (((Boolean) value).booleanValue()) {
                output.writeByte(1);
            } else {
                output.writeByte(0);
            }
        } else if (value instanceof Date) {
            output.writeByte(5);
            output.writeLong(((Date) value).getTime());
        } else {
            throw new IOException("Unsupported data type");
        }
    }

    /**
     * Empties the target and then reads an unsigned 16-bit count followed by that many pairs of a
     * 16-bit key and a tagged value. A duplicate key in the data keeps the last value read.
     */
    private static final void readProperties(PropertySet properties, DataInput input) throws IOException {
        properties.clear();
        final int size = input.readUnsignedShort();
        for (int i = 0; i < size; i++) {
            properties.put(input.readUnsignedShort(), readValue(input));
        }
    }

    /**
     * Writes the count first and then each key with its value, in whatever order the property set
     * enumerates its keys.
     */
    private static final void writeProperties(PropertySet properties, DataOutput output) throws IOException {
        output.writeShort(properties.size());
        final Enumeration keys = properties.keys();
        while (keys.hasMoreElements()) {
            final Integer key = (Integer) keys.nextElement();
            final Object value = properties.get(key.intValue());
            output.writeShort(key);
            writeValue(value, output);
        }
    }

    /**
     * Reads an unsigned count of option/value pairs. Only option 0 is applied, as the cell's input
     * text, and the values of other options are read and dropped so the stream stays aligned for
     * the next cell.
     */
    private static final void readCell(Cell cell, DataInput input) throws IOException {
        final int size = input.readUnsignedShort();
        for (int i = 0; i < size; i++) {
            final int option = input.readUnsignedShort();
            final Object value = readValue(input);
            if (option == 0) {
                cell.setInput((String) value, false);
            }
        }
    }

    /**
     * Always writes exactly one pair: option 0 carrying the cell's display text, or an empty
     * string when that text is null, so readCell restores it as input.
     */
    private static final void writeCell(Cell cell, DataOutput output) throws IOException {
        output.writeShort(1);
        output.writeShort(0);
        final String formula = cell.getDisplayText();
        if (formula != null) {
            writeValue(formula, output);
        } else {
            writeValue("", output);
        }
    }

    /**
     * Checks a fixed 4-byte int and 2-byte short and throws on any mismatch. When readVersion is
     * true it also reads one version byte; otherwise it returns -1 without consuming more.
     */
    private static final int readHeader(DataInput input, boolean readVersion) throws IOException {
        if (input.readInt() != 34866197) {
            throw new IOException("Unrecognized data. It might has been corrupted");
        }
        if (input.readShort() != 256) {
            throw new IOException("Unrecognized data. It might has been corrupted");
        }
        if (readVersion) {
            return input.readUnsignedByte();
        }
        return -1;
    }

    /**
     * A negative version writes no version byte, giving a 6-byte header (the settings record),
     * while version 0 gives 7 bytes (sheets). Each reader must pass the matching readVersion flag,
     * or the stream is misaligned by one byte.
     */
    private static final void writeHeader(DataOutput output, int version) throws IOException {
        output.writeInt(34866197);
        output.writeShort(256);
        if (version >= 0) {
            output.writeByte(version);
        }
    }

    /**
     * Reads settings from record 1 of "_SXCALC", creating the store if it is missing. A next
     * record ID of 1 means no record was ever added, so the set stays empty and loadSettings falls
     * back to defaults.
     */
    private void loadProperties(PropertySet properties) throws RecordStoreException, IOException {
        final RecordStore rs = RecordStore.openRecordStore("_SXCALC", true);
        try {
            if (rs.getNextRecordID() == 1) {
                // Do not have global data, load default settings
                return;
            }
            final byte[] data = rs.getRecord(1);
            final ByteArrayInputStream in = new ByteArrayInputStream(data);
            final DataInputStream input = new DataInputStream(in);
            // Settings were written with version -1, so no version byte is read here.
            readHeader(input, false);
            // Read the properties from self descript format data
            readProperties(properties, input);
        } finally {
            // Close the record store
            rs.closeRecordStore();
        }
    }


    /**
     * Serializes the properties and stores them as record 1: it adds that record when the store
     * has never held one and overwrites it otherwise, so the store keeps a single settings record.
     */
    private void saveProperties(PropertySet properties) throws RecordStoreException, IOException {
        final RecordStore rs = RecordStore.openRecordStore("_SXCALC", true);
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream output = new DataOutputStream(out);
            writeHeader(output, -1);
            writeProperties(properties, output);

            final byte[] data = out.toByteArray();
            if (rs.getNextRecordID() == 1) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            // Close the record store
            rs.closeRecordStore();
        }
    }

    /**
     * Load all global settings of sheets
     *
     * @throws RecordStoreException
     * @throws IOException
     */
    public synchronized void loadSettings() throws RecordStoreException, IOException {
        // Starts empty so that any key that is missing or unreadable takes the default in the
        // branches below.
        final PropertySet properties = new PropertySet();
        try {
            loadProperties(properties);
        } catch (Exception e) {
            // Unreadable settings give way to the defaults below, which are then saved
            e.printStackTrace();
        }
        // Each key is accepted only when its stored value has the expected class. A wrong type,
        // such as a String under key 14, silently takes the default.
        Object value = properties.get(0);
        if (value instanceof String) {
            Decimal.setCurrencySymbol((String) value);
        } else {
            Decimal.setCurrencySymbol("$");
        }
        value = properties.get(1);
        if (value instanceof Integer) {
            version = ((Integer) value).intValue();
        } else {
            version = 2;
        }
        value = properties.get(2);
        if (value instanceof Integer) {
            autoRecalc = ((Integer) value).intValue() != 0;
        } else {
            autoRecalc = true;
        }
        value = properties.get(14);
        if (value instanceof Integer) {
            decimalPlaces = ((Integer) value).intValue();
        } else {
            decimalPlaces = 2;
        }

        value = properties.get(15);
        if (value instanceof Integer) {
            // The separators are stored as Integer character codes and cast back to char; for
            // example, 44 becomes ','.
            Decimal.setDecimalSeparator((char) ((Integer) value).intValue());
        } else {
            Decimal.setDecimalSeparator('.');
        }
        value = properties.get(16);
        if (value instanceof Integer) {
            Decimal.setGroupSeparator((char) ((Integer) value).intValue());
        } else {
            // A group separator of character code 0 is the default used when key 16 is absent.
            Decimal.setGroupSeparator((char) 0);
        }

        value = properties.get(3);
        if (value instanceof Integer) {
            Utils.setDateOrder(((Integer) value).intValue());
        } else {
            Utils.setDateOrder(0);
        }
        value = properties.get(4);
        if (value instanceof Integer) {
            Utils.setClockMode(((Integer) value).intValue());
        } else {
            Utils.setClockMode(0);
        }
        value = properties.get(5);
        if (value instanceof Integer) {
            Utils.setDateSeparator((char) ((Integer) value).intValue());
        } else {
            Utils.setDateSeparator('/');
        }
        value = properties.get(6);
        if (value instanceof String) {
            serverUrl = (String) value;
        } else {
            serverUrl = "https://sync.example/sheet/";
        }
        value = properties.get(7);
        if (value instanceof String) {
            userId = (String) value;
        } else {
            userId = "";
        }
        value = properties.get(8);
        if (value instanceof String) {
            password = (String) value;
        } else {
            password = "";
        }
        value = properties.get(101);
        if (value instanceof String) {
            comment = (String) value;
        } else {
            comment = "";
        }
        value = properties.get(100);
        if (value instanceof Long) {
            lastModified = ((Long) value).longValue();
        } else {
            // A missing timestamp marks a first run or lost settings: the current time is stamped
            // and saved at once, so the next load finds key 100.
            lastModified = new Date().getTime();
            saveSettings();
        }
    }

    /**
     * Save all global settings of sheets
     *
     * @throws RecordStoreException
     * @throws IOException
     */
    public synchronized void saveSettings() throws RecordStoreException, IOException {
        // Only values that differ from the defaults used in loadSettings are stored, so a fresh
        // install produces a record holding little more than key 100.
        final PropertySet properties = new PropertySet();
        if (!"$".equals(Decimal.getCurrencySymbol())) {
            properties.put(0, Decimal.getCurrencySymbol());
        }
        if (version != 2) {
            properties.put(1, new Integer(version));
        }
        if (autoRecalc != true) {
            properties.put(2, new Integer(autoRecalc ? 1 : 0));
        }
        if (decimalPlaces != 2) {
            properties.put(14, new Integer(decimalPlaces));
        }
        if (Decimal.getDecimalSeparator() != '.') {
            // Characters are widened to their Integer code, the inverse of the cast in
            // loadSettings.
            properties.put(15, new Integer(Decimal.getDecimalSeparator()));
        }
        if (Decimal.getGroupSeparator() != 0) {
            properties.put(16, new Integer(Decimal.getGroupSeparator()));
        }
        if (Utils.getDateOrder() != 0) {
            properties.put(3, new Integer(Utils.getDateOrder()));
        }
        if (Utils.getClockMode() != 0) {
            properties.put(4, new Integer(Utils.getClockMode()));
        }
        if (Utils.getDateSeparator() != '/') {
            properties.put(5, new Integer(Utils.getDateSeparator()));
        }
        if (!"https://sync.example/sheet/".equals(serverUrl)) {
            properties.put(6, serverUrl);
        }
        if (!"".equals(userId)) {
            properties.put(7, userId);
        }
        if (!"".equals(password)) {
            properties.put(8, password);
        }
        // Always written, so loadSettings does not take its first-run branch after a save.
        properties.put(100, new Long(lastModified));
        if (!"".equals(comment)) {
            properties.put(101, comment);
        }
        cachedRecordId = -1;
        // Writes the assembled set over record 1 of "_SXCALC".
        saveProperties(properties);
    }

    /**
     * Every record store on the device except the settings store counts as a sheet, and the names
     * are sorted by Utils.insertionSort.
     */
    public synchronized String[] listSheetNames() {
        String names[] = RecordStore.listRecordStores();
        if (names == null || names.length == 0) {
            return EMPTY_NAMES;
        }
        // The array is one slot shorter when "_SXCALC" is present. For example, stores
        // {"_SXCALC","B","A"} give an array of length 2, which ends up as {"A","B"} after sorting.
        final String result[] = new String[names.length - (Utils.indexOf("_SXCALC", names) < 0 ? 0 : 1)];
        int offset = 0;
        for (int i = 0; i < names.length; i++) {
            if (!"_SXCALC".equals(names[i])) {
                result[offset++] = names[i];
            }
        }
        names = null;
        Utils.insertionSort(result, true, 0, result.length);
        return result;
    }

    /**
     * Rebuilds the full sorted list on each call, so its cost grows with the number of stores.
     */
    public synchronized boolean hasSheet(String name) {
        final String names[] = listSheetNames();
        for (int i = 0; i < names.length; i++) {
            if (Utils.objectsEqual(name, names[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null name is replaced by the first free "SheetN", counting up from 1; with Sheet1 and
     * Sheet2 already stored, this yields Sheet3. Only a Sheet object is created here; no store
     * exists until saveToStore.
     */
    public synchronized Sheet createSheet(String name) {
        if (name == null) {
            int counter = 1;
            do {
                name = "Sheet" + counter;
                counter++;
            } while (hasSheet(name));
        }
        return new Sheet(name);
    }

    public synchronized Sheet loadSheet(String name) throws RecordStoreException, IOException {
        // Opening with createIfNecessary false means a store that does not exist makes the open
        // throw, rather than yielding an empty sheet.
        final RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            final Sheet sheet = new Sheet(name);
            final int size = rs.getNumRecords();
            if (size == 0) {
                // Empty record store, return an empty sheet
                return sheet;
            }
            // Read the header of sheet
            byte data[] = new byte[1024];
            // Record 1 holds only the 7-byte header written by saveToStore, so the initial 1 KB
            // buffer is large enough for it.
            int length = rs.getRecord(1, data, 0);
            ByteArrayInputStream in = new ByteArrayInputStream(data, 0, length);
            DataInputStream input = new DataInputStream(in);
            readHeader(input, true);

            // Records 2 onward may be larger than the buffer, so it grows to the size of each
            // record before the read.
            length = rs.getRecordSize(2);
            if (length > data.length) {
                data = new byte[length];
            }
            length = rs.getRecord(2, data, 0);
            in = new ByteArrayInputStream(data, 0, length);
            input = new DataInputStream(in);

            // Read the properties of sheet
            readProperties(sheet, input);

            // Read the count of active cells
            final int cells = input.readUnsignedShort();

            // Read all the cells, moving to the next record when the current one is used up
            int recordId = 3;
            // saveToStore only flushes a record between whole cells, so a cell never spans two
            // records. When a record is used up before the last cell, the loop moves on to the
            // next record ID, continuing 3, 4 and so on.
            for (int i = 0; i < cells; i++) {
                final int cellId = input.readUnsignedShort();
                final Cell cell = new Cell(sheet, cellId);
                // Read the cell content
                readCell(cell, input);
                sheet.addCell(cell);
                // The i < cells - 1 check stops the loop from fetching a record past the last
                // cell, which would not exist.
                if (i < cells - 1 && in.available() == 0) {
                    length = rs.getRecordSize(recordId);
                    if (length > data.length) {
                        data = new byte[length];
                    }
                    length = rs.getRecord(recordId, data, 0);
                    in = new ByteArrayInputStream(data, 0, length);
                    input = new DataInputStream(in);
                    recordId++;
                }
            }
            input = null;
            in = null;
            data = null;
            return sheet;
        } finally {
            // Close the record store
            rs.closeRecordStore();
        }
    }

    /**
     * Does nothing with the sheet.
     */
    public synchronized void releaseSheet(Sheet sheet) throws RecordStoreException {
    }

    /**
     * Writes the sheet to the store named by name, or by the sheet's own name when name is null.
     * Record 1 gets the header, and the following records carry the properties, the cell count and
     * then the cells in chunks of about 512 bytes.
     */
    public synchronized void saveToStore(Sheet sheet, String name) throws RecordStoreException, IOException {
        final String storeName;
        if (name != null) {
            storeName = name;
        } else {
            storeName = sheet.getName();
        }
        RecordStore rs = RecordStore.openRecordStore(storeName, true);
        try {
            // A store that already has records is deleted and recreated, so the new records are
            // numbered from 1 again, which is the numbering loadSheet reads.
            if (rs.getNumRecords() > 0) {
                // Clear the record store and recreate it
                rs.closeRecordStore();
                rs = null;
                RecordStore.deleteRecordStore(storeName);
                rs = RecordStore.openRecordStore(storeName, true);
            }

            // Create the buffer to save records
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            DataOutputStream output = new DataOutputStream(out);
            // Save the header of sheet
            writeHeader(output, 0);
            // Record 1 holds only the header, so loadSheet can read it into its fixed 1 KB buffer.
            final byte header[] = out.toByteArray();
            rs.addRecord(header, 0, header.length);
            // Reuse the buffer
            out.reset();

            // Save the properties of sheet
            writeProperties(sheet, output);

            // Save the count of active cells
            output.writeShort(sheet.getCellCount());

            // Save all the cells
            final Enumeration enu = sheet.cells();
            while (enu.hasMoreElements()) {
                final Cell cell = (Cell) enu.nextElement();
                // Save cell index
                output.writeShort(cell.getCellIndex());
                // Save the cell content
                writeCell(cell, output);
                // The check comes after each whole cell, so a record may run somewhat past 512
                // bytes but never splits a cell.
                if (out.size() >= 512) {
                    final byte data[] = out.toByteArray();
                    rs.addRecord(data, 0, data.length);
                    out.reset();
                }
            }
            // Flushes the remaining bytes. Record 2 is always written, because the properties and
            // the cell count are always in the buffer.
            if (out.size() > 0) {
                final byte data[] = out.toByteArray();
                rs.addRecord(data, 0, data.length);
            }
            out = null;
            output = null;
            // Only after every record is written does the sheet take the store name and save state
            // 1; an exception before this point leaves both unchanged.
            sheet.setName(storeName);
            sheet.setSaveState(1);
        } finally {
            // Close the record store
            rs.closeRecordStore();
        }
    }

    /**
     * Removes the whole record store with that name; the sheet list then no longer shows it.
     */
    public synchronized void deleteSheet(String name) throws RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }

    /**
     * Opens a read-write connection to serverUrl set up as a form POST; callers must write the
     * whole body before opening the input stream.
     */
    private HttpConnection openConnection() throws IOException {
        final HttpConnection conn = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE);
        conn.setRequestMethod(HttpConnection.POST);
        conn.setRequestProperty("Cache-Control", "no-transform");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        return conn;
    }

    /**
     * Builds the form body "cmd=X&name=N&id=U&pwd=P". The name part is left out when name is null,
     * so a LIST request without a name becomes "cmd=LIST&id=...&pwd=...".
     */
    private void writeRequest(DataOutputStream output, String command, String name) throws IOException {
        output.write("cmd=".getBytes());
        output.write(command.getBytes());
        output.write('&');
        if (name != null) {
            output.write("name=".getBytes());
            output.write(Utils.urlEncode(name.getBytes()));
            output.write('&');
        }
        output.write("id=".getBytes());
        output.write(Utils.urlEncode(userId.getBytes()));
        output.write("&pwd=".getBytes());
        output.write(Utils.toHex(password.getBytes()));
    }

    /**
     * Requires HTTP 200 and then reads a 3-character decimal status from the body. Status 0 is
     * success; 101, 102 and 103 map to specific messages, and any other value throws a general
     * server error. Every failure is a RuntimeException, not an IOException.
     */
    private String readResponse(HttpConnection conn, DataInputStream input, boolean needResponse) throws IOException {
        final int code = conn.getResponseCode();
        if (code != HttpConnection.HTTP_OK) {
            throw new RuntimeException("Error occurred on server! Reponse code: " + code);
        }
        final byte data[] = new byte[3];
        input.readFully(data, 0, 3);
        int response = -1;
        try {
            response = Integer.parseInt(new String(data));
        } catch (NumberFormatException e) {
            throw new RuntimeException("Data from server's corrupted or error!");
        }
        if (response == 103) {
            throw new RuntimeException("Quota exceeded!");
        } else if (response == 102) {
            throw new RuntimeException("Wrong id or password!");
        } else if (response == 101) {
            throw new RuntimeException("System error!");
        } else if (response != 0) {
            throw new RuntimeException("Server error!");
        }
        // When a body is wanted, the rest of the stream is read in 512-byte chunks until end of
        // stream and decoded with the platform default charset.
        if (needResponse) {
            final byte buffer[] = new byte[512];
            StringBuffer text = new StringBuffer();
            int count;
            while ((count = input.read(buffer)) != -1) {
                text.append(new String(buffer, 0, count));
            }
            return text.toString();
        }
        return null;
    }

    /**
     * True only when the server lists exactly one name/date pair for the given name.
     */
    public synchronized boolean existsOnServer(String name) throws IOException {
        final Object result[] = listRemote(name);
        return result.length == 2;
    }

    // Get a list of sheet names and their dates from the server
    public synchronized Object[] listRemote(String name) throws IOException {
        // Each resource is closed in the body and then set to null, so the finally block only
        // closes what an exception left open.
        HttpConnection conn = null;
        DataInputStream input = null;
        DataOutputStream output = null;
        try {
            conn = openConnection();
            output = conn.openDataOutputStream();
            writeRequest(output, "LIST", name);
            output.close();
            output = null;

            input = conn.openDataInputStream();
            final String response = readResponse(conn, input, true);
            input.close();
            input = null;
            final Vector resultList = new Vector();
            // The reply is a comma-separated list that alternates names and dates, so the result
            // keeps the same length with each name at an even index and its Date just after it.
            Utils.split(response, resultList, ',');
            final Object result[] = new Object[resultList.size()];
            // Date parsing uses the global date order, so it is switched to order 2 for the
            // server's format and restored in finally even if parsing fails.
            final int dateOrder = Utils.getDateOrder();
            try {
                Utils.setDateOrder(2);
                for (int i = 0; i < resultList.size(); i += 2) {
                    final Date ts = new Date(0L);
                    Utils.parseDate((String) resultList.elementAt(i + 1), ts);
                    result[i] = Utils.urlDecode((String) resultList.elementAt(i));
                    result[i + 1] = ts;
                }
            } finally {
                Utils.setDateOrder(dateOrder);
            }
            return result;
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Reads, from one continuous stream, the same layout that saveToStore spreads over records: a
     * versioned header, the properties, a cell count, then each cell's index and content.
     */
    public static Sheet readWorkbook(String name, DataInput input) throws IOException {
        // Read the header of sheet
        readHeader(input, true);

        // Read the properties of sheet
        final Sheet sheet = new Sheet(name);
        readProperties(sheet, input);

        // Read all the cells
        final int size = input.readUnsignedShort();
        for (int i = 0; i < size; i++) {
            final int cellId = input.readUnsignedShort();
            final Cell cell = new Cell(sheet, cellId);
            // Read the cell content
            readCell(cell, input);
            sheet.addCell(cell);
        }
        return sheet;
    }

    /**
     * Writes the workbook layout straight to output, or, when blocksize is true, buffers it and
     * writes each block through Utils.toHex.
     */
    public static void writeWorkbook(Sheet sheet, DataOutput output, boolean blocksize) throws IOException {
        ByteArrayOutputStream out = null;
        DataOutput target;
        if (blocksize) {
            out = new ByteArrayOutputStream(512);
            target = new DataOutputStream(out);
        } else {
            target = output;
        }

        // Save the header of sheet
        writeHeader(target, 0);

        // Save the properties of sheet
        writeProperties(sheet, target);

        // Save all the cells
        target.writeShort(sheet.getCellCount());
        final Enumeration enu = sheet.cells();
        while (enu.hasMoreElements()) {
            // The check runs before each cell is added, so a block is flushed once more than 170
            // bytes (512 / 3) are buffered, and whole cells go in each block.
            if (blocksize && out.size() > 512 / 3) {
                final byte data[] = out.toByteArray();
                out.reset();
                output.write(Utils.toHex(data));
            }

            final Cell cell = (Cell) enu.nextElement();

            // Save cell index
            target.writeShort(cell.getCellIndex());

            // Save the cell content
            writeCell(cell, target);
        }

        // Writes whatever is left in the buffer after the last cell, which includes the header and
        // count when the sheet has no cells.
        if (blocksize && out.size() > 0) {
            final byte data[] = out.toByteArray();
            out.reset();
            output.write(Utils.toHex(data));
        }
    }

    /**
     * Sends LOAD and, after readResponse has consumed the 3-byte status, parses the rest of the
     * response stream as a workbook named after the requested name.
     */
    public synchronized Sheet downloadSheet(String name) throws IOException {
        HttpConnection conn = null;
        DataInputStream input = null;
        DataOutputStream output = null;

        try {
            conn = openConnection();
            output = conn.openDataOutputStream();
            writeRequest(output, "LOAD", name);
            output.close();
            output = null;

            input = conn.openDataInputStream();
            readResponse(conn, input, false);
            return readWorkbook(name, input);
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Uploads under the sheet's own name.
     */
    public synchronized void uploadSheet(Sheet sheet) throws IOException {
        uploadSheetAs(sheet, null);
    }

    /**
     * Posts the request fields, then "&data=" followed by the workbook written in block mode. The
     * sheet's local name is left unchanged even when another name is given.
     */
    public synchronized void uploadSheetAs(Sheet sheet, String name) throws IOException {
        final String storeName;
        if (name != null) {
            storeName = name;
        } else {
            storeName = sheet.getName();
        }
        HttpConnection conn = null;
        DataOutputStream output = null;
        DataInputStream input = null;
        try {
            // The modified flag is set before any network work, so it stays set even if the upload
            // fails.
            sheet.setModified(true);
            conn = openConnection();
            output = conn.openDataOutputStream();
            writeRequest(output, "SAVE", storeName);
            output.write("&data=".getBytes());

            // Write data to server
            writeWorkbook(sheet, output, true);
            // Closing the output stream ends the request body; only then is the response opened.
            output.close();
            output = null;

            input = conn.openDataInputStream();
            // Check the server's response
            readResponse(conn, input, false);
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Sends DELETE for the named sheet and succeeds only if the server answers with status 0.
     */
    public synchronized void deleteRemote(String name) throws IOException {
        HttpConnection conn = null;
        DataOutputStream output = null;
        DataInputStream input = null;
        try {
            conn = openConnection();
            output = conn.openDataOutputStream();
            writeRequest(output, "DELETE", name);
            output.close();
            output = null;
            input = conn.openDataInputStream();
            // Check the server's response
            readResponse(conn, input, false);
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * In async mode the settings are loaded on a new thread, so the instance may be returned
     * before they are ready; otherwise run finishes before this method returns.
     */
    public static SheetManager newInstance(boolean asyncMode) {
        final SheetManager manager = new SheetManager();

        if (asyncMode) {
            new Thread(manager).start();
        } else {
            manager.run();
        }
        return manager;
    }

    public static SheetManager getInstance() {
        // Builds a new manager in async mode on every call rather than returning a shared
        // instance.
        return newInstance(true);
    }
}
