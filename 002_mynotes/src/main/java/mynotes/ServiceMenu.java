/*
 * Handles the service menu's data transfer: exporting the whole file system to a stream and
 * importing it over a Bluetooth serial-port connection. Export writes every file descriptor, then
 * the count of non-directory descriptors, then each note, with each record prefixed by its byte
 * length. Import reads the same layout in the same order. It wipes every record store first, then
 * rebuilds directory storages, note records and descriptor records before calling the file
 * system's init. btD is shared with export, which reports progress through its srvList title.
 */
package mynotes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.rms.RecordStore;

/**
 * 
 * Menu with service items. Allows to import and export everything.
 */
public class ServiceMenu implements MyDisplayable {

    public MyMenu menu;

    private static RecordStore rs;

    /**
     * writeAllDataToStream dereferences btD.srvList on every record, so this field needs a value
     * before an export starts.
     */
    BluetoothDiscoverer btD;

    public ServiceMenu() {

        menu = new MyMenu(ResourceBundle.getString("sm-title"));

        // The back command returns to the main menu, MyNotes.menu.
        menu.addBackCommand(MyNotes.menu);

    }

    @Override
    public void activate() {

        menu.activate();
    }

    /**
     * Sends everything to stream in format:
     *
     * <p>&1 integer - items number.</p>
     *
     * <p>&2 byte[](length, data) * number - items.</p>
     *
     * <p>&3 integer - number of notes (in case there are directories).</p>
     *
     * <p>&4 byte[](length, data) * number - notes.</p>
     * @param os stream for output. 
     * @return false when writing failed.
     */
    public boolean writeAllDataToStream(OutputStream os) {
        // totalBytes feeds only the progress title, which shows whole kilobytes by integer
        // division by 1000; for example, 2500 bytes shows as 2.
        final int totalBytes = MyNotes.fs.getAllDataSize();
        int bytesSent = 0;

        try {
            DataOutputStream dos = new DataOutputStream(os);

            Vector files = MyNotes.fs.files;

            dos.writeInt(files.size());
            // Each writeInt adds 4 bytes, so bytesSent tracks the exact count of bytes written to
            // the stream.
            bytesSent += 4;
            int notesCount = 0;

            for (int i = 0; i < files.size(); i++) {
                FileDescriptor fd = (FileDescriptor) files.elementAt(i);

                byte[] data = fd.toByteArray();
                dos.writeInt(data.length);
                dos.write(data, 0, data.length);
                bytesSent += 4 + data.length;
                btD.srvList.setTitle("Sent, kb: " + Integer.toString(bytesSent / 1000)
                        + " of " + Integer.toString(totalBytes / 1000));
                if (!fd.isDirectory) {
                    notesCount++;
                }
            }
            // The count comes from the first pass because a stream cannot go back to patch a
            // header. It counts non-directory descriptors.
            dos.writeInt(notesCount);
            bytesSent += 4;
            for (int i = 0; i < files.size(); i++) {
                FileDescriptor fd = (FileDescriptor) files.elementAt(i);

                if (!fd.isDirectory) {
                    Note note = MyNotes.fs.getNote(fd.id);

                    if (note != null) {
                        byte[] data = note.toByteArray();
                        dos.writeInt(data.length);
                        dos.write(data, 0, data.length);
                        bytesSent += 4 + data.length;
                        btD.srvList.setTitle("Sent, kb: " + Integer.toString(bytesSent / 1000)
                                + " of " + Integer.toString(totalBytes / 1000));

                    }
                }
            }

            // Closing the DataOutputStream also closes the stream it wraps.
            dos.close();
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // The method returns false only after an IOException; other exceptions propagate to the
        // caller.
        return false;
    }

    /**
     * Removes all data from database and recreates from export arrays.
     */
    public void import_() {
        try {
            // Offers the service the exporting phone searches for and waits for it to connect
            StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(
                    "btspp://localhost:" + BluetoothDiscoverer.MYNOTES_UUID + ";name=MyNotes");
            menu.setTitle("Waiting for connection...");
            StreamConnection connection = notifier.acceptAndOpen();
            menu.setTitle("Receiving...");
            DataInputStream dis = connection.openDataInputStream();

            // Existing data is erased only after a connection is accepted. A store that fails to
            // delete is reported and skipped, so the remaining stores are still removed.
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; i < stores.length; i++) {
                try {
                    RecordStore.deleteRecordStore(stores[i]);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            final int size = dis.readInt();

            Vector files = new Vector();
            // Sizing the vector first lets each descriptor be stored by its index in the stream.
            files.setSize(size);
            for (int i = 0; i < size; i++) {

                FileDescriptor fd = new FileDescriptor();
                int length = dis.readInt();
                byte[] data = new byte[length];
                dis.readFully(data, 0, length);
                fd.fromByteArray(data);
                files.setElementAt(fd, i);

            }
            // Each directory's storage is opened and closed once before any note records are added
            // to it.
            for (int i = 0; i < size; i++) {
                FileDescriptor fd = (FileDescriptor) files.elementAt(i);

                if (fd.isDirectory) {
                    MyNotes.fs.openDirStorage(fd.id);
                    MyNotes.fs.closeStorage();
                }
            }
            final int notesCount = dis.readInt();
            // Each note is read inside its own try block, so a failure on one note is printed and
            // the loop moves on to the next.
            for (int i = 0; i < notesCount; i++) {
                try {
                    int length = dis.readInt();
                    byte[] data = new byte[length];
                    dis.readFully(data, 0, length);
                    Note note = new Note();
                    note.fromByteArray(data);

                    // find fd

                    for (int j = 0; j < size; j++) {
                        FileDescriptor fd = (FileDescriptor) files.elementAt(j);
                        if (fd.id == note.id) {
                            MyNotes.fs.openDirStorage(fd.parentDirId);
                            // The new record id is stored back into the matching descriptor, so
                            // the descriptors written afterwards refer to the records just
                            // created. Notes without a matching descriptor are read but never
                            // stored.
                            fd.dirRecordId = MyNotes.fs.rs.addRecord(note.toByteArray(), 0, length);
                            MyNotes.fs.closeStorage();
                            break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Descriptors are written last because their dirRecordId values are only known after
            // the notes are added.
            MyNotes.fs.openFDStorage();
            for (int i = 0; i < size; i++) {
                FileDescriptor fd = (FileDescriptor) files.elementAt(i);
                byte[] data = fd.toByteArray();
                MyNotes.fs.rs.addRecord(data, 0, data.length);
            }
            MyNotes.fs.closeStorage();

            dis.close();
            connection.close();
            notifier.close();
            // init runs after the streams and connection are closed and all storages are rebuilt.
            MyNotes.fs.init();
            menu.setTitle("Completed.");
        } catch (Exception ex) {
            ex.printStackTrace();
            menu.setTitle("Import failed.");
        }
    }
}
