package ai.h2o.dai.connectors;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Starts the HDFS agent: args[0] is the command (ls or cp), args[1] a JSON object of its parameters
 */
public class HdfsConnector {

  enum Auth {
    NOAUTH, PRINCIPAL, KEYTAB, KEYTAB_WITH_IMPERSONATION;

    static Auth getFileSystemType(String authType) {
      return authType.isEmpty() ? NOAUTH : valueOf(authType.toUpperCase(Locale.ROOT));
    }
  }

  public static void main(String[] args) throws IOException {
    CommLink commLink = new CommLink();
    HashMap<String, String> params = new Gson().fromJson(args[1], new TypeToken<HashMap<String, String>>(){}.getType());
    try {
      new HdfsAgent(commLink).execute(args[0], params);
    } catch (IllegalArgumentException e) {
      commLink.printError("Check your parameters", e);
    }
  }
}
