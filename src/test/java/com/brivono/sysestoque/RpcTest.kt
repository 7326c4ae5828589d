/*
 * Exercises the RPC layer at two levels. The first is RequestTask's retry and message rules,
 * driven by a callback that throws a chosen exception on each attempt. The second is RowCursor's
 * reading of a table answer, plus a hand-built request sent to the server through a BancoDados
 * session. tarefa pairs how many times execute ran with what onError finally received.
 * LicenceRefusalTest calls the application's checkLicense directly on an unregistered install.
 */
package com.brivono.sysestoque

import androidx.preference.PreferenceManager
import app.callbacks.TaskCallback
import app.estoque.remote.EstoqueService
import app.rpc.HttpVerb
import app.rpc.JsonObject
import app.rpc.JsonParseException
import app.rpc.RowCursor
import app.rpc.Token
import app.util2.RequestTask
import com.brivono.sysestoque.model.dados.BancoDados
import com.brivono.sysestoque.view.ApplicationSysEstoque
import org.apache.http.conn.HttpHostConnectException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The reader answers, the server's error answers and RequestTask's handling of what fails. */
class RpcTest : AppTest() {

    /** Runs a task whose first attempts fail with [erros], then [depois], as screens do: (attempts, outcome). */
    private fun tarefa(vararg erros: Exception, depois: () -> Unit = {}): Pair<Int, Exception?> {
        // Counts the calls to execute. Each call throws the next exception from erros, and once
        // they run out depois runs and the attempt succeeds.
        var tentativas = 0
        // Starts as a sentinel so that a task that never reports keeps a non-null value. The null
        // expected after a success can only come from onError.
        var fim: Exception? = Exception("not ended")
        RequestTask(context, object : TaskCallback {
            override fun execute() {
                // getOrNull gives null past the end of erros, so only the first erros.size
                // attempts throw.
                erros.getOrNull(tentativas++)?.let { throw it }
                depois()
            }

            override fun onError(e: Exception?) {
                fim = e
            }
        }, null, "teste").execute()
        // Drains pending work so that both values are final when returned.
        idle()
        return tentativas to fim
    }

    @Test
    fun requestTaskRetriesTimeOutsAndExpiredSessionsAndExplainsTheOtherErrors() {
        val tempo = JsonParseException("Read timed out")
        // One time-out and then success gives two attempts and no error. Three time-outs end the
        // retries at three attempts, with the time-out turned into a user message.
        assertEquals(2 to null, tarefa(tempo))
        tarefa(tempo, tempo, tempo).let {
            assertEquals(3 to "Tente novamente, a conexão com o servidor expirou!", it.first to it.second!!.message)
        }
        // An expired session is retried like a time-out. After three failures the original
        // exception is passed on unchanged.
        val expirada = JsonParseException("The specified session has expired due to inactivity or was an invalid Session ID")
        assertEquals(2 to null, tarefa(expirada))
        tarefa(expirada, expirada, expirada).let { assertEquals(3, it.first); assertSame(expirada, it.second) }
        // An access violation on the server is not retried: one attempt, and a message asking to
        // restart the server program.
        tarefa(JsonParseException("Access violation at address 0040A1B2 in module 'SysMobile.exe'. Read of address 00000000")).let {
            assertEquals(1 to "Erro, reinicie o 'SysMobile.exe' no servidor!", it.first to it.second!!.message)
        }
        // Any other exception is neither retried nor rewritten.
        val invalido = Exception("Usuário inválido!")
        tarefa(invalido).let { assertEquals(1, it.first); assertSame(invalido, it.second) }

        // a refused port, through the real service
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.key_porta), portaFechada().toString()).apply()
        // The login goes to the port from portaFechada. The refusal arrives as a connection
        // exception whose cause carries the guidance text.
        val recusa = tarefa { EstoqueService(context).login("MARIA SILVA", "1234") }
        assertEquals(1, recusa.first)
        assertEquals("Informe o endereço e a porta de conexão corretamente!", (recusa.second as HttpHostConnectException).cause!!.message)
    }

    @Test
    fun readersAreReadByColumnUntilTheirRowsEndAndErrorAnswersThrow() {
        // Each entry of table is a column name and a type code, and each row lists its values in
        // column order; null is allowed.
        val texto = """{"table":[["CODIGO",6],["NOME",26],["QUANTIDADE",7],["ATIVO",4]],"rows":[[7,"LOJA",40,true],[8,null,2.5,false]]}"""
        val leitor = RowCursor.fromJsonObject(JsonObject.parse(texto)!!)
        // next must be called before the first row can be read. It returns false once both rows
        // are read, and keeps returning false.
        assertTrue(leitor.next())
        assertEquals(6 to 7, leitor.getItem("CODIGO").valueType() to leitor.getItem("CODIGO").asInt())
        assertEquals("LOJA", leitor.getItemAt(1).asString())
        assertEquals(7 to 40.0, leitor.getItem("QUANTIDADE").valueType() to leitor.getItem("QUANTIDADE").asReal())
        assertEquals(true, leitor.getItem("ATIVO").getObject())
        // Asking for a column that is not in table throws, and the message names the column.
        assertEquals("No column PRECO", assertThrows(JsonParseException::class.java) { leitor.getItem("PRECO") }.message)
        assertTrue(leitor.next())
        assertNull(leitor.getItem("NOME").getObject())
        assertFalse(leitor.next())
        assertFalse(leitor.next())
        // A number beyond the Int range still parses as a member.
        assertTrue(JsonObject.parse("""{"n":10000000000}""")!!.hasMember("n"))
        // An answer without table holds no reader and is refused.
        assertEquals("The answer holds no reader",
            assertThrows(JsonParseException::class.java) { RowCursor.fromJsonObject(JsonObject.parse("""{"rows":[]}""")) }.message)

        // the server's error answer reaches the caller as its message
        val sessao = BancoDados.dbOpen(context)
        // A GET request to a method the server does not know. The server's error answer comes back
        // as a JsonParseException carrying the server's text.
        val pedido = sessao.createRequest().apply {
            method = HttpVerb.GET
            name = "TSMethods.naoExiste"
            setParams(arrayOf(Token("", 4, 26, "string")))
        }
        assertEquals("Método desconhecido: TSMethods.naoExiste",
            assertThrows(JsonParseException::class.java) { sessao.execute(pedido) }.message)
        sessao.close()
    }
}

/** The licence call at the client: refused (an empty key), it throws and stores nothing. */
class LicenceRefusalTest : AppTest(registered = false) {
    @Test
    fun anEmptyKeyIsRefusedAndNothingIsStored() {
        // The test context is the application object, cast to reach checkLicense.
        val app = context as ApplicationSysEstoque
        // With no key stored the check throws, and both the key and the registered flag stay
        // unset.
        assertEquals("Chave de registro inválida!", assertThrows(Exception::class.java) { app.checkLicense() }.message)
        assertEquals("", BancoDados.getChave(context))
        assertFalse(BancoDados.isRegistered(context))
    }
}
