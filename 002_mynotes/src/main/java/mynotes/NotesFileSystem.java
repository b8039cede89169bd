package mynotes;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * File system of notes on record stores. Store "files" holds one FileDescriptor record per
 * note, checklist and folder; each folder (the root folder is id 0) has a store "dir"+id
 * holding the Note records of the notes in it.
 */
public class NotesFileSystem {

    static final String FD_RSNAME = "files";

    /** Descriptors of all notes, checklists and folders. */
    public Vector files = new Vector();
    /** The store opened by openDirStorage or openFDStorage. */
    public RecordStore rs;

    /** Loads all descriptors into files. */
    public void init() {
        files.removeAllElements();
        try {
            openFDStorage();
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                FileDescriptor fd = new FileDescriptor();
                if (fd.fromByteArray(rs.getRecord(recordId))) {
                    fd.recordId = recordId;
                    files.addElement(fd);
                }
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        closeStorage();
    }

    public void openFDStorage() throws RecordStoreException {
        rs = RecordStore.openRecordStore(FD_RSNAME, true);
    }

    /** Opens the store of folder id, creating it when missing. */
    public void openDirStorage(int id) throws RecordStoreException {
        rs = RecordStore.openRecordStore("dir" + id, true);
    }

    public void closeStorage() {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        rs = null;
    }

    /** Adds data to the open store (recordId 0) or replaces record recordId, then closes it. */
    private int writeAndClose(int recordId, byte[] data) throws RecordStoreException {
        try {
            if (recordId == 0) {
                return rs.addRecord(data, 0, data.length);
            }
            rs.setRecord(recordId, data, 0, data.length);
            return recordId;
        } finally {
            closeStorage();
        }
    }

    private void saveDescriptor(FileDescriptor fd) throws RecordStoreException {
        openFDStorage();
        fd.recordId = writeAndClose(fd.recordId, fd.toByteArray());
    }

    public FileDescriptor getDescriptorById(int id) {
        for (int i = 0; i < files.size(); i++) {
            FileDescriptor fd = (FileDescriptor) files.elementAt(i);
            if (fd.id == id) {
                return fd;
            }
        }
        return null;
    }

    private static void insertSorted(Vector listing, FileDescriptor fd) {
        int i = listing.size();
        while (i > 0 && fd.compareTo(listing.elementAt(i - 1)) < 0) {
            i--;
        }
        listing.insertElementAt(fd, i);
    }

    /** @return the items of folder dir sorted by name. */
    private Vector children(int dir) {
        Vector listing = new Vector();
        for (int i = 0; i < files.size(); i++) {
            FileDescriptor fd = (FileDescriptor) files.elementAt(i);
            if (fd.parentDirId == dir) {
                insertSorted(listing, fd);
            }
        }
        return listing;
    }

    /**
     * @param order 0, by name, is the only order.
     * @return the items of folder dir sorted by name, below a ".." entry whose parentDirId is
     * the folder above, unless dir is the root.
     */
    public Vector getDirectoryListing(int dir, int order) {
        Vector listing = children(dir);
        if (dir != 0) {
            FileDescriptor up = new FileDescriptor();
            up.name = "..";
            up.isDirectory = true;
            up.parentDirId = getDescriptorById(dir).parentDirId;
            listing.insertElementAt(up, 0);
        }
        return listing;
    }

    private FileDescriptor newDescriptor(String name, int parent, int type) {
        FileDescriptor fd = new FileDescriptor();
        for (int i = 0; i < files.size(); i++) {
            fd.id = Math.max(fd.id, ((FileDescriptor) files.elementAt(i)).id);
        }
        fd.id++;
        fd.name = name;
        fd.parentDirId = parent;
        fd.type = type;
        fd.date = System.currentTimeMillis();
        files.addElement(fd);
        return fd;
    }

    /** @return the id of the new folder. */
    public int makeDir(String name, int parent) {
        FileDescriptor fd = newDescriptor(name, parent, FileDescriptor.T_ENCRYPTED);
        fd.isDirectory = true;
        try {
            openDirStorage(fd.id);
            closeStorage();
            saveDescriptor(fd);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        return fd.id;
    }

    /**
     * @param type 17 for a note, 273 for a checklist.
     * @return the id of the new, empty note.
     */
    public int makeNote(String name, int parent, int type) {
        FileDescriptor fd = newDescriptor(name, parent, type);
        setNote(fd.id, new Note());
        return fd.id;
    }

    public void rename(int id, String name) {
        FileDescriptor fd = getDescriptorById(id);
        fd.name = name;
        try {
            saveDescriptor(fd);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /** Deletes a note, or a folder with everything in it. */
    public void delete(int id) {
        FileDescriptor fd = getDescriptorById(id);
        try {
            if (fd.isDirectory) {
                Vector items = children(id);
                for (int i = 0; i < items.size(); i++) {
                    delete(((FileDescriptor) items.elementAt(i)).id);
                }
                RecordStore.deleteRecordStore("dir" + id);
            } else {
                openDirStorage(fd.parentDirId);
                rs.deleteRecord(fd.dirRecordId);
                closeStorage();
            }
            openFDStorage();
            rs.deleteRecord(fd.recordId);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        closeStorage();
        files.removeElement(fd);
    }

    /** @return the note of id, or null when it cannot be read. */
    public Note getNote(int id) {
        FileDescriptor fd = getDescriptorById(id);
        Note note = new Note();
        try {
            openDirStorage(fd.parentDirId);
            if (!note.fromByteArray(rs.getRecord(fd.dirRecordId))) {
                note = null;
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            note = null;
        }
        closeStorage();
        return note;
    }

    /**
     * Stores note as the text of id, adding its record when it has none yet; the record takes id
     * as its own, as import matches it.
     */
    public void setNote(int id, Note note) {
        FileDescriptor fd = getDescriptorById(id);
        note.id = id;
        byte[] data = note.toByteArray();
        fd.size = data.length;
        try {
            openDirStorage(fd.parentDirId);
            fd.dirRecordId = writeAndClose(fd.dirRecordId, data);
            saveDescriptor(fd);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves (cut) or copies item id into folder dir; a copied folder is copied with all it holds.
     * @return the id of the item in dir.
     */
    public int makeCopy(int id, int dir, boolean cut) {
        FileDescriptor fd = getDescriptorById(id);
        Note note = fd.isDirectory ? null : getNote(id);
        if (!cut) {
            if (fd.isDirectory) {
                Vector items = children(id);
                // The copy is moved into dir once filled, so a folder pasted into its own
                // subfolder is copied as it was.
                int copyId = makeDir(fd.name, -1);
                for (int i = 0; i < items.size(); i++) {
                    makeCopy(((FileDescriptor) items.elementAt(i)).id, copyId, false);
                }
                return makeCopy(copyId, dir, true);
            }
            setNote(makeNote(fd.name, dir, fd.type), note);
            return note.id;
        }
        try {
            if (note != null) {
                openDirStorage(fd.parentDirId);
                rs.deleteRecord(fd.dirRecordId);
                closeStorage();
                openDirStorage(dir);
                fd.dirRecordId = writeAndClose(0, note.toByteArray());
            }
            fd.parentDirId = dir;
            saveDescriptor(fd);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        closeStorage();
        return id;
    }

    private static boolean contains(String where, String text, boolean caseSensitive) {
        return caseSensitive ? where.indexOf(text) >= 0 : where.toLowerCase().indexOf(text.toLowerCase()) >= 0;
    }

    /** @return the notes and checklists whose name contains text. */
    public Vector getListingByName(String text, boolean caseSensitive) {
        return find(text, caseSensitive, false);
    }

    /** @return the notes and checklists whose name or text contains text. */
    public Vector getListingByContent(String text, boolean caseSensitive) {
        return find(text, caseSensitive, true);
    }

    private Vector find(String text, boolean caseSensitive, boolean byContent) {
        Vector found = new Vector();
        for (int i = 0; i < files.size(); i++) {
            FileDescriptor fd = (FileDescriptor) files.elementAt(i);
            Note note = fd.isDirectory || !byContent ? null : getNote(fd.id);
            if (!fd.isDirectory && (contains(fd.name, text, caseSensitive)
                    || note != null && contains(note.text, text, caseSensitive))) {
                insertSorted(found, fd);
            }
        }
        return found;
    }

    /** @return the bytes of all descriptors and notes. */
    public int getAllDataSize() {
        int size = 0;
        for (int i = 0; i < files.size(); i++) {
            FileDescriptor fd = (FileDescriptor) files.elementAt(i);
            size += fd.toByteArray().length + (fd.isDirectory ? 0 : fd.size);
        }
        return size;
    }

    /**
     * Rewrites the records that versions keeping them plain stored without T_ENCRYPTED into the
     * encrypted form, once: the settings mark that it ran.
     */
    public static void encodeEverythingOnce() {
        if (MyNotes.properties.getIntValue("encoded") != null) {
            return;
        }
        try {
            RecordStore fds = RecordStore.openRecordStore(FD_RSNAME, true);
            RecordEnumeration re = fds.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                FileDescriptor fd = new FileDescriptor();
                if (fd.fromByteArray(fds.getRecord(recordId)) && (fd.type & FileDescriptor.T_ENCRYPTED) != 0) {
                    continue;
                }
                // Encrypting a plain record first lets fromByteArray read it as it is
                byte[] data = fds.getRecord(recordId);
                Utils.encrypt(data);
                if (!fd.fromByteArray(data)) {
                    continue;
                }
                if (!fd.isDirectory) {
                    RecordStore dir = RecordStore.openRecordStore("dir" + fd.parentDirId, true);
                    byte[] note = dir.getRecord(fd.dirRecordId);
                    Utils.encrypt(note);
                    dir.setRecord(fd.dirRecordId, note, 0, note.length);
                    dir.closeRecordStore();
                }
                fd.type |= FileDescriptor.T_ENCRYPTED;
                data = fd.toByteArray();
                fds.setRecord(recordId, data, 0, data.length);
            }
            fds.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        MyNotes.properties.addPair("encoded", new Integer(1), Properties.T_INT);
    }
}
