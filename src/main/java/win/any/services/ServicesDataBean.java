/*
 * Holds one service's names, state, startup mode, logon name, executable path, parameters and
 * description, turning state and mode text into 0/1 flag columns. Setters fill the bean step by
 * step, and the two getters flatten it into a 17-cell row. One row carries the linked file id and
 * the other the raw file path. setFileError marks a service whose path could not be resolved.
 */
package win.any.services;

//------------------------------------------------------------------------------
public class ServicesDataBean {
//------------------------------------------------------------------------------

  private static final Short TRUE = new Short((short) 1);
  /**
   * Flags are stored as Short 1 and 0 so each row cell holds a numeric value.
   */
  private static final Short FALSE = new Short((short) 0);

  /**
   * Shared three-null array that replaces startupMode when the mode text is not recognised, making
   * all three mode columns null.
   */
  private static final Short[] NULL_TAB = {null, null, null};

  private String displayName;
  private String shortName;
  /**
   * Indexes 0 to 6 are the named states and index 7 is for any other state text.
   */
  private Short[] status = {FALSE, FALSE, FALSE, FALSE, FALSE, FALSE, FALSE, FALSE};
  /**
   * Index 0 covers Boot, System and Auto, 1 is Manual and 2 is Disabled.
   */
  private Short[] startupMode = {FALSE, FALSE, FALSE};
  private String startName;
  private Integer fileId;
  private String filePath;
  private String invocParams;
  private String description;

  /**
   * Once set it stays true, since no method clears it.
   */
  private boolean fileError = false;

  // ..........................

  public ServicesDataBean(String displayName, String shortName) {
      this.displayName = displayName;
      this.shortName = shortName;

  }

  // ..........................

  public void setStatus(String state) {
    // Unmatched text falls through to slot 7, e.g. "Unknown" sets status[7] to 1. Matching ignores
    // case, and a second call sets another flag without clearing the first. state must not be
    // null.
    int s = 7;
    if(state.equalsIgnoreCase("Stopped"))           { s = 0; }
    else
    if(state.equalsIgnoreCase("Start Pending"))     { s = 1; }
    else
    if(state.equalsIgnoreCase("Stop Pending"))      { s = 2; }
    else
    if(state.equalsIgnoreCase("Running"))           { s = 3; }
    else
    if(state.equalsIgnoreCase("Continue Pending"))  { s = 4; }
    else
    if(state.equalsIgnoreCase("Pause Pending"))     { s = 5; }
    else
    if(state.equalsIgnoreCase("Paused"))            { s = 6; }
    status[s] = TRUE;
  }

  // ..........................

  public void setStartupMode(String mode) {
    // -1 marks unrecognised text. For example, "manual" sets startupMode[1], while "" swaps in
    // NULL_TAB.
    int m = -1;
    if(mode.equalsIgnoreCase("Boot") || mode.equalsIgnoreCase("System") || mode.equalsIgnoreCase("Auto")) { m = 0; }
    else
    if(mode.equalsIgnoreCase("Manual"))             { m = 1; }
    else
    if(mode.equalsIgnoreCase("Disabled"))           { m = 2; }

    if(m >= 0) { startupMode[m] = TRUE; }
    else {
      startupMode = NULL_TAB;
    }
  }

  // ..........................

  public void setStartName(String startName) {
    this.startName = startName;
  }

  // ..........................

  public void setFile(String filePath, String invocParams) {
    this.filePath = filePath;
    this.invocParams = invocParams;
  }
  // ..........................

  public void setFileId(Integer fileId) {
    // Takes the id of the matching FilesDataBean, linking the two kinds of row.
    this.fileId = fileId;
  }

  //    ..........................

  public void setDescription(String description) {
    this.description = description;
  }

  //  ..........................

  public void setFileError() {
    this.fileError = true;
  }

  //   ..........................

  public boolean isFileError() { return this.fileError; }

  //   ..........................

  public Integer getFileId() { return fileId; }

  //   ..........................


  public String getFilePath() { return filePath; }

  //   ..........................

  public Object[] getServiceDataV3() {
    // Cells: two names, eight status flags, three mode flags, then start name, file id, parameters
    // and description, 17 in all.
    Object[] service = { displayName, shortName,
                         status[0], status[1], status[2], status[3], status[4], status[5], status[6], status[7],
                         startupMode[0], startupMode[1], startupMode[2], startName, fileId, invocParams, description };

    return service;
  }

  //   ..........................


  public Object[] getServiceData() {
    // Same layout as getServiceDataV3 except cell 15 holds the file path instead of the file id.
    Object[] service = { displayName, shortName,
                         status[0], status[1], status[2], status[3], status[4], status[5], status[6], status[7],
                         startupMode[0], startupMode[1], startupMode[2], startName, filePath, invocParams, description };



    return service;
  }





}
