/*
 * Checks an HTTP logging appender against an in-process receiver that records each request's
 * Authorization header and parsed JSON body. When `challenge` is set, the receiver demands those
 * Basic credentials. Each test first configures a Logback context through Joran with the appender
 * pointed at the receiver's port, then logs through the returned logger. It then asserts on the
 * recorded requests and on the context's status list. `startReceiver` must run before `configure`,
 * because the URI is built from the server's bound port.
 */
package de.telnelio.logging.logback

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.joran.JoranConfigurator
import ch.qos.logback.classic.spi.LoggingEvent
import ch.qos.logback.core.status.Status
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonSlurper
import org.junit.After
import org.junit.Before
import org.junit.Test

class RemoteAppenderTest {

  HttpServer server
  String challenge
  def requests = []
  LoggerContext context = new LoggerContext()

  @Before
  void startReceiver() {
    // Port 0 lets the system choose a free port, which `configure` reads back.
    server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, 0), 0)
    server.createContext('/') { exchange ->
      def auth = exchange.requestHeaders.getFirst('Authorization')
      requests << [auth: auth, body: new JsonSlurper().parse(exchange.requestBody)]
      if (challenge && auth != challenge) {
        exchange.responseHeaders.add('WWW-Authenticate', 'Basic')
      }
      // A wrong or missing header gets 401 plus a Basic challenge, and anything else gets 200. The
      // -1 sends no response body.
      exchange.sendResponseHeaders(challenge && auth != challenge ? 401 : 200, -1)
      exchange.close()
    }
    server.start()
  }

  @After
  void stopReceiver() {
    server.stop(0)
  }

  /**
   * `properties` is spliced in as raw XML inside the appender element, for example
   * '<username>ann</username>'.
   */
  def configure(String properties = '') {
    new JoranConfigurator(context: context).doConfigure(new ByteArrayInputStream("""<configuration>
      <appender name="remote" class="de.telnelio.logging.logback.RemoteAppender">
        <uri>http://localhost:${server.address.port}/</uri>$properties</appender>
      <root><appender-ref ref="remote"/></root></configuration>""".bytes))
    context.getLogger('test')
  }

  Status status(int level) {
    // Yields the first status at that level, or null, so `assert !status(...)` means none was
    // recorded.
    context.statusManager.copyOfStatusList.find { it.level == level }
  }

  @Test
  void sendsEachEventAsJsonAndStopClosesTheClient() {
    def log = configure()
    log.info('plain')
    log.warn('order {} of {}', 7, 'x')
    log.error('failed', new IllegalStateException('disk full'))

    def bodies = requests.body
    assert bodies*.message == ['plain', 'order {} of {}', 'failed']
    assert bodies*.level == ['INFO', 'WARN', 'ERROR']
    // The message stays unformatted and the arguments travel separately, so 'order {} of {}' keeps
    // its placeholders.
    assert bodies*.arguments == [[], [7, 'x'], []]
    assert bodies*.loggerName == ['test'] * 3
    assert bodies*.threadName == [Thread.currentThread().name] * 3
    assert bodies[0].cause == null && bodies[2].cause.contains('IllegalStateException: disk full')
    assert bodies.every { it.timeStamp > System.currentTimeMillis() - 60000 }

    def appender = context.getLogger('ROOT').getAppender('remote')
    context.stop()
    appender.append(new LoggingEvent())
    assert status(Status.ERROR).throwable.message.contains('shut down')
  }

  @Test
  void answersTheBasicChallengeOnlyWithAUsername() {
    challenge = 'Basic ' + 'ann:secret'.bytes.encodeBase64()
    configure('<username>ann</username><password>secret</password>').info('signed')
    // The first request carries no header, and only the retry after the 401 carries the
    // credentials.
    assert requests*.auth == [null, challenge]
    assert !status(Status.WARN)

    requests.clear()
    context.reset()
    configure().info('anonymous')
    assert requests*.auth == [null]
  }

  @Test
  void reportsFailuresAsStatusNotToTheCaller() {
    challenge = 'Basic ' + 'ann:secret'.bytes.encodeBase64()
    configure('<username>ann</username><password>wrong</password>').info('refused')
    assert status(Status.WARN).message == 'HTTP/1.1 401 Unauthorized'

    // With the receiver gone, the next send must fail with ConnectException, which is expected as
    // an ERROR status rather than thrown from `info`.
    server.stop(0)
    context.reset()
    configure().info('lost')
    def error = status(Status.ERROR)
    assert error.message == 'Appender [remote] failed to append.' && error.throwable instanceof ConnectException
  }
}
