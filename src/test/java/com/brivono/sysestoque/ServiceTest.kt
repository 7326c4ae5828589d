/*
 * Runs EstoqueService against the server the test base provides. The first test reads users,
 * lookup lists, products, stock per warehouse and grades. The second writes stock movements,
 * product edits, grades and user rights, then reads them back to check what was stored. The
 * helpers search with text, an optional group and the stock-sign flags over all warehouses. They
 * read stock as one value per warehouse, in listarArmazens order. The second test's checks depend
 * on its own earlier writes, so its steps must keep their order.
 */
package com.brivono.sysestoque

import app.estoque.remote.EstoqueService
import app.estoque.remote.LabelEntry
import app.model.Additive
import app.model.Medicine
import app.model.Promotion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar

/** EstoqueService against the store server: what it reads, and what its writes leave there. */
class ServiceTest : AppTest() {
    /**
     * Each is built on first use and then reused for the rest of the test.
     */
    private val servico by lazy { EstoqueService(context) }
    private val armazens by lazy { servico.listarArmazens() }

    /**
     * The two null arguments leave those search filters unset; only the text, the group and the
     * two stock-sign flags vary here.
     */
    private fun acha(pesquisa: String, grupo: LabelEntry? = null, positivo: Boolean = false, negativo: Boolean = false) =
        servico.pesquisarProdutos(pesquisa, null, grupo, null, positivo, negativo, armazens)

    /**
     * single throws unless the search finds exactly one product.
     */
    private fun produto(pesquisa: String) = acha(pesquisa).single() as Medicine
    private fun estoques(p: Medicine) = armazens.map { p.getStockIn(it) }
    /**
     * Formats a date as yyyy-MM-dd for comparison; a null date stays null.
     */
    private fun dia(d: Date?) = d?.let { SimpleDateFormat("yyyy-MM-dd").format(it) }
    /**
     * Runs f, requires it to throw, and returns the exception's message.
     */
    private fun falha(f: () -> Unit) = assertThrows(Exception::class.java) { f() }.message

    @Test
    fun readsUsersListsProductsAndGrades() {
        val maria = servico.login("MARIA SILVA", "1234")
        assertEquals(listOf(2, false, true, true, true), listOf(maria.code, maria.isSupport, maria.isManager, maria.isStockAdmin, maria.isReferenceAdmin))
        assertEquals("Usuário inválido!", falha { servico.login("MARIA SILVA", "4321") })

        assertEquals(listOf("Loja", "Deposito", "Filial Centro"), armazens.map { it.name })
        assertEquals(listOf("Fornecedor", "Distribuidora Central", "Atacado Bom Preco", "Farma Logistica"),
            servico.listarFornecedores().map { it.toString() })
        // The group codes run from 0 to 5.
        assertEquals(listOf(0, 1, 2, 3, 4, 5), servico.listarGrupos().map { it.code })
        assertEquals(listOf("Marca", "Boa Mesa"), servico.listarMarcas().take(2).map { it.toString() })

        // text with a group and the stock-sign filters; a code; an EAN; nothing found
        assertEquals(listOf("AZITROMICINA 500MG 3 COMP", "CLONAZEPAM 2MG 30 COMP", "DIPIRONA 500MG 10 COMP", "PARACETAMOL 750MG 20 COMP"),
            acha("comp", LabelEntry(4, "Medicamentos"), positivo = true).map { it.name })
        // "lata" with negative stock finds one product. With positive stock it finds none, which
        // the service reports by throwing.
        assertEquals(listOf("CERVEJA LATA 350ML"), acha("lata", negativo = true).map { it.name })
        assertEquals("Nenhum produto encontrado", falha { acha("lata", positivo = true) })
        val feijao = produto("2")
        assertEquals(listOf("FEIJAO CARIOCA 1KG", "7891000000748", "FJ-100", "2026-03-15"),
            listOf(feijao.name, feijao.ean, feijao.reference, dia(feijao.expiryDate)))
        // Stock in each warehouse in listarArmazens order: Loja, Deposito, Filial Centro.
        assertEquals(listOf(35.0, 80.0, 10.0), estoques(feijao))
        val amoxicilina = produto("7891000006290")
        assertEquals(Medicine.MedicineType.ANTIBIOTICO to 29.9, amoxicilina.type to amoxicilina.price1)
        assertEquals(listOf(8.0, 12.0, 0.0), estoques(amoxicilina))
        assertEquals("Nenhum produto encontrado", falha { acha("999") })

        val grades = servico.listarGrades(amoxicilina, armazens)
        assertEquals(listOf("LOTE A2311", "LOTE A2402"), grades.map { it.name })
        // Each grade names its warehouse, and the two amoxicilina grades hold the same 8 and 12 as
        // its Loja and Deposito stock.
        assertEquals(listOf(8.0 to "Loja", 12.0 to "Deposito"), grades.map { it.quantity to it.warehouse.name })
        assertEquals("2023-11-10" to "2025-12-31", dia(grades[0].manufactureDate) to dia(grades[0].expiryDate))

        // the support account is hidden, or shown by that name to itself
        assertEquals(listOf("MARIA SILVA", "JOAO SOUZA", "ANA COSTA"), servico.listarUsuarios(maria).map { it.name })
        assertEquals("Suporte técnico", servico.listarUsuarios(servico.login("SUPORTE", "suporte"))[0].name)
    }

