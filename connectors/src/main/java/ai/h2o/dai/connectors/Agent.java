package ai.h2o.dai.connectors;

import java.io.IOException;
import java.util.HashMap;

/**
 * A command-line agent: runs one command with its parameters and answers through its CommLink
 */
interface Agent {

  void execute(String command, HashMap<String, String> params) throws IOException;
}
