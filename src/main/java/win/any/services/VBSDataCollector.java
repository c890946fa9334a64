package win.any.services;

import any.common.CollectorException;
import any.common.Logger;
import any.common.ParseException;
import any.common.PropertiesRuntimeParser;
import any.common.ScriptRuntime;

import com.ibm.jac.CollectorV2;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import win.any.ServicesV3;

//------------------------------------------------------------------------------
public class VBSDataCollector {
//------------------------------------------------------------------------------

  private static final String[] SPECIAL_CARE = { "%system32\\svchost " };
  /**
   * Java source for two backslash characters, the escaped separator the WQL Name filter expects.
   */
  private static final String DBL_PATH_SEP = "\\\\";

  private static final String   VBS_SCRIPT = "query_wmi.vbs";

  private Vector servicesDataBean = new Vector();
  private Vector filesDataBean  = new Vector();

  private Logger log = null;

  private CollectorV2 collector = null;
  private String windowsDirectory = null;


  // ..........................

  public VBSDataCollector(CollectorV2 collector) {
    log = Logger.getInstance();
    this.collector = collector;
  }

  // ..........................

  public void runDataCollector() throws Exception {
    try {

      //------------------------------------------------
      gatherServicesData();

      //------------------------------------------------
      gatherFilesData();

    } catch(Exception e) {
        throw e;
    }
  }

  // ..........................

  private void gatherServicesData() throws Exception {
    log.info("======= START: gathering services data ===================================");

    // Reset so a repeated run does not append to earlier results.
    servicesDataBean = new Vector();
    try {
      ServicesDataBean serviceB;

      // ... Win32_Service
      String className = "Win32_Service";
      String[] getProperties = {"DisplayName", "Name", "State", "StartMode", "StartName", "PathName",
                                "Description"};

      ArrayList<String[]> w32Services = runWMIquery(className, getProperties, null /*whereClause*/);

      // ... iterate over results
      for(String[] w32Service : w32Services) {

        // ... create service bean
        serviceB = new ServicesDataBean(w32Service[0], w32Service[1]);

        log.debug("Name = " + w32Service[0]);
        log.debug("Short name = " + w32Service[1]);

        // ... apply status, startup mode, start name

        String state = "";
        if (w32Service[2] != null)
            state = w32Service[2].trim();
        serviceB.setStatus(state);
        log.debug("Status = " + w32Service[2]);

        String mode = "";
        if (w32Service[3] != null)
            mode = w32Service[3].trim();
        serviceB.setStartupMode(mode);
        log.debug("Startup mode = " + w32Service[3]);

        String startName = "";
        if (w32Service[4] != null)
            startName = w32Service[4].trim();
        serviceB.setStartName(startName);
        log.debug("Start name (logon as) = " + w32Service[4]);

        // ... PathName: parse into file path and invocation parameters
        String filePath = "";
        String invocParams = "";
        // A null result means no existing executable was found; the raw text is still kept as the
        // path, but the error flag keeps it out of the file lookup.
        String[] filePathParsed = w32Service[5] != null ? parseFilePath(w32Service[5].trim()) : null;
        if (filePathParsed != null) {
            filePath = filePathParsed[0];
            invocParams = filePathParsed[1];
        } else {
            if (w32Service[5] != null)
                filePath = w32Service[5].trim();
            serviceB.setFileError();
            log.error("Failed to retrieve the file path from the 'PathName' value.");
        }
        serviceB.setFile(filePath, invocParams);

        // ... apply description
        String description = "";
        if (w32Service[6] != null)
            description = w32Service[6].trim();
        serviceB.setDescription(description);
        log.debug("Description = " + description);

        // ... add to the beans
          log.info("%%%%%%%%%%%%%%%%%%%%");
          servicesDataBean.add(serviceB);

      } // iteration over results ends
    } catch(Exception e) {
        e.printStackTrace();
        log.error(e.getMessage());
        throw e;
    }

    log.info("======= STOP: gathering services data ====================================");
  }

  // ..........................

