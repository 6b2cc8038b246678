/*
 * Stand-in for the log server: listens on localhost at the port given first on the command line,
 * prints each JSON body and answers 200; given username:password second, it answers requests
 * without those Basic credentials with 401.
 */
import com.sun.net.httpserver.HttpServer

def expected = args.length > 1 ? 'Basic ' + args[1].bytes.encodeBase64() : null
def server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, args[0] as int), 0)
server.createContext('/') { exchange ->
  def body = exchange.requestBody.getText('UTF-8')
  if (expected && exchange.requestHeaders.getFirst('Authorization') != expected) {
    exchange.responseHeaders.add('WWW-Authenticate', 'Basic realm="logs"')
    exchange.sendResponseHeaders(401, -1)
  } else {
    println body
    exchange.sendResponseHeaders(200, -1)
  }
  exchange.close()
}
server.start()
println "Receiving on http://localhost:${args[0]}/"
