/*
 * Sends each Logback event as a JSON object by HTTP POST to a configured URI. start builds one
 * shared Apache HttpClient from the timeout and optional basic credentials. append reuses that
 * client for every event, and stop closes it, so start must run before any event is appended.
 * Failures and non-200 replies are reported through Logback's status messages rather than thrown
 * to the logging caller.
 */
package de.telnelio.logging.logback

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.IThrowableProxy
import ch.qos.logback.classic.spi.ThrowableProxyUtil
import ch.qos.logback.core.UnsynchronizedAppenderBase

import groovy.json.JsonOutput

import org.apache.http.auth.AuthScope
import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.client.CredentialsProvider
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.RequestBuilder
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.BasicCredentialsProvider
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClientBuilder

class RemoteAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {

  String uri
  String username
  String password
  /**
   * Milliseconds, applied to the connection-request, connect and socket timeouts alike; the
   * default is 60000, one minute.
   */
  int timeout = 1000 * 60

  private CloseableHttpClient httpClient

  static String getCause(final IThrowableProxy throwableProxy) {
    // By Groovy truth a null proxy yields null, so the JSON "cause" field is null for events
    // without an exception.
    if (throwableProxy) {
      return ThrowableProxyUtil.asString(throwableProxy)
    }
    return null
  }

  @Override
  void start() {
    // A null or empty username disables authentication and leaves the credentials provider null.
    boolean authenticationEnabled = username?.length() > 0

    CredentialsProvider provider = null
    if (authenticationEnabled) {
      provider = new BasicCredentialsProvider()
      def credentials = new UsernamePasswordCredentials(username, password)
      provider.setCredentials(AuthScope.ANY, credentials)
    }

    def config = RequestConfig.custom().
        setConnectionRequestTimeout(timeout).
        setConnectTimeout(timeout).
        setSocketTimeout(timeout).
        setAuthenticationEnabled(authenticationEnabled).
        build()


    httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).setDefaultCredentialsProvider(provider).build()


    super.start()
  }

  @Override
  void stop() {
    super.stop()
    httpClient.close()
  }

  @Override
  protected void append(ILoggingEvent event) {
    // The sent timeStamp is when the appender ran, not the event's own timestamp.
    def now = new Date()
    CloseableHttpResponse response = null
    try {
      def data = [:]
      data.put("threadName", event.threadName)
      data.put("level", event.level?.toString())
      data.put("message", event.message)
      // A null argument array becomes an empty array, so the JSON carries [] instead of null.
      data.put("arguments", event.argumentArray ?: [].toArray())
      data.put("loggerName", event.loggerName)
      data.put("cause", getCause(event.throwableProxy))
      data.put("timeStamp", now.time)

      def entity = new StringEntity(JsonOutput.toJson(data), ContentType.APPLICATION_JSON)

      response = httpClient.execute(RequestBuilder.post().setUri(uri).setEntity(entity).build())

      // Any other status, even another 2xx such as 204, only adds a warning; the event is not
      // resent.
      if (response.statusLine.statusCode != 200) {
        addWarn(response.statusLine.toString())
      }
    } catch (final Exception e) {
      addError("Appender [${name}] failed to append.", e)
    } finally {
      // Closing in finally releases the response after any reply, including when the status check
      // or warning throws.
      response?.close()
    }
  }
}