  private void gatherFilesData() {
    log.info("======= START: gathering files data ======================================");

    // Rebuilt from servicesDataBean, so gatherServicesData must run first.
    filesDataBean  = new Vector();
    ServicesDataBean serviceB;
    FilesDataBean file;

    boolean fileExists = false;
    String filePath;

    Enumeration e = servicesDataBean.elements();
    while( e.hasMoreElements() ) {

      // ... get services beans in turns
      serviceB = (ServicesDataBean) e.nextElement();
      // Reset per service so a flagged service, left with an empty path, skips the file lookup
      // below.
      filePath = "";
      fileExists = false;

      if(!serviceB.isFileError()) {
          filePath = serviceB.getFilePath();
          log.info("File path = " + filePath);

          // ... check if this file is already added
          Enumeration fe = filesDataBean.elements();
          while( fe.hasMoreElements() ) {
            file = (FilesDataBean) fe.nextElement();
            // Paths are compared without case; services sharing one executable end up with the
            // same file id.
            if(filePath.equalsIgnoreCase(file.getFilePath())) {
              fileExists = true;
              log.debug("This file was already added.");
              // ... update fileId
              log.debug("Updating FileId in Services ...");
              Integer fileId = file.getFileId();
              serviceB.setFileId(fileId);
              log.debug("FileId " + fileId + " set");
            }
          }
      }
      // ... add File to the collection
      if(fileExists == false && filePath.length() > 0) {
          String filePathProcessed;
          // ... update to double backslashes
          StringTokenizer st = new StringTokenizer(filePath, "\\");
          int nt = st.countTokens();
          filePathProcessed = st.nextToken();
          for(int i = 1; i < nt; i++) {
            filePathProcessed += DBL_PATH_SEP + st.nextToken();
          }

          Timestamp lastModDate;
          Long size;
          String version;

          // ... CIM_DataFile
          String className = "CIM_DataFile";
          String[] getProperties = { "LastModified", "FileSize", "Version" };
          // The unescaped path is what the bean stores, so the duplicate check above compares raw
          // paths. A quote in the path is escaped too, so it does not end the WQL string.
          String whereClause = "Name='" + filePathProcessed.replace("'", "\\'") + "'";
          try {
            ArrayList<String[]> cimDataFiles = runWMIquery(className, getProperties, whereClause);

            // ... iterate over results
            for(String[] cimDataFile: cimDataFiles) {

              // ... apply Timestamp
              lastModDate = null;
              if (cimDataFile[0] != null)
                  lastModDate = toTimestamp(cimDataFile[0].trim());
              log.debug("Last modification date = " + lastModDate);

              // ... apply size
              size = new Long("0");
              // A missing or non-numeric size is stored as 0.
              if (cimDataFile[1] != null) {
                  try {
                      size = new Long(cimDataFile[1].trim());
                  } catch (NumberFormatException ne) {
                      log.error("Failed to convert the 'FileSize' value to Long format.");
                      size = new Long("0");
                  }
              }
              log.debug("File size = " + size);

              // ... apply version
              version = null;
              if (cimDataFile[2] != null) {
                  String v = cimDataFile[2].trim();
                  // A blank version is stored as null rather than an empty string.
                  if (v.length() > ServicesV3.FILE_VERSION_COLUMN_SIZE)
                      version = v.substring(0, ServicesV3.FILE_VERSION_COLUMN_SIZE);
                  else if (v.length() == 0) {
                      version = null;
                  } else {
                      version = v;
                  }
              }
              log.debug("Version = " + version);

              // ... create file bean
              file = new FilesDataBean(filePath, lastModDate, size, version);

              // ... add to the beans vector
              filesDataBean.add(file);

              // ... link with a service
              log.debug("entry created, updateing FileId in Services ...");
              Integer fileId = file.getFileId();
              serviceB.setFileId(fileId);
              log.debug("FileId " + fileId + " set");

            } // iteration ends

          } catch(Exception e1) {
              // just skip the File, but log the exception
              log.error("WQLException: " + e1.getMessage());
          }
      }
    }

    log.info("======= STOP: gathering files data =======================================");
  }

  // ................................

  private boolean existsNormalFile(String path) {
    File f = new File(path);
    log.info("Checking existence of file '" + path + "'.");
    return (f.exists() && f.isFile());
  }

  // ................................

  private String makePathAbsolute(String path) {
    log.info("Getting absolute path of '" + path + "'");
     // Needs at least two characters; a path with no drive letter is taken as relative to the
     // Windows directory, which ends in a backslash.
     if(path.charAt(1) != ':') {
         return getWindowsDirectory() + path;
     }
     else {
         return path;
     }
  }

