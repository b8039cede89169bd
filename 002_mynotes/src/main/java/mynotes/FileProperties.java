/*
 * Builds a multi-line text of a descriptor's properties and shows it in a TextViewer that returns
 * to the notes browser. prepare must be called before activate. info keeps the last text built, so
 * a null descriptor leaves the previous text to be shown.
 */
package mynotes;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class FileProperties implements MyDisplayable
{
  RecordStore rs=null;
  String info="";
  
  public FileProperties() { }
  
  
  public void prepare(FileDescriptor descriptor)
  {
    if (descriptor==null) return;
    info=ResourceBundle.getString("fp-name")+": "+descriptor.name+"\n";
    String type="";
    // A directory is labelled as such regardless of its type bits; for files, only the T_CHECKLIST
    // bit chooses the label.
    if (descriptor.isDirectory) type=ResourceBundle.getString("fp-dir");
    else type=((descriptor.type&FileDescriptor.T_CHECKLIST)==0)?
                                          ResourceBundle.getString("fp-file"):ResourceBundle.getString("fp-checklist");
    info+=ResourceBundle.getString("fp-type")+": "+type+"\n";
    info+=ResourceBundle.getString("fp-crdate")+": "+Utils.dateAsString(descriptor.date)+"\n";
    if (descriptor.isDirectory)
    {
      try
      {
        // Opens the directory's own store without creating it; if the store does not exist, the
        // RecordStoreException is caught and the store statistics are simply left out.
        rs=RecordStore.openRecordStore("dir"+descriptor.id,false);
        if (rs!=null)
        {
          info+=ResourceBundle.getString("fp-size")+": "+rs.getSize()+"\n";
          info+=ResourceBundle.getString("fp-avail")+": "+rs.getSizeAvailable()+"\n";
          info+=ResourceBundle.getString("fp-numrecords")+": "+rs.getNumRecords()+"\n";
          info+=ResourceBundle.getString("fp-modifdate")+": "+Utils.dateAsString(rs.getLastModified())+"\n";
          info+=ResourceBundle.getString("fp-version")+": "+rs.getVersion()+"\n";
          rs.closeRecordStore();
        }
      }
      catch (RecordStoreException ex)
      {
        ex.printStackTrace();
      }
    }
    else
    {
      // For files, the size and record number come from the descriptor itself rather than from a
      // record store.
      info+=ResourceBundle.getString("fp-size")+": "+descriptor.size+"\n";
      info+=ResourceBundle.getString("fp-fsrecno")+": "+descriptor.dirRecordId+"\n";
    }
    info+=ResourceBundle.getString("fp-dsrecno")+": "+descriptor.recordId+"\n";
    info+=ResourceBundle.getString("fp-id")+": "+descriptor.id+"\n";
    info+=ResourceBundle.getString("fp-parent")+": "+descriptor.parentDirId;
  }
  
  
  public void activate()
  {
    TextViewer viewer=new TextViewer();
    viewer.start(ResourceBundle.getString("fp-title"),info,MyNotes.notesBrowser,null);
  }
}
