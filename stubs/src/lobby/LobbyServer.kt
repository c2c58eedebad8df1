// Replacement for the lobby server (an outside server): POST / with a port number registers the caller's address
// and that port under a new id and answers the join link <base>/<id>; GET /<id> answers host:port, 404 if unknown.
package lobby

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class LobbyServer(port: Int = 0) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  private val sessions = ConcurrentHashMap<String, String>()

  val url: String = "http://${server.address.hostString}:${server.address.port}"

  init {
    server.createContext("/") { exchange -> exchange.use { handle(it) } }
    server.start()
  }

  private fun handle(exchange: HttpExchange) {
    val id = exchange.requestURI.path.removePrefix("/")
    when {
      exchange.requestMethod == "POST" && id.isEmpty() -> {
        val port = exchange.requestBody.readBytes().decodeToString().trim().toIntOrNull()
          ?: return answer(exchange, 400, "A port number is expected")
        val newId = UUID.randomUUID().toString()
        sessions[newId] = "${exchange.remoteAddress.address.hostAddress}:$port"
        answer(exchange, 200, "$url/$newId")
      }
      exchange.requestMethod == "GET" -> sessions[id]?.let { answer(exchange, 200, it) } ?: answer(exchange, 404, "Unknown session")
      else -> answer(exchange, 405, "Unsupported request")
    }
  }

  private fun answer(exchange: HttpExchange, status: Int, body: String) {
    val bytes = body.toByteArray()
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
  LobbyServer(args.firstOrNull()?.toInt() ?: 0).use {
    println("Lobby server at ${it.url}; it stops when standard input ends")
    while (readLine() != null) continue
  }
}
