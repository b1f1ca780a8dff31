/*
 * Runs a single-node HDFS on the given localhost port, lets the current user impersonate any user,
 * optionally loads a local folder with its modes, then blocks forever.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Stand-in HDFS for runs by hand: a real single-node HDFS (Hadoop's MiniDFSCluster) on localhost.
 * Arguments: port [data folder, default target/hdfs [local folder copied into / with its modes]].
 * Runs until stopped.
 */
public class HdfsStub {

  public static void main(String[] args) throws Exception {
    Configuration conf = new Configuration();
    String user = UserGroupInformation.getCurrentUser().getShortUserName();
    conf.set("hadoop.proxyuser." + user + ".hosts", "*");
    conf.set("hadoop.proxyuser." + user + ".groups", "*");
    File target = new File(HdfsStub.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
    File dataFolder = args.length > 1 ? new File(args[1]) : new File(target, "hdfs");
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf, dataFolder)
        .nameNodePort(Integer.parseInt(args[0])).build();
    if (args.length > 2) {
      FileSystem fs = cluster.getFileSystem();
      java.nio.file.Path local = new File(args[2]).getAbsoluteFile().toPath();
      fs.copyFromLocalFile(new Path(local.toString()), new Path("/"));
      try (Stream<java.nio.file.Path> files = Files.walk(local)) {
        for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
          fs.setPermission(new Path("/" + local.getParent().relativize(file)),
              FsPermission.valueOf("-" + PosixFilePermissions.toString(Files.getPosixFilePermissions(file))));
        }
      }
    }
    System.out.println("HDFS serving at hdfs://localhost:" + cluster.getNameNodePort() + "/");
    Thread.currentThread().join();
  }
}
