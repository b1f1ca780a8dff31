/*
 * Turns each answer into a success/message/payload map and prints it as one JSON line on standard
 * output; an error is also logged with its stack trace and answered as a failure with no payload.
 */
package ai.h2o.dai.connectors;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Link to the process that started the agent: each answer is one line of JSON on standard output
 */
class CommLink {

  static final Logger logger = LoggerFactory.getLogger(CommLink.class);

  private final Gson gson = new Gson();

  Map<String, Object> getPayload(boolean success, String message, Map<String, Object> payload) {
    // A LinkedHashMap keeps the JSON keys in the order success, message, payload.
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("success", success);
    response.put("message", message);
    response.put("payload", payload);
    return response;
  }

  void printResponse(Map<String, Object> response) {
    // Gson leaves out null map entries by default, so a null message or payload gives no key at
    // all, as in {"success":true}.
    System.out.println(gson.toJson(response));
  }

  void printError(String message, Exception e) {
    logger.error(message, e);
    printResponse(getPayload(false, message + ": " + e.getMessage(), null));
  }

  void printError(Exception e) {
    printError(e.getClass().getSimpleName(), e);
  }
}
