package ai.h2o.dai.connectors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.HadoopIllegalArgumentException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAI HDFS Explorer Agent
 */
class HdfsAgent implements Agent {

  static final Logger logger = LoggerFactory.getLogger(HdfsAgent.class);

  private final CommLink commLink;
  private Configuration hdfsConf = null;

  HdfsAgent(CommLink commLink) {
    this.commLink = commLink;
  }

  @Override
  public void execute(String command, HashMap<String, String> params) throws IOException {
    String coreSiteXMLPath = params.containsKey("coreSiteXmlPath") ?
            params.get("coreSiteXmlPath") :
            "";

    String keyTabPath = params.containsKey("keyTabPath") ?
            params.get("keyTabPath") :
            "";

    String argAuthType = params.containsKey("authType") ?
            params.get("authType") :
            "";

    String user = params.containsKey("user") ?
            params.get("user") :
            "";

    String appUser = params.containsKey("appUser") ?
            params.get("appUser") :
            "";

    String src = params.containsKey("srcPath") ?
            params.get("srcPath") :
            "";

    String dst = params.containsKey("dstPath") ?
            params.get("dstPath") :
            "";

    String key = params.containsKey("key") ?
            params.get("key") :
            "";

    String tmpFolderPath  = params.containsKey("tmpFolderPath") ?
            params.get("tmpFolderPath") :
            "";

    HdfsConnector.Auth authType = HdfsConnector.Auth.getFileSystemType(argAuthType);
    Integer maxFilesListed = params.containsKey("maxFilesListed") ?
        (int) Double.parseDouble(String.valueOf(params.get("maxFilesListed"))) : 100;


    try {
      switch (command) {
        case "ls":
          logger.debug("Executing ls: src=" + src);
          ArrayList fileList = ls(src, authType, user, appUser, coreSiteXMLPath,
              keyTabPath, maxFilesListed);

          Map<String, Object> payload = new HashMap<>();
          payload.put("fileList", fileList);
          commLink.printResponse(commLink.getPayload(true, null, payload));
          break;
        case "cp":
          logger.debug(String.format("Executing cp: src=%s dst=%s", src, dst));

          new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                copyToLocal(src, dst, authType, user, appUser, coreSiteXMLPath,
                        keyTabPath, key, tmpFolderPath, maxFilesListed);
              } catch (Exception e) {
                commLink.printError(e);
              }
            }
          }).start();
          commLink.printResponse(commLink.getPayload(true, null, null));
          break;
        default:
          throw new IllegalArgumentException("Command `" + command + "` not supported!");
      }
    }catch(FileNotFoundException e){
      commLink.printError("Unable to locate file in the location, please check your URL", e);
    }catch (UnknownHostException e){
      commLink.printError("Unable to reach URL, please check your HDFS file path or connectivity", e);
    }catch (AccessControlException e){
      commLink.printError("Permission denied, You may not have access to this path", e);
    }catch (ConnectException e){
      commLink.printError("Unable to connect to HDFS, check your path", e);
    }catch (HadoopIllegalArgumentException e){
      commLink.printError("Check your path", e);
    }catch (IllegalArgumentException e){
      commLink.printError("Check your path", e);
    }catch (NoRouteToHostException e){
      commLink.printError("Invalid path, check your path or config files", e);
    }catch(IOException e){
      commLink.printError("Unable to reach path", e);
    }catch (Exception e) {
      commLink.printError(" Unable perform request, see error in logs", e);
    }
  }

  /**
   * List files for a given path
   * @param path HDFS location to be parsed
   * @param authType authentication type: NOAUTH, PRINCIPAL, KEYTAB, KEYTAB_WITH_IMPERSONATION
   * @param user User to impersonate. Relevant for method KEYTAB_WITH_IMPERSONATION only. Optional for other methods.
   * @param appUser User of DAI instance. Relevant for KEYTAB and KEYTAB_WITH_IMPERSONATION methods only. Optional for other methods.
   * @param coreSiteXMLPath location of Site XML files
   * @param keyTabPath path to keytab. Optional for PRINCIPAL auth type.
   * @param maxFilesListed max number of files retrieved by list
   * @return entries with the name, type ("d" or "f") and size of each file found
   */
  public ArrayList<Map<String, String>> ls(String path, HdfsConnector.Auth authType, String user, String appUser, String coreSiteXMLPath,
      String keyTabPath, Integer maxFilesListed) throws IOException {
    ArrayList<Map<String, String>> fileList = new ArrayList<>();
    logger.debug("Attempting to get file system");
    FileSystem fs = getFileSystem(path, authType, appUser, user, coreSiteXMLPath, keyTabPath);
    logger.debug("Attempting to query hdfs with ls");
    FileStatus[] status = fs.globStatus(new Path(path + "*"));
    logger.debug("HDFS query successful");
    Integer maxFiles = (status.length >= maxFilesListed) ? maxFilesListed : status.length;
    status = Arrays.copyOfRange(status, 0, maxFiles);
    for (FileStatus statusInstance : status) {
      Map<String, String> file = new HashMap<>();
      String fileType;
      if (statusInstance.isDirectory()) {
        fileType = "d";
        file.put("name", statusInstance.getPath().toString() + "/");
      } else {
        fileType = "f";
        file.put("name", statusInstance.getPath().toString());
      }
      file.put("type", fileType);
      file.put("size", Long.toString(statusInstance.getLen()));
      fileList.add(file);
    }
    return fileList;
  }

  public FileSystem getFileSystemWithPrincipal(Configuration conf, String path) throws IOException {
    return FileSystem.get(URI.create(path), conf);
  }

  public FileSystem getFileSystemWithKeyTab(Configuration conf, String path, String principalUser, String keyTabPath) throws IOException {
    UserGroupInformation.setConfiguration(conf);
    UserGroupInformation.loginUserFromKeytab(principalUser, keyTabPath);
    return FileSystem.get(URI.create(path), conf);
  }

  public FileSystem getFileSystemWithImpersonation(Configuration conf, String path, String appPrincipal, String runAsUser, String keyTabPath) throws IOException {
    logger.debug("hdfs conf=" + conf);
    logger.debug("hdfs conf[hadoop.security.authentication]=" + conf.get("hadoop.security.authentication"));

    UserGroupInformation.setConfiguration(conf);

    if (!isEmpty(keyTabPath) && !isEmpty(appPrincipal)) {
      logger.debug("login from keytab as user=" + appPrincipal);
      UserGroupInformation.loginUserFromKeytab(appPrincipal, keyTabPath);

      if (!isEmpty(runAsUser)) {
        logger.debug("impersonation as user=" + runAsUser);

        logger.debug("impersonation[UserGroupInformation.isSecurityEnabled()]=" + UserGroupInformation.isSecurityEnabled());
        UserGroupInformation currentEffUser = UserGroupInformation.getLoginUser();
        UserGroupInformation proxyUser = UserGroupInformation.createProxyUser(runAsUser, currentEffUser);
        UserGroupInformation.setLoginUser(proxyUser);
      }
    } else {
      if (!isEmpty(runAsUser)) {
        UserGroupInformation.setLoginUser(UserGroupInformation.createRemoteUser(runAsUser));
      }
    }
    logger.debug("creating filesystem");
    return FileSystem.get(URI.create(path), conf);
  }

  public FileSystem getFileSystemWithoutAuth(Configuration conf, String path) throws IOException {
    return FileSystem.get(URI.create(path), conf);
  }



  /**
   * Retrieves the file system handle
   * @param path HDFS location to be parsed
   * @param authType authentication type: NOAUTH, PRINCIPAL, KEYTAB, KEYTAB_WITH_IMPERSONATION
   * @param appUser User of DAI instance. Relevant for KEYTAB and KEYTAB_WITH_IMPERSONATION methods only. Optional for other methods.
   * @param user User to impersonate. Relevant for method KEYTAB_WITH_IMPERSONATION only. Optional for other methods.
   * @param coreSiteXMLPath location of Site XML files
   * @param keyTabPath path to keytab. Optional for PRINCIPAL auth type.
   * @return the file system handle
   */
  public FileSystem getFileSystem(String path, HdfsConnector.Auth authType, String appUser, String user, String coreSiteXMLPath,
      String keyTabPath) throws IOException {
    try {
      Configuration conf= getConf(coreSiteXMLPath);

      switch (authType) {
        case PRINCIPAL:
          return getFileSystemWithPrincipal(conf, path);
        case KEYTAB:
          return getFileSystemWithKeyTab(conf, path, appUser, keyTabPath);
        case KEYTAB_WITH_IMPERSONATION:
          return getFileSystemWithImpersonation(conf, path, appUser, user, keyTabPath);
        case NOAUTH:
          return getFileSystemWithoutAuth(conf, path);
      }
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
      throw e;
    }
    return null;
  }


  /**
   * Builds the hadoop configuration from a site XML file or a folder containing the site XML files,
   * caching it for later calls
   * @param configurationFolderPath path of site XML file path or path where site XML files are located
   * @return configuration used by the hadoop APIs
   */
  private Configuration getConf(String configurationFolderPath) {
    if (hdfsConf != null) return hdfsConf;

    Configuration conf;
    conf = new Configuration();

    if (configurationFolderPath.trim().equals("")) {
      return conf;
    }

    File confFile = new File(configurationFolderPath.trim());
    Path confPath = new Path(configurationFolderPath);
    if (confFile.isFile()) {
      conf.addResource(confPath);
    }

    if (confFile.isDirectory()) {
      conf.addResource(new Path(confPath, "core-site.xml"));
      conf.addResource(new Path(confPath, "hdfs-site.xml"));
    }

    hdfsConf = conf;
    return conf;
  }

  public Boolean copyToLocal(String src, String dst, HdfsConnector.Auth authType, String user, String appUser, String coreSiteXMLPath,
                        String keyTabPath, String key, String tmpFolderPath, Integer maxFilesListed) throws IOException {

    logger.debug(String.format("Getting a file system for auth type %s", authType.toString()));
    FileSystem fs = getFileSystem(src, authType, appUser, user, coreSiteXMLPath, keyTabPath);
    logger.debug("File system handle received, now querying hdfs");
    Path pathSrc = new Path(src);
    java.nio.file.Path pathDst = Paths.get(dst);

    logger.debug("Creating a progress file");
    createProgressFile(fs, src, dst, authType, user, appUser, coreSiteXMLPath, keyTabPath, key, tmpFolderPath, maxFilesListed);

    if (fs.isFile(pathSrc)) {
      if (fs.exists(pathSrc)) {
        downloadFileInStream(fs, src, pathDst, key, tmpFolderPath);
        return true;
      } else {
        throw new FileNotFoundException("Unable to locate file `" + src + "`, please check your URL!");
      }
    } else if (fs.isDirectory(pathSrc)) {
      ArrayList<Map<String, String>> fileList = ls(src.endsWith("/") ? src : src + "/", authType, user, appUser, coreSiteXMLPath,
          keyTabPath, maxFilesListed);
      for (Map<String, String> file : fileList) {
        String fileName = file.get("name");
        if (fs.exists(new Path(fileName))) {
          File fo = new File(fileName);
          java.nio.file.Path localFilePath = Paths.get(dst, fo.getName());
          downloadFileInStream(fs, fileName, localFilePath, key, tmpFolderPath);
        }
      }
      return true;
    }

    throw new FileNotFoundException("Unable to locate file `" + src + "`, please check your URL!");
  }

  /**
   * Creates the json file that stores the progress of the download
   * @param fs hadoop file system handle
   * @param src HDFS path
   * @param dst Local destination path
   * @param authType authentication type: NOAUTH, PRINCIPAL, KEYTAB, KEYTAB_WITH_IMPERSONATION
   * @param user User to impersonate. Relevant for method KEYTAB_WITH_IMPERSONATION only. Optional for other methods.
   * @param appUser User of DAI instance. Relevant for KEYTAB and KEYTAB_WITH_IMPERSONATION methods only. Optional for other methods.
   * @param coreSiteXMLPath location of Site XML files
   * @param keyTabPath path to keytab. Optional for PRINCIPAL auth type.
   * @param key key for the download, used to locate the progress file
   * @param tmpFolderPath path where the .tmp progress file is stored
   * @param maxFilesListed max number of files retrieved by list
   */
  private void createProgressFile(FileSystem fs, String src, String dst, HdfsConnector.Auth authType, String user, String appUser, String coreSiteXMLPath,
                                  String keyTabPath, String key, String tmpFolderPath, Integer maxFilesListed) throws IOException {
    String statsFilePath = Paths.get(tmpFolderPath, key, key + "_download_status.tmp").toString();
    File statsFile = new File(statsFilePath);
    Path pathSrc = new Path(src);
    Gson gson = new GsonBuilder().create();
    ArrayList listFileStatus = new ArrayList();
    Long totalFileSize = 0L;
    Map<String, Object> progressObject = new HashMap<>();

    try {
      if (!statsFile.exists()) {
        statsFile.createNewFile();
      }

      progressObject.put("src", src);
      progressObject.put("dst", dst);
      progressObject.put("authTpe", authType.toString());
      progressObject.put("user", user);
      progressObject.put("appUser", appUser);
      progressObject.put("coreSiteXMLPath", coreSiteXMLPath);
      progressObject.put("keyTabPath", keyTabPath);
      progressObject.put("key", key);
      progressObject.put("Completion", 0);

      if (fs.isFile(pathSrc)) {
        Long fileSize = fs.getFileStatus(pathSrc).getLen();
        progressObject.put("totalFileSize", fileSize);
        progressObject.put("totalCurrFileSize", 0L);
        Map<String, Object> fileStatus = new HashMap<>();
        fileStatus.put("src", src);
        fileStatus.put("fileSize", fileSize);
        fileStatus.put("curFileSize", 0L);
        listFileStatus.add(fileStatus);
        progressObject.put ("listFileStatus", listFileStatus);
      } else if (fs.isDirectory(pathSrc)) {
        ArrayList<Map<String, String>> fileList = ls(src.endsWith("/") ? src : src + "/", authType, user, appUser, coreSiteXMLPath,
                keyTabPath, maxFilesListed);
        for (Map<String, String> file : fileList) {
          Long fileSize = fs.getFileStatus(new Path(file.get("name"))).getLen();
          totalFileSize = totalFileSize + fileSize;
          Map<String, Object>  fileStatus = new HashMap<>();
          fileStatus.put("src", file.get("name"));
          fileStatus.put("fileSize", file.get("size"));
          fileStatus.put("curFileSize", 0L);
          listFileStatus.add(fileStatus);
        }

        progressObject.put("totalFileSize", totalFileSize);
        progressObject.put("totalCurrFileSize", 0L);
        progressObject.put ("listFileStatus", listFileStatus);
      }

      try (FileWriter statusFileWriter = new FileWriter(statsFile)) {
        String stringJson = gson.toJson(progressObject);
        statusFileWriter.write(stringJson);
      }
    }
    catch (Exception e) {
      try (FileWriter statusFileWriter = new FileWriter(statsFile)) {
        progressObject.put("src", src);
        progressObject.put("dst", dst);
        progressObject.put("authTpe", authType.toString());
        progressObject.put("user", user);
        progressObject.put("appUser", appUser);
        progressObject.put("coreSiteXMLPath", coreSiteXMLPath);
        progressObject.put("keyTabPath", keyTabPath);
        progressObject.put("key", key);
        progressObject.put("Completion", 0);
        progressObject.put("totalFileSize", 0);
        progressObject.put("totalCurrFileSize", -1L);
        progressObject.put("errorMessage", e.getMessage());
        String stringJson = gson.toJson(progressObject);
        statusFileWriter.write(stringJson);
      }

      throw new IOException("IO Exception when creating progress file in path: " + statsFilePath + " error: " + e.getMessage());
    }
  }

  /**
   * Updates the json file that stores the progress of the download
   * @param key key for the download, used to locate the progress file
   * @param src HDFS path
   * @param tmpFolderPath path where the .tmp progress file is stored
   * @param currFileSize number of bytes downloaded since the last update
   * @param errorMessage error message to store, empty if none
   */
  private void updateProgressFile(String key, String src, String tmpFolderPath, Long currFileSize, String errorMessage) throws IOException {
    FileWriter statusFileWriter = null;
    Gson gson = new Gson();
    String statsFilePath = Paths.get(tmpFolderPath, key, key + "_download_status.tmp").toString();
    try {
      File statsFile = new File(statsFilePath);
      byte[] encoded = java.nio.file.Files.readAllBytes(Paths.get(statsFilePath));
      String progressText = new String(encoded);
      Map<String, Object> progressObj = gson.fromJson(progressText, (new TypeToken<HashMap<String, Object>>(){}).getType());
      Long totalCurrFileSize = ((Number) progressObj.get("totalCurrFileSize")).longValue();
      ArrayList listFileStatus = (ArrayList) progressObj.get("listFileStatus");
      Iterator iFileStatus = listFileStatus.iterator();

      while(iFileStatus.hasNext()) {
        Object fileStatusObj = iFileStatus.next();
        Map<String, Object> fileStatus = (Map) fileStatusObj;
        if (fileStatus.get("src").toString().equals(src)) {
          fileStatus.put("curFileSize", (((Number) fileStatus.get("curFileSize")).longValue() + currFileSize));
          listFileStatus.set(listFileStatus.indexOf(fileStatusObj), fileStatus);
        }
      }
      Long newCurrFileSize = totalCurrFileSize + currFileSize;
      progressObj.put("totalCurrFileSize", newCurrFileSize);
      progressObj.put("listFileStatus", listFileStatus);
      progressObj.put("errorMessage", errorMessage);
      statusFileWriter = new FileWriter(statsFile);
      statusFileWriter.write(gson.toJson(progressObj));
    }catch (IOException e) {
      throw new IOException("IO Exception when creating progress file in path: " + statsFilePath);
    } finally {
      if (statusFileWriter != null) statusFileWriter.close();
    }
  }

  /**
   * Downloads a file from HDFS using streams thus allowing for progress to be monitored
   * @param fs hadoop file system handle
   * @param src HDFS path
   * @param dstPath Local path for the downloaded file
   * @param key key for the download, used to locate the progress file
   * @param tmpFolderPath path where the .tmp progress file is stored
   */
  private void downloadFileInStream(FileSystem fs, String src, java.nio.file.Path dstPath, String key, String tmpFolderPath) throws IOException {
    Path srcPath = new Path(src);
    OutputStream fso = null;
    Long bytesDownloaded = 0L;
    byte[] buf = new byte[1024];
    Long writeOutProgressTime;
    Integer len = 0;
    if (fs.isFile(srcPath)) {
      try (FSDataInputStream inputStream = fs.open(srcPath)){

          fso = new BufferedOutputStream(new FileOutputStream(dstPath.toString()));
          writeOutProgressTime = System.currentTimeMillis();
          while((len = inputStream.read(buf)) != -1){
            bytesDownloaded += len;
            fso.write(buf, 0, len);

            // write progress out at most every 500 ms
            if ((System.currentTimeMillis() - writeOutProgressTime) >= 500) {
              writeOutProgressTime = System.currentTimeMillis();
              updateProgressFile(key, src, tmpFolderPath, bytesDownloaded, "");
              bytesDownloaded = 0L;
            }
          }
          fso.flush();
        updateProgressFile(key, src, tmpFolderPath, bytesDownloaded, "");
      } catch (IOException e) {
        updateProgressFile(key, src, tmpFolderPath,-1L, e.getMessage());
        throw new IOException("Exception when downloading file: " + srcPath.toString() + " to " + dstPath.toString()
                + " : Exception Message: " +  e.getMessage(), e);
      } catch (Exception e) {
        try {
          updateProgressFile(key, src, tmpFolderPath,-1L, e.getMessage());
        } catch (IOException ex) {
          throw new IOException("Exception when updating progress file");
        }
        throw new IOException("Exception when downloading file: " + srcPath.toString() + " to " + dstPath.toString()
                + " : Exception Message: " +  e.getMessage(), e);
      } finally {
        if (fso != null ) fso.close();
      }
    }
  }

  private static boolean isEmpty(String s) {
    return (s == null) || ("".equals(s.trim()));
  }
}
