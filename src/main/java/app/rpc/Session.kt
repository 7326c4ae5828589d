package app.rpc

import org.apache.http.client.HttpClient
import org.apache.http.client.methods.HttpGet
import org.apache.http.util.EntityUtils
import org.json.JSONObject
import java.io.InterruptedIOException
import java.net.URLEncoder
import java.security.KeyStore

/**
 * The connection to the store server. Each request is one HTTP call to host:port: the path is the
 * method name ("/TSMethods.getProduto") and the "args" query parameter holds the inputs (kind 1)
 * as a JSON array in descriptor order. The answer is {"result": [...]} with one value per output
 * slot in order, a reader as {"table": [[name, type], ...], "rows": [[...], ...]}, or
 * {"error": message}, which is thrown as JsonParseException. A refused connection stays the
 * client's HttpHostConnectException; a time-out becomes JsonParseException with the socket's
 * message, which ends with "timed out".
 *
 * Written in Kotlin so these exceptions pass through StoreRpcClient, whose methods declare none.
 */
class Session(private val host: String, private val port: Int, private val https: Boolean) {

    private val client: HttpClient = KeyStore.getInstance(KeyStore.getDefaultType()).let {
        it.load(null, null)
        TrustAllSslSocketFactory(it).newHttpClient(CONNECT_TIMEOUT, READ_TIMEOUT)
    }

    fun createRequest(): RpcRequest {
        return RpcRequest(this)
    }

    fun execute(request: RpcRequest) {
        val args = JsonArray()
        for (argument in request.arguments) {
            if (argument.kind == 1) args.addObject(argument.value.getObject() ?: JSONObject.NULL)
        }
        val url = (if (https) "https" else "http") + "://" + host + ":" + port + "/" + request.name +
                "?args=" + URLEncoder.encode(args.toString(), "UTF-8")
        val text: String
        val status: String
        try {
            val response = client.execute(when (request.method) { HttpVerb.GET -> HttpGet(url) })
            status = response.statusLine.toString()
            text = EntityUtils.toString(response.entity, "UTF-8")
        } catch (e: InterruptedIOException) {
            // connect and read time-outs
            throw JsonParseException(e.message)
        }
        val answer = JsonObject.parse(text) ?: throw JsonParseException(status)
        if (answer.hasMember("error")) throw JsonParseException(answer.getString("error"))
        val result = answer.getArray("result")
        var resultIndex = 0
        for (argument in request.arguments) {
            if (argument.kind == 1) continue
            val value = result.get(resultIndex++)
            argument.value.setObject(
                if (argument.type == 23) RowCursor.fromJsonObject(value as JsonObject)
                else if (value is JsonNull) null else value.toJavaObject())
        }
    }

    fun close() {
        client.connectionManager.shutdown()
    }

    companion object {
        private const val CONNECT_TIMEOUT = 10000
        private const val READ_TIMEOUT = 30000
    }
}
