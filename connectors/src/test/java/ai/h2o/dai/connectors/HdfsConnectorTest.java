/*
 * Drives HdfsConnector.main inside the test JVM against an in-process MiniDFSCluster, and captures
 * the JSON answer lines by pointing System.out at a shared buffer that each test empties first.
 * The cluster holds /data/a.csv, /data/b.csv and /data.csv (12 bytes each), an empty /data/sub,
 * and a /private folder that only its owner may read. run polls the buffer because cp answers
 * again later from background work, and the cp test also polls the progress files under
 * tmpFolderPath.
 */
package ai.h2o.dai.connectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HdfsConnectorTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  static MiniDFSCluster cluster;
  static String hdfs;
  /**
   * Kept so that the real standard output can be put back after the class.
   */
  static final PrintStream stdout = System.out;
  /**
   * Holds everything the agent prints, one answer per line.
   */
  static final ByteArrayOutputStream answers = new ByteArrayOutputStream();
  static final Gson gson = new Gson();
  /**
   * 12 bytes, the size ls reports and the total that the copy progress must reach.
   */
  static final byte[] csv = "x,y\n1,2\n3,4\n".getBytes(StandardCharsets.UTF_8);

  @BeforeClass
  public static void startHdfs() throws Exception {
    // A real NameNode and DataNode in this JVM, storing under a temporary folder that the
    // ClassRule deletes after the class.
    cluster = new MiniDFSCluster.Builder(new Configuration(), tmp.newFolder("hdfs")).build();
    hdfs = "hdfs://localhost:" + cluster.getNameNodePort();
    FileSystem fs = cluster.getFileSystem();
    for (String file : new String[] {"/data/a.csv", "/data/b.csv", "/data.csv"}) {
      try (FSDataOutputStream out = fs.create(new Path(file))) {
        out.write(csv);
      }
    }
    fs.mkdirs(new Path("/data/sub"));
    // Mode 0700 keeps other users out, so listing it while impersonating alice must fail with
    // Permission denied.
    fs.mkdirs(new Path("/private"), new FsPermission((short) 0700));
    // Redirected only after setup, so nothing printed while the cluster starts ends up among the
    // answers.
    System.setOut(new PrintStream(answers, true));
  }

  @AfterClass
  public static void stopHdfs() {
    System.setOut(stdout);
    cluster.shutdown();
  }

  @Before
  public void clearAnswers() {
    // Tests that make several runs also call this between them, so each run reads only its own
    // answers.
    answers.reset();
  }

  /** Runs the agent as its parent process would and returns its answers, once there are that many */
  static List<Map<String, Object>> run(String command, String params, int expected) throws Exception {
    HdfsConnector.main(new String[] {command, params});
    // Waits at most 300 × 100 ms = 30 s for the expected number of lines; on timeout it returns
    // whatever arrived and the assertions report the gap.
    for (int i = 0; i < 300 && answers.toString().lines().count() < expected; i++) {
      Thread.sleep(100);
    }
    // Gson parses into plain maps, turning JSON numbers into Double and booleans into Boolean.
    return answers.toString().lines().map(line -> (Map<String, Object>) gson.fromJson(line, Map.class)).toList();
  }

  static List<Map<String, Object>> fileList(Map<String, Object> answer) {
    return (List<Map<String, Object>>) ((Map<String, Object>) answer.get("payload")).get("fileList");
  }

  @Test
  public void lsListsNameTypeAndSizeUpToMaxFilesListed() throws Exception {
    List<Map<String, Object>> answers = run("ls", "{\"srcPath\": \"" + hdfs + "/data/\"}", 1);
    assertEquals(1, answers.size());
    assertEquals(true, answers.get(0).get("success"));
    List<Map<String, Object>> files = fileList(answers.get(0));
    assertEquals(3, files.size());
    assertTrue(files.contains(Map.of("name", hdfs + "/data/a.csv", "type", "f", "size", "12")));
    // Folders end in a slash and report size 0; sizes come back as strings.
    assertTrue(files.contains(Map.of("name", hdfs + "/data/sub/", "type", "d", "size", "0")));

    clearAnswers();
    // main parses the parameters into a String map, so the JSON number 2 reaches the agent as "2";
    // it caps the three entries at two.
    answers = run("ls", "{\"srcPath\": \"" + hdfs + "/data/\", \"maxFilesListed\": 2}", 1);
    assertEquals(2, fileList(answers.get(0)).size());
  }

  @Test
  public void cpCopiesAFileAndADirectoryInTheBackground() throws Exception {
    File dst = tmp.newFolder("dst");
    File progressFolder = tmp.newFolder("progress");
    // Each copy's key names a subfolder of the progress folder, created here before the copy
    // starts.
    new File(progressFolder, "file").mkdir();
    new File(progressFolder, "dir").mkdir();

    String params = "{\"srcPath\": \"%s\", \"dstPath\": \"%s\", \"key\": \"%s\", \"tmpFolderPath\": \"%s\"}";
    assertEquals(true, run("cp", String.format(params, hdfs + "/data/a.csv", dst + "/one.csv", "file", progressFolder), 1)
        .get(0).get("success"));
    // The first answer is still in the buffer, so run waits for two lines and the newest one is
    // checked.
    assertEquals(true, run("cp", String.format(params, hdfs + "/data", dst, "dir", progressFolder), 2)
        .get(1).get("success"));

    for (String key : new String[] {"file", "dir"}) {
      // Progress is a JSON object in <tmpFolderPath>/<key>/<key>_download_status.tmp.
      File progressFile = new File(progressFolder, key + "/" + key + "_download_status.tmp");
      Map<String, Object> progress = Map.of();
      // Polls for up to 30 s until the copied byte count equals the total; reads of a half-written
      // file are skipped.
      for (int i = 0; i < 300 && !(progress.containsKey("totalCurrFileSize")
          && progress.get("totalCurrFileSize").equals(progress.get("totalFileSize"))); i++) {
        Thread.sleep(100);
        try {
          progress = gson.fromJson(Files.readString(progressFile.toPath()), Map.class);
        } catch (Exception e) {
          // the file is being written
        }
      }
      // One 12-byte file, or a.csv plus b.csv = 24 for the folder, since the empty sub adds
      // nothing.
      assertEquals(key.equals("file") ? 12.0 : 24.0, progress.get("totalCurrFileSize"));
      assertEquals(progress.get("totalFileSize"), progress.get("totalCurrFileSize"));
    }
    for (String file : new String[] {"one.csv", "a.csv", "b.csv"}) {
      assertArrayEquals(csv, Files.readAllBytes(new File(dst, file).toPath()));
    }
    // /data.csv shares the /data prefix but lies outside the folder, so it must not be copied.
    assertFalse(new File(dst, "data.csv").exists());
  }

  @Test
  public void errorsComeBackAsFailedAnswers() throws Exception {
    Map<String, Object> answer = run("mv", "{}", 1).get(0);
    assertEquals(false, answer.get("success"));
    assertTrue((String) answer.get("message"), ((String) answer.get("message")).contains("Command `mv` not supported!"));

    clearAnswers();
    answer = run("ls", "{\"srcPath\": \"" + hdfs + "/data/\", \"authType\": \"kerberos\"}", 1).get(0);
    assertEquals(false, answer.get("success"));
    // authType is upper-cased and looked up in the Auth enum, so an unknown name fails valueOf and
    // main answers "Check your parameters" with the exception message naming KERBEROS.
    assertTrue((String) answer.get("message"), ((String) answer.get("message")).contains("KERBEROS"));

    clearAnswers();
    // Put back in finally, so that a change of login user made by the impersonating path does not
    // carry over into other tests.
    UserGroupInformation loginUser = UserGroupInformation.getLoginUser();
    try {
      answer = run("ls", "{\"srcPath\": \"" + hdfs + "/private/\", \"authType\": \"keytab_with_impersonation\", "
          + "\"user\": \"alice\"}", 1).get(0);
    } finally {
      UserGroupInformation.setLoginUser(loginUser);
    }
    assertEquals(false, answer.get("success"));
    // The message begins with the HDFS permission error itself and names the impersonated user.
    assertTrue((String) answer.get("message"), ((String) answer.get("message")).startsWith("Permission denied"));
    assertTrue((String) answer.get("message"), ((String) answer.get("message")).contains("user=alice"));

    clearAnswers();
    String params = "{\"srcPath\": \"%s/missing.csv\", \"dstPath\": \"%s\", \"key\": \"k\", \"tmpFolderPath\": \"%s\"}";
    File progressFolder = tmp.newFolder("missing");
    new File(progressFolder, "k").mkdir();
    // A missing source is first answered with success, and the failure comes later from the
    // background work, so neither the order nor the position of the two answers is checked.
    List<Map<String, Object>> answers = run("cp", String.format(params, hdfs, progressFolder, progressFolder), 2);
    assertEquals(2, answers.size());
    assertTrue(answers.contains(Map.of("success", true)));
    assertTrue(answers.toString(), answers.stream().anyMatch(a -> a.get("success").equals(false)
        && ((String) a.get("message")).contains("Unable to locate file `" + hdfs + "/missing.csv`")));
  }
}