  // ................................

  private String applySpecialCare(String path) {
    for(int i = 0; i < SPECIAL_CARE.length; i++) {
        log.info("This '" + path + "' is a 'special care' path.");
        String s = "";
        if(SPECIAL_CARE[i].startsWith("%"))  {
            // A leading % stands for the Windows directory, so "%system32\\svchost " matches paths
            // under its system32 folder.
            s = getWindowsDirectory() + SPECIAL_CARE[i].substring(1);
        } else {
            s = SPECIAL_CARE[i];
        }
        if(path.startsWith(s)) {
            // Inserts ".exe" before the space that follows the matched prefix, so the executable
            // can be split from its arguments.
            path = s.trim() + ".exe" + path.substring(s.trim().length());
        }
    }
    return path;
  }

  // ................................

  /**
   * Checks if the executable path is optionally quoted and if it recognised as an
   * existing path returns it as the first element of the tuple. If it's not, then
   * as the first element of the tuple the longest sub-string,that can be recognised
   * as an exeqcutable file path, is returned. The second element of the returned
   * tuple is the rest of parameters. This method tests whether the found
   * executable file exists, if so returns it.
   * Returns null if no existing executable file is found.
   */
  public String[] parseFilePath(String path) {
    log.info("Parsing path '" + path + "'");
    String p = path.trim();
    // An empty or blank path throws here.
    if(p.charAt(0) == '\"') {
        p = applySpecialCare(makePathAbsolute(p.substring(1)));
        // The quote is removed before making the path absolute and then restored, so the quoted
        // parser still sees it.
        p = "\"" + p;

        return parseFilePathWithQuotes(p);
    } else {
        p = applySpecialCare(makePathAbsolute(p));
        return parseFilePathWithoutQuotes(p);
    }
  }

  // ................................

  private String[] parseFilePathWithoutQuotes(String path) {
    log.info("Parsing path '" + path + "' - with quotes");

    // ... handle path without quotes
    String fPath = "";
    String fParams = "";

    // ... find the shortest leading part of the path that is an existing executable file
    StringTokenizer st = new StringTokenizer(path, " ");
    String p = "";
    while(st.hasMoreTokens()) {

        p += " " + st.nextToken();
        p = p.trim();

        if(existsNormalFile(p)) {
            fPath = p;
            break;
        }
        else if(existsNormalFile(p + ".exe")) {
            fPath = p + ".exe";
            break;
        }
    }
    // ... returned path is the executable file path
    // ... parameters string is made of the rest of tokens
    while(st.hasMoreTokens()) {
        fParams += " " + st.nextToken();
    }
    fParams = fParams.trim();

    // Also covers the case where no prefix matched and fPath is still empty.
    if(!existsNormalFile(fPath)) return null;

    String[] ret = { fPath, fParams };
    return ret;
  }

  // ................................

  private String[] parseFilePathWithQuotes(String path) {
    log.info("Parsing path '" + path + "' - with quotes");

    // ... remove opening quotation mark
    String p = path.substring(1);

    // ... find closing quotation mark
    int n = p.indexOf('\"');

    // ... split into a File path and Invocation parameters
    String fPath = p.substring(0, n).trim();
    String fParams = p.substring(n + 1).trim();

    // ... check if it's an existing file, if not add ".exe" and check again
    if(existsNormalFile(fPath)) {
        ;
    }
    else if(existsNormalFile(fPath + ".exe")) {
        fPath = fPath + ".exe";
    }
    else {
        return null;
    }

    // ... OK - we have correct path
    // ... create and return array holding the result tuple
    String[] ret = { fPath, fParams };
    return ret;
  }

  // ..........................

  private Timestamp toTimestamp(String dateTime) {
      Timestamp timestamp = null;
      String formatedDate = null;

      try {
          // WMI datetime is yyyymmddHHMMSS.mmmmmmsUUU; characters 12 to 20 keep seconds and six
          // fraction digits, e.g. 20080115103000.123456 gives 2008-01-15 10:30:00.123456. The UTC
          // offset is dropped.
          formatedDate = dateTime.substring(0, 4) + "-" + // year
                         dateTime.substring(4, 6) + "-" + // month
                         dateTime.substring(6, 8) + " " + // day
                         dateTime.substring(8, 10) + ":" + // hour
                         dateTime.substring(10, 12) + ":" + // minute
                         dateTime.substring(12, 21); // second, microsecond and time-zone offset
          // Failures leave the result null, so the bean gets no date.
          timestamp = Timestamp.valueOf(formatedDate);
      } catch (IndexOutOfBoundsException ioobe) {
          log.error("The 'dateTime' parameter has wrong value (" + dateTime + ").");
      } catch (IllegalArgumentException iae) {
          log.error("Attempt to convert the 'formatedDate' value (" +
                  formatedDate + ") failed.");
      }

      return timestamp;
  }
  
