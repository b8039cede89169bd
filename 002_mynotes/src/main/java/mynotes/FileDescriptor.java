/*
 * Describes one note, checklist or directory entry and converts it to and from the byte records
 * kept in storage. toByteArray writes the fields in a fixed order through DataOutputStream and
 * then passes the bytes to Utils.encrypt. fromByteArray calls Utils.encrypt first and reads the
 * fields back in the same order, so the two methods must always change together.
 */
package mynotes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FileDescriptor
{
  static final int T_NORMAL=0x1, T_ENCRYPTED=0x10, T_CHECKLIST=0x100;
  static final int T_BROKEN=0x1, T_DELETED=0x1;

  int id, parentDirId;
  int dirRecordId, type, size;
  long date;
  boolean isDirectory;
  String name;
  /**
   * Not part of the serialized bytes; it is set outside these conversions and carried over only by
   * copy.
   */
  int recordId;


  byte[] toByteArray()
  {
    byte data[]=null;
    try
    {
      ByteArrayOutputStream baos=new ByteArrayOutputStream();
      DataOutputStream dataOut=new DataOutputStream(baos);
      dataOut.writeInt(id);
      dataOut.writeInt(parentDirId);
      dataOut.writeInt(dirRecordId);
      dataOut.writeInt(type);
      dataOut.writeInt(size);
      dataOut.writeLong(date);
      dataOut.writeBoolean(isDirectory);
      dataOut.writeUTF(name);
      data=baos.toByteArray();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    Utils.encrypt(data);
    return data;
  }


  /**
   * Returns false instead of throwing when the bytes are short or malformed, but fields read
   * before the failure stay overwritten.
   */
  public boolean fromByteArray(byte data[])
  {
    Utils.encrypt(data);
    try
    {
      ByteArrayInputStream bais=new ByteArrayInputStream(data,0,data.length);
      DataInputStream dis=new DataInputStream(bais);
      id=dis.readInt();
      parentDirId=dis.readInt();
      dirRecordId=dis.readInt();
      type=dis.readInt();
      size=dis.readInt();
      date=dis.readLong();
      isDirectory=dis.readBoolean();
      name=dis.readUTF();
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }


  /**
   * Orders by name with String.compareTo, so raw character values decide, with uppercase before
   * lowercase; throws ClassCastException for other types.
   */
  public int compareTo(Object o)
  {
    FileDescriptor fd=(FileDescriptor)o;
    return name.compareTo(fd.name);
  }


  public FileDescriptor copy()
  {
    FileDescriptor fd=new FileDescriptor();
    
    fd.id=id;
    fd.parentDirId=parentDirId;
    fd.dirRecordId=dirRecordId;
    fd.type=type;
    fd.size=size;
    fd.date=date;
    fd.isDirectory=isDirectory;
    fd.name=name;
    fd.recordId=recordId;
    
    return fd;
  }
}
