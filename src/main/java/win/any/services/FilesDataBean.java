/*
 * Holds one file's path, last-modified time, size and version, and assigns it a number from a
 * shared counter when built; the two getters return that data as row arrays, with or without the
 * number first.
 */
package win.any.services;

import java.sql.Timestamp;

// --------------------------------------------------------------------------------
public class FilesDataBean {
// --------------------------------------------------------------------------------


  private Integer fileId;
  private String  filePath;
  private Timestamp lastModDate;
  private Long  size;
  private String version;

//  ..........................

  protected static class IdGen {
    /**
     * Starts at 0 and is pre-incremented, so the first bean gets id 1, the next 2, and so on for
     * the life of the class.
     */
    private int id = 0;
    private static IdGen selfref = null;
    private IdGen() {}
    public static IdGen getInstance() {
      if(selfref == null) selfref = new IdGen();
      return selfref;
    }
    public Integer nextId() { return new Integer(++id); }
  }

  //  ........................

  public  FilesDataBean(String filePath, Timestamp lastModDate,
                        Long size, String version) {
    this.filePath = filePath;
    this.lastModDate = lastModDate;
    this.size = size;
    this.version = version;
    // Each constructed bean takes the next counter value, so ids follow construction order.
    this.fileId = IdGen.getInstance().nextId();
  }


  //   ..........................

  public String getFilePath() { return filePath; }

  //   ..........................

  public Integer getFileId() { return fileId; }

  //   ..........................

  public Object[] getFileDataV3() {
    // Column order is id, path, time, size, version; getFileData gives the same row without the
    // id.
    Object[] file = { fileId, filePath, lastModDate, size, version };
    return file;


  }


  //   ..........................

  public Object[] getFileData() {
    Object[] file = { filePath, lastModDate, size, version };
    return file;
  }





}