  // ................................

  private String getWindowsDirectory() {
    // if done already return stored value
    if(windowsDirectory != null) return windowsDirectory;

    String className = "Win32_OperatingSystem";
    String[] getProperties = { "WindowsDirectory" };
    String whereClause = null;
    String dir = "";
    try {
        ArrayList<String[]> wos = runWMIquery(className, getProperties, whereClause);
        // ... iterate over results
        for(String[] wo: wos) {
          // With several rows the last one wins; with none the directory stays empty.
          dir = wo[0].trim() + "\\";
        }
        // Only cached after a successful query; a failure returns an empty string and the query is
        // tried again next time.
        windowsDirectory = dir;
    } catch(Exception e) {
        log.error("WQLException: " + e.getMessage());
    }
    return dir;
  }

  // ................................

  public Vector getServicesDataBean() {
    return servicesDataBean;
  }

  // ................................

  public Vector getFilesDataBean() {
    return filesDataBean;
  }


  /**
   * @throws CollectorException if the script fails or its output cannot be parsed
   */
  private ArrayList<String[]> runWMIquery(String className, String[] getProperties, String whereClause) throws CollectorException {

    ArrayList<String[]> result = new ArrayList();

      StringBuffer parameterSeq = new StringBuffer();

      try {

        // ... encode parameters
        for(int i = 0; i < getProperties.length; i++) {
            parameterSeq.append(getProperties[i]);
            if(i != (getProperties.length - 1)) parameterSeq.append(",");
        }

        // ... run executable file and parse results
        ScriptRuntime   scriptRuntime = new ScriptRuntime(VBS_SCRIPT, this.collector);
        // The first argument is the script host switch for Unicode output, matching the UTF-16LE
        // decoding below.
        scriptRuntime.addArgument("//U");
        scriptRuntime.addArgument(className);
        scriptRuntime.addArgument(parameterSeq.toString());
        // Properties go as one comma-separated argument; the filter is an optional fourth
        // argument.
        if(whereClause != null) scriptRuntime.addArgument(whereClause);

        PropertiesRuntimeParser propsParser = new PropertiesRuntimeParser(scriptRuntime);
        propsParser.runAndParse("UTF-16LE");
        if (propsParser.getScriptRuntime().getExitValue() != 0) {
            String errorMessage = propsParser.getErrorMessage();
            log.error("-- ScriptRuntime returned exitValue != 0 and message: "+ errorMessage);
            throw new CollectorException("HCVHC0014E",
                "The {0} executable file returned the following error message: {1}.",
                new Object[] { VBS_SCRIPT,
                               errorMessage });
        }

        // ... parse results

        PropertiesRuntimeParser.Node node;

        // The script reports the row count in a CLASS_STATISTICS node; rows are then read as nodes
        // named index:className, starting at 0.
        int count = Integer.parseInt(((PropertiesRuntimeParser.Node) propsParser.getNodesWithName("CLASS_STATISTICS").get(0)).getProperty("count"));
        log.debug("Parsed counter: " + count);

        for(int i = 0; i < count; i++) {
            node = (PropertiesRuntimeParser.Node) propsParser.getNodesWithName(i + ":" + className).get(0);
            log.debug("Node: " + node.getName());
            String[] row = new String[getProperties.length];
            for(int n = 0; n < getProperties.length; n++) {
                log.debug(" Property: " + getProperties[n]);
                // A property missing from the node is stored as returned by getProperty, which the
                // callers check for null.
                row[n] = node.getProperty(getProperties[n]);
                log.debug("    Value: " + row[n]);
            }
            result.add(row);
        }
    } catch (ParseException e) {
            throw e.getCollectorException(VBS_SCRIPT);
    }
    return result;
}

}