    @Test
    fun writesReachTheServer() {
        val maria = servico.login("MARIA SILVA", "1234")
        val arroz = produto("1")
        // Three movement kinds go to three warehouses. The stock reads back as 45, 100 and 7, both
        // from the same object and from a new search.
        servico.movimentarEstoque(maria, arroz, armazens[0], 5.0, "Entrada")
        servico.movimentarEstoque(maria, arroz, armazens[1], 20.0, "Saída")
        servico.movimentarEstoque(maria, arroz, armazens[2], 7.0, "Acerto")
        assertEquals(listOf(45.0, 100.0, 7.0), estoques(arroz))
        // A fresh search shows that the server stored the new stock, not only the local object.
        assertEquals(listOf(45.0, 100.0, 7.0), estoques(produto("1")))

        arroz.price1 = 25.5
        arroz.price2 = 24.0
        arroz.ean = "7890000000017"
        arroz.reference = "AR-502"
        // GregorianCalendar counts months from 0, so month 0 here reads back as 01.
        arroz.expiryDate = GregorianCalendar(2027, 0, 15).time
        arroz.type = Medicine.MedicineType.PSICOTROPICO
        servico.editarProduto(maria, arroz)
        // The product is found again by its new EAN, which shows that the EAN edit was saved.
        val salvo = produto("7890000000017")
        assertEquals(listOf(25.5, 24.0, "AR-502", "2027-01-15", Medicine.MedicineType.PSICOTROPICO),
            listOf(salvo.price1, salvo.price2, salvo.reference, dia(salvo.expiryDate), salvo.type))

        val dipirona = produto("15")
        // The grade is built with id 0, and after adicionarGrade the object holds 7 as its id.
        val lote = Promotion(0, "LOTE D2412", 6.0, GregorianCalendar(2024, 11, 1).time, GregorianCalendar(2027, 5, 30).time,
            Additive(2, "Deposito"))
        servico.adicionarGrade(maria, lote, dipirona)
        assertEquals(7, lote.id)
        // Adding the same grade again is refused.
        assertEquals("Já existe essa grade no servidor!", falha { servico.adicionarGrade(maria, lote, dipirona) })
        servico.alterarGrade(maria, lote, 9.0, dipirona)
        // Deletes the first listed grade. The new grade's quantity of 9 comes from alterarGrade.
        servico.deletarGrade(maria, servico.listarGrades(dipirona, armazens)[0], dipirona)
        assertEquals(listOf("LOTE D2403" to 50.0, "LOTE D2405" to 8.0, "LOTE D2412" to 9.0),
            servico.listarGrades(dipirona, armazens).map { it.name to it.quantity })
        assertEquals("Essa grade não existe no servidor!", falha { servico.alterarGrade(maria, Promotion(99, "X", 1.0, null, null, armazens[0]), 2.0, dipirona) })
        // Updates the stock from the grades; a new search then reads the product's stock back.
        servico.atualizarEstoqueGrades()
        assertEquals(listOf(8.0, 59.0, 0.0), estoques(produto("15")))

        val ana = servico.listarUsuarios(maria).first { it.name == "ANA COSTA" }
        // Grants two rights and saves them. Ana's next login shows only those two set among the
        // six flags checked.
        ana.isStockAdmin = true
        ana.isExpiryAdmin = true
        servico.alterarUsuario(maria, ana)
        servico.login("ANA COSTA", "abc").run {
            assertEquals(listOf(false, true, false, false, true, false), listOf(isManager, isStockAdmin, isPriceAdmin, isEanAdmin, isExpiryAdmin, isReferenceAdmin))
        }
    }
}
