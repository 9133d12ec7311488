package io.imply.cloud.util;

import io.imply.cloud.exception.ValidationException;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.InputStreamResponseListener;
import org.eclipse.jetty.http.HttpMethod;

public class HttpUtil
{
  private static final Logger log = new Logger(HttpUtil.class);
  private static final int HTTP_TIMEOUT_IN_SECONDS = 15;

  public static void validateHttpPathsExist(HttpClient httpClient, Set<String> paths)
  {
    for (String fetchablePath : paths) {
      if (!(fetchablePath.toLowerCase().startsWith("http://") || fetchablePath.toLowerCase().startsWith("https://"))) {
        continue;
      }

      log.info("Testing HTTP(S) path [%s]", fetchablePath);

      Response response = null;
      try {
        InputStreamResponseListener listener = new InputStreamResponseListener();
        // HEAD fetches only the status and headers. Both the request timeout and the wait on the
        // listener are capped at 15 seconds.
        httpClient.newRequest(fetchablePath)
                  .method(HttpMethod.HEAD)
                  .timeout(HTTP_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                  .send(listener);
        response = listener.get(HTTP_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
      }
      catch (Exception e) {
        // Timeouts, connection errors and interruptions all surface as ValidationException
        // carrying the original message.
        throw new ValidationException("Unable to fetch path [%s], exception: [%s]", fetchablePath, e.getMessage());
      }
      finally {
        if (response != null) {
          // The response body is never read, so aborting releases the exchange. The status read
          // below stays available after the abort.
          response.abort(new RuntimeException());
        }
      }
      // Only a status from 200 to 299 passes. For example, 301 / 100 = 3, so it fails.
      if (response == null || (response.getStatus() / 100) != 2) {
        throw new ValidationException(
            "Unable to fetch path [%s], responseCode [%s]",
            fetchablePath,
            response == null ? "null" : response.getStatus()
        );
      }
    }
  }
}
