/*
 * Wraps the stock-control requests the app sends to the server: users, lookup lists, products,
 * warehouse quantities and product grades. Apart from verificarAtualizacao, each public method
 * opens a handle with BancoDados.dbOpen, builds a StoreRpcClient on it, reads rows from a
 * RowCursor or a text response, and closes the handle in a finally block, so no connection
 * outlives a call. The private readers createMedicine, readUser and parseDate turn cursor values
 * into model objects, and loadArmazens attaches per-warehouse quantities to each product. The
 * armazens field is shared state: pesquisarProdutos, listarGrades and findProdutoByEan with a list
 * store the caller's warehouse list there, and loadArmazens reads it, so one of them must run
 * before any product is loaded.
 */
package app.estoque.remote

import android.content.Context
import com.brivono.sysestoque.model.dados.BancoDados
import app.model.Additive
import app.model.Medicine
import app.model.Product
import app.model.Promotion
import app.rpc.RowCursor
import app.rpc.StoreRpcClient
import app.util2.NameFormatter
import com.brivono.sysestoque.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class EstoqueService(appContext: Context) {
    /**
     * Used both to open the database and to read string resources for the not-found message.
     */
    private val appContext = appContext
    /**
     * Column names read by name in createMedicine and readUser; they must match the cursor's
     * column labels exactly.
     */
    private val colCodigo = "CODIGO";
    private val colNome = "NOME";
    private val colSuporte = "SUPORTE";
    private val colGerente = "GERENTE";
    private val colAdminEstoque = "ADMIN_ESTOQUE";
    private val colAdminPreco = "ADMIN_PRECO";
    private val colAdminEan = "ADMIN_EAN";
    private val colAdminValidade = "ADMIN_VALIDADE";
    private val colAdminReferencia = "ADMIN_REFERENCIA";
    private val colEan = "EAN";
    private val colGrupo = "GRUPO";
    private val colMarca = "MARCA";
    private val colSecao = "SECAO";
    private val colReferencia = "REFERENCIA";
    private val colUnidade = "UNIDADE";
    private val colPreco1 = "PRECO1";
    private val colPreco2 = "PRECO2";
    private val colPrecoCusto = "PRECO_CUSTO";
    private val colDescMax = "DESCMAX";
    private val colDescMaxAut = "DESCMAXAUT";
    private val colEstoque1 = "ESTOQ1";
    private val colUsarGrade = "USAR_GRADE";
    private val colTipo = "TIPO";
    private val colTipoEspec = "TIPO_ESPEC";
    private val colValidade = "VALIDADE";
    /**
     * Holds the caller's list itself, not a copy. loadArmazens reads it, so findProdutoByEan
     * called without a list before any setter has run fails with
     * UninitializedPropertyAccessException once a product is found.
     */
    private lateinit var armazens: ArrayList<Additive>;

    fun login(login: String, senha: String): UserAccount {
        var usuario : UserAccount? = null;
        val db = BancoDados.dbOpen(appContext);
        try {
            val session = StoreRpcClient(db);
            val cursor = session.getUser(login, senha);
            // Only the first row of getUser is read. A null cursor or an empty result leaves
            // usuario null, and the exception is thrown after the handle is closed, so the
            // database is closed on both outcomes.
            if (cursor != null && cursor.next()) {
                usuario = readUser(cursor);
            }
        } finally {
            db.close();
        }
        if (usuario == null) {
            throw Exception("Usuário inválido!");
        }
        return usuario;
    }

    fun alterarUsuario(usuarioLogado: UserAccount, usuario: UserAccount) {
        val db = BancoDados.dbOpen(appContext);
        try {
            val session = StoreRpcClient(db);
            // The logged-in user's code is sent as the actor, with the target's code and its six
            // permission flags; the target's name and support flag are not sent.
            val response = session.setUserAdmin(usuarioLogado.code, usuario.code, usuario.isManager, usuario.isStockAdmin, usuario.isPriceAdmin, usuario.isEanAdmin, usuario.isExpiryAdmin, usuario.isReferenceAdmin);
            // Response rule used by every write here: "S" is success, a blank, empty or "N" answer
            // becomes a generic error, any other text is thrown as the message itself, and a null
            // response passes without error.
            if (response != null) when (response) {
                "S" -> Unit
                " ", "", "N" -> throw Exception("Erro ao alterar o usuário!")
                else -> throw Exception(response);
            }
        } finally {
            db.close();
        }
    }

    fun listarUsuarios(usuario: UserAccount): ArrayList<UserAccount> {
        val usuarios = ArrayList<UserAccount>();
        val db = BancoDados.dbOpen(appContext);
        try {
            val session = StoreRpcClient(db);
            val cursor = session.getUsers();
            if (cursor != null) {
                while (cursor.next()) {
                    val conta = readUser(cursor);
                    // Support accounts are shown only to a support user, and then under a fixed
                    // display name; for any other caller they are skipped. Example: with rows A
                    // (support) and B, a support caller gets both with A renamed, another caller
                    // gets only B.
                    if (usuario.isSupport && conta.isSupport) {
                        conta.name = "Suporte técnico";
                    } else if (conta.isSupport) {
                        continue;
                    }
                    usuarios.add(conta);
                }
            }
        } finally {
            db.close();
        }
        return usuarios;
    }

    fun listarGrupos(): ArrayList<LabelEntry> {
        val grupos = ArrayList<LabelEntry>();
        val db = BancoDados.dbOpen(appContext);
        try {
            val session = StoreRpcClient(db);
            val cursor = session.getGroups();
            if (cursor != null) {
                while (cursor.next()) {
                    val codigo = cursor.getItemAt(0).asInt();
                    val nome = cursor.getItemAt(1).asString();
                    val grupo = LabelEntry(codigo, nome);
                    grupo.correctName();
                    grupos.add(grupo);
                }
            }
        } finally {
            db.close();
        }
        // The placeholder with code 0 goes to index 0 only when the server returned rows, so three
        // groups give four entries and an empty result stays empty.
        if (grupos.size > 0) {
            grupos.add(0, LabelEntry(0, "Grupo"));
        }
        return grupos;
    }

    fun listarMarcas(): ArrayList<LabelRecord> {
        val marcas = ArrayList<LabelRecord>();
        val db = BancoDados.dbOpen(appContext);
        try {
            val session = StoreRpcClient(db);
            val cursor = session.getBrands();
            if (cursor != null) {
                while (cursor.next()) {
                    val codigo = cursor.getItemAt(0).asInt();
                    val nome = cursor.getItemAt(1).asString();
                    val marca = LabelRecord(codigo, nome);
                    marca.correctName();
                    marcas.add(marca);
                }
            }
        } finally {
            db.close();
        }
        // Same placeholder rule as listarGrupos: added at index 0 with code 0 only when at least
        // one brand came back.
        if (marcas.size > 0) {
            marcas.add(0, LabelRecord(0, "Marca"));
        }
        return marcas;
    }

    fun listarFornecedores(): ArrayList<LabelItem> {
        val fornecedores = ArrayList<LabelItem>();
        val db = BancoDados.dbOpen(appContext);
        try {
            val session = StoreRpcClient(db);
            val cursor = session.getSuppliers();
            if (cursor != null) {
                while (cursor.next()) {
                    val codigo = cursor.getItemAt(0).asInt();
                    val nome = cursor.getItemAt(1).asString();
                    val fornecedor = LabelItem(codigo, nome);
                    fornecedor.correctName();
                    fornecedores.add(fornecedor);
                }
            }
        } finally {
            db.close();
        }
        // Same placeholder rule: an empty supplier list is returned without the leading entry.
        if (fornecedores.size > 0) {
            fornecedores.add(0, LabelItem(0, "Fornecedor"));
        }
        return fornecedores;
    }

    fun listarArmazens(): ArrayList<Additive> {
        val armazens = ArrayList<Additive>();
        val db = BancoDados.dbOpen(appContext);
        try {
            val session = StoreRpcClient(db);
            val cursor = session.getStocks();
            if (cursor != null) {
                while (cursor.next()) {
                    val codigo = cursor.getItemAt(0).asInt();
                    // Names pass through NameFormatter.formatPersonName, the same formatting
                    // loadArmazens applies to per-product warehouse rows.
                    val nome = NameFormatter.formatPersonName(cursor.getItemAt(1).asString());
                    armazens.add(Additive(codigo, nome));
                }
            }
        } finally {
            db.close();
        }
        return armazens;
    }

    fun listarGrades(produto: Product, armazens: ArrayList<Additive>): ArrayList<Promotion> {
        // Keeps the caller's list as the shared armazens and zeroes every quantity in it, so the
        // objects the caller holds are changed in place.
        this.armazens = armazens;
        armazens.forEach { it.quantity = 0.0 };
        val grades = ArrayList<Promotion>();
        val db = BancoDados.dbOpen(appContext);
        try {
            val session = StoreRpcClient(db);
            // Columns read per row: 0 code, 1 name, 2 quantity, 3 warehouse position, 4
            // manufacture date, 5 expiry date, both dates in the year-month-day text parseDate
            // expects.
            val cursor = session.getGrade(produto.id);
            while (cursor.next()) {
                val value = cursor.getItemAt(2);
                // the getter depends on the type code of the returned value
                val quantidade = when (value.valueType()) {
                    6 -> value.asInt().toDouble();
                    7 -> value.asReal();
                    18 -> value.asLong().toDouble();
                    25 -> value.asDecimal();
                    else -> value.asDouble();
                };
                val fabricacaoTxt = cursor.getItemAt(4).asString();
                val validadeTxt = cursor.getItemAt(5).asString();
                val codigo = cursor.getItemAt(0).asInt();
                val nome = cursor.getItemAt(1).asString();
                val fabricacao = parseDate(fabricacaoTxt);
                val validade = parseDate(validadeTxt);
                val grade = Promotion(codigo, nome, quantidade, fabricacao, validade);
                var estoque = cursor.getItemAt(3).asInt();
                // The stock column is a 1-based position in armazens: 3 selects armazens[2] and 0
                // leaves no warehouse. A value larger than the list size throws
                // IndexOutOfBoundsException.
                if (estoque > 0 && !armazens.isEmpty()) {
                    grade.warehouse = armazens[--estoque];
                }
                grades.add(grade);
            }
        } finally {
            db.close();
        }
        return grades
    }

    fun pesquisarProdutos(pesquisa: String, fornecedor: LabelItem?, grupo: LabelEntry?, marca: LabelRecord?,
                          estoquePositivo: Boolean, estoqueNegativo: Boolean,
                          armazens: ArrayList<Additive>): ArrayList<Product> {
        // Same in-place reset as listarGrades; warehouses that loadArmazens appends to a product
        // therefore carry 0.0.
        this.armazens = armazens;
        armazens.forEach { it.quantity = 0.0 };
        val produtos = ArrayList<Product>();
        // A search made only of digits is a direct lookup: fewer than 8 digits is a product code,
        // so "1234" looks up id 1234 and a 7-digit value still fits in Int, while 8 or more
        // digits, such as a 13-digit barcode, go to findProdutoByEan. Text with any letter, space
        // or sign uses the filtered search.
        val ehNumero = "\\d+".toRegex().matches(pesquisa);
        if (ehNumero) {
            val produto =
                    if (pesquisa.length < 8)
                        findProdutoById(pesquisa.toInt())
                else findProdutoByEan(pesquisa);
            // An empty direct lookup throws the same not-found message as an empty search, so
            // callers never receive an empty list.
            if (produto != null) {
                produtos.add(produto);
            } else {
                throw Exception(appContext.getString(R.string.nenhum_produto));
            }
        } else {
            // A missing filter is sent as 0, the same code the placeholder entries of the listar
            // methods carry.
            val supplierId = fornecedor?.code ?: 0;
            val groupId = grupo?.code ?: 0;
            val brandId = marca?.code ?: 0;
            // The configured limit is read before the handle is opened and passed to the server;
            // readProdutos still stops at 100 rows on its own.
            val limitePesquisa = BancoDados.getLimiteConsulta(appContext);
            val db = BancoDados.dbOpen(appContext);
            try {
                val session = StoreRpcClient(db);
                val cursor = session.searchProducts(pesquisa,
                    supplierId,
                    groupId,
                    brandId,
                    limitePesquisa,
                    estoquePositivo,
                    estoqueNegativo
                );
                // readProdutos runs while the handle is open, since loadArmazens issues one more
                // request per product on the same session.
                produtos.addAll(readProdutos(session, cursor));
            } finally {
                db.close();
            }
            if (produtos.isEmpty()) {
                throw Exception(appContext.getString(R.string.nenhum_produto));
            }
        }
        return produtos;
    }

    /**
     * An empty EAN returns null without opening the database. A given list replaces the shared
     * armazens but, unlike pesquisarProdutos, its quantities are not reset.
     */
    fun findProdutoByEan(ean: String, armazens: ArrayList<Additive>? = null): Product? {
        if (armazens != null) {
            this.armazens = armazens
        }
        var produto: Product? = null;
        if (ean.isNotEmpty()) {
            val db = BancoDados.dbOpen(appContext);
            try {
                val session = StoreRpcClient(db);
                // Code 0 with the barcode selects by EAN; findProdutoById does the reverse, with
                // the id and an empty barcode.
                val cursor = session.getProduct(0, ean);
                produto = readProduto(cursor);
                if (produto != null) {
                    loadArmazens(session, produto)
                }
            } finally {
                db.close();
            }
        }
        return produto;
    }

    fun atualizarEstoqueGrades() {
        val db = BancoDados.dbOpen(appContext);
        try {
            val session = StoreRpcClient(db);
            // No arguments are sent and nothing local changes; only the response is checked.
            val response = session.updateStockOfGrades();
            if (response != null) when (response) {
                "S" -> Unit
                " ", "", "N" -> throw Exception("Erro no servidor ao atualizar o estoque das grades!")
                else -> throw Exception(response);
            }
        } finally {
            db.close();
        }
    }

    fun movimentarEstoque(usuario: UserAccount, produto: Medicine, armazem: Additive,
                          quantidade: Double, tipoMovimentacao: String) {
        val myLocale = Locale.getDefault();
        // The process-wide default locale is switched to English for the request and restored in
        // finally, even when the server call throws, so any locale-dependent formatting during the
        // call uses English conventions.
        Locale.setDefault(Locale.ENGLISH);
        val db = BancoDados.dbOpen(appContext);
        try {
            val session = StoreRpcClient(db);
            val grades = produto.grades;
            // Only products without grades send a movement type. With grades the type is
            // empty and the local stock list is left unchanged.
            val semGrades = grades == null || grades.isEmpty();
            // Only the first character of tipoMovimentacao is sent and compared below.
            val tipo =
                 if (semGrades) { tipoMovimentacao.substring(0, 1) }
            else { "" };
            val response = session.editProductQuantity(produto.id, armazem.id, usuario.code, quantidade, tipo);
            if (response != null) when (response) {
                "S" -> Unit
                " ", "", "N" -> throw Exception("Erro no servidor ao editar o produto!")
                else -> throw Exception(response);
            }
            // The local list is touched only after the server accepted or returned null; indexOf
            // finds the warehouse by Additive equality.
            if (tipo != "") {
                val posicao = produto.stocks.indexOf(armazem);
                var estoqueAtual = 0.0;
                if (posicao > -1) {
                    estoqueAtual = produto.stocks[posicao].quantity
                }
                // A new Additive replaces the old entry, so the object previously in
                // produto.stocks, which may also sit in the shared armazens list, is not mutated.
                val estoque = Additive(armazem.id, armazem.name);
                estoque.quantity = estoqueAtual
                // Example with 10.0 in stock and quantidade 3.0: "E" gives 13.0, "S" gives 7.0,
                // and any other letter sets the stock to 3.0. A warehouse not yet listed starts
                // from 0.0.
                when (tipo) {
                    "E" -> estoque.quantity += quantidade
                    "S" -> estoque.quantity -= quantidade
                    else -> estoque.quantity = quantidade
                }
                if (posicao < 0) {
                    // Appended at the end when the warehouse was not in the product's list.
                    produto.stocks.add(produto.stocks.size, estoque)
                } else {
                    produto.stocks[posicao] = estoque
                }
            }
        } finally {
            Locale.setDefault(myLocale);
            db.close();
        }
    }

    fun editarProduto(usuario: UserAccount, produto: Medicine) {
        val myLocale = Locale.getDefault();
        // Same English-locale bracket as movimentarEstoque, restored in finally.
        Locale.setDefault(Locale.ENGLISH);
        val db = BancoDados.dbOpen(appContext);
        try {
            val session = StoreRpcClient(db);
            val tipo: String;
            val espec: String;
            // Type codes sent to the server: MEDICAMENTO as M/0, ANTIBIOTICO as G/1, PSICOTROPICO
            // as G/2 and every other type as P/0; createMedicine reads the same codes back.
            when (produto.type) {
                Medicine.MedicineType.MEDICAMENTO -> {
                    tipo = "M"; espec = "0";
                }
                Medicine.MedicineType.ANTIBIOTICO -> {
                    tipo = "G"; espec = "1";
                }
                Medicine.MedicineType.PSICOTROPICO -> {
                    tipo = "G"; espec = "2";
                }
                else -> {
                    tipo = "P"; espec = "0";
                }
            }
            // A null expiry is sent as an empty string, otherwise as day/month/four-digit year, a
            // different layout from the year-month-day text parseDate reads.
            val expiryDate = produto.expiryDate?.let {
                SimpleDateFormat("dd/MM/yyyy").format(it) } ?: "";
            val response = session.editProduct(produto.id, usuario.code, produto.price1,
                produto.price2, produto.ean, produto.reference, expiryDate, tipo, espec);
            if (response != null) when (response) {
                "S" -> Unit
                " ", "", "N" -> throw Exception("Erro no servidor ao editar o produto!")
                else -> throw Exception(response);
            }
        } finally {
            Locale.setDefault(myLocale);
            db.close();
        }
    }

    fun adicionarGrade(usuario: UserAccount, grade: Promotion, produto: Product) {
        val myLocale = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);
        val db = BancoDados.dbOpen(appContext);
        try {
            // Missing dates are sent as empty strings; present ones as day/month/four-digit year,
            // formatted while the English locale is in force.
            val manufactureDate = grade.manufactureDate?.let {
                SimpleDateFormat("dd/MM/yyyy").format(it) } ?: "";
            val expiryDate = grade.expiryDate?.let {
                SimpleDateFormat("dd/MM/yyyy").format(it) } ?: "";
            val session = StoreRpcClient(db);
            val response = session.addGrade(produto.id,
                usuario.code, grade.warehouse.id, grade.quantity, grade.name, manufactureDate, expiryDate);
            // Here success is the new grade's id: "57" sets grade.id to 57, "equals" means the
            // grade already exists, and any other non-numeric text is thrown as the message. A
            // null response leaves grade.id untouched.
            if (response != null) when (response) {
                "equals" -> throw Exception("Já existe essa grade no servidor!")
                " ", "", "N" -> throw Exception("Erro no servidor ao adicionar a grade!")
                else -> try {
                    grade.id = response.toInt();
                } catch (e: NumberFormatException) {
                    throw Exception(response);
                }
            }
        } finally {
            Locale.setDefault(myLocale);
            db.close();
        }
    }

    fun alterarGrade(usuario: UserAccount, grade: Promotion, novaQuantidade: Double, produto: Product) {
        val myLocale = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);
        val db = BancoDados.dbOpen(appContext);
        try {
            val manufactureDate = grade.manufactureDate?.let {
                SimpleDateFormat("dd/MM/yyyy").format(it) } ?: "";
            val expiryDate = grade.expiryDate?.let {
                SimpleDateFormat("dd/MM/yyyy").format(it) } ?: "";
            val session = StoreRpcClient(db);
            // Both the current grade.quantity and novaQuantidade are sent, so the server receives
            // the old and the new value in one call.
            val response = session.updateGrade(grade.id, produto.id,
                usuario.code, grade.warehouse.id, grade.quantity, novaQuantidade, grade.name, manufactureDate, expiryDate);
            if (response != null) when (response) {
                "S" -> Unit
                "not exist" -> throw Exception("Essa grade não existe no servidor!")
                " ", "", "N" -> throw Exception("Erro no servidor ao alterar a grade!")
                else -> throw Exception(response);
            }
            // The local quantity changes only after the server accepted, so a thrown error leaves
            // the grade as it was.
            grade.quantity = novaQuantidade;
        } finally {
            Locale.setDefault(myLocale);
            db.close();
        }
    }

    fun deletarGrade(usuario: UserAccount, grade: Promotion, produto: Product) {
        val myLocale = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);
        val db = BancoDados.dbOpen(appContext);
        try {
            val session = StoreRpcClient(db);
            // Sends the grade and product ids with the warehouse and current quantity; the grade
            // object and any local list holding it are left unchanged.
            val response = session.deleteGrade(grade.id, produto.id,
                usuario.code, grade.warehouse.id, grade.quantity);
            if (response != null) when (response) {
                "S" -> Unit
                " ", "", "N" -> throw Exception("Erro no servidor ao deletar a grade!")
                else -> throw Exception(response);
            }
        } finally {
            Locale.setDefault(myLocale);
            db.close();
        }
    }

    fun verificarAtualizacao(): Boolean {
        return try {
            // Fetches the store page for this package and joins, with spaces, the text of every
            // span whose class attribute is exactly htlgb.
            val versaoNova =
                org.jsoup.Jsoup.connect("https://play.google.com/store/apps/details?id=" +
                        appContext.packageName).get().select("span[class=\"htlgb\"]").text();
            if (versaoNova.isNotEmpty()) {
                // The version is taken as the eleventh space-separated token of that text; fewer
                // tokens throw, and the catch returns false.
                val vNew = versaoNova.split(" ")[10];
                val vOld = appContext.
                    packageManager.getPackageInfo(appContext.packageName, 0).versionName;
                // Compared part by part as numbers, a missing part counting as 0, so "1.2.3" is
                // older than "1.3". Any exception, including a network failure, a missing token or
                // a non-numeric part, makes the result false.
                val pOld = vOld.split(".").map { it.toInt() }
                // Example: installed "1.2" against store "1.10" gives [1, 2] and [1, 10]; the
                // first difference is 2 against 10, so the result is true.
                val pNew = vNew.split(".").map { it.toInt() }
                ((0 until maxOf(pOld.size, pNew.size))
                    .map { pOld.getOrElse(it) { 0 }.compareTo(pNew.getOrElse(it) { 0 }) }
                    .firstOrNull { it != 0 } ?: 0) < 0;
            }
            else false;
        } catch (e: Exception) { false; }
    }

    /**
     * Builds a Medicine from the current row by column name; the caller must already have moved
     * the cursor with next().
     */
    private fun createMedicine(cursor: RowCursor): Medicine {
        cursor.getItem(colUsarGrade).asString();
        val txtTipo = cursor.getItem(colTipo).asString();
        val txtTipoEspec = cursor.getItem(colTipoEspec).asString();
        val medicine = Medicine(
                cursor.getItem(colCodigo).asInt(),
                cursor.getItem(colNome).asString(),
                cursor.getItem(colGrupo).asString(),
                cursor.getItem(colMarca).asString(),
                cursor.getItem(colSecao).asString(),
                cursor.getItem(colReferencia).asString(),
                cursor.getItem(colUnidade).asString(),
                cursor.getItem(colPreco1).asDouble(),
                cursor.getItem(colPreco2).asDouble(),
                cursor.getItem(colPrecoCusto).asDouble(),
                cursor.getItem(colDescMax).asDouble(),
                cursor.getItem(colDescMaxAut).asDouble(),
                cursor.getItem(colEstoque1).asDouble(), 'A'
        );
        // Reverse of the mapping in editarProduto: "M" is MEDICAMENTO, "G" with spec 1 or 2
        // becomes ANTIBIOTICO or PSICOTROPICO, "G" with any other spec leaves the type the
        // constructor set, and every other letter, including "P", becomes COMUM.
        when (txtTipo) {
            "M" -> { medicine.type = Medicine.MedicineType.MEDICAMENTO; }
            "G" -> when (txtTipoEspec) {
                "1" -> { medicine.type = Medicine.MedicineType.ANTIBIOTICO; }
                "2" -> { medicine.type = Medicine.MedicineType.PSICOTROPICO; }
            }
            else -> { medicine.type = Medicine.MedicineType.COMUM; }
        }
        // The VALIDADE column fills expiryDate and the EAN column fills ean. editarProduto
        // sends these two fields back in the same positions.
        medicine.expiryDate = parseDate(cursor.getItem(colValidade).asString());
        medicine.ean = cursor.getItem(colEan).asString();
        return medicine;
    }

    private fun findProdutoById(id: Int): Product? {
        var produto: Product? = null;
        val db = BancoDados.dbOpen(appContext);
        try {
            val session = StoreRpcClient(db);
            // Only reached from pesquisarProdutos, which has already set the shared armazens that
            // loadArmazens needs.
            val cursor = session.getProduct(id, "");
            produto = readProduto(cursor);
            if (produto != null) {
                loadArmazens(session, produto);
            }
        } finally {
            db.close();
        }
        return produto;
    }

    private fun readProduto(cursor: RowCursor): Product? {
        var produto: Medicine? = null;
        // Reads only the first row; a cursor with no rows gives null, which pesquisarProdutos
        // turns into the not-found error.
        if (cursor.next()) {
            produto = createMedicine(cursor);
            produto.normalize()
        }
        return produto
    }

    private fun readProdutos(session: StoreRpcClient, cursor: RowCursor): ArrayList<Product> {
        val produtos = ArrayList<Product>();
        while (cursor.next()) {
            val produto = createMedicine(cursor);
            loadArmazens(session, produto);
            produto.normalize();
            produtos.add(produto);
            // Stops at 100 products whatever limit the server was sent; since each product costs
            // one extra stock request, this also caps those requests at 100.
            if (produtos.size == 100) {
                break;
            }
        }
        return produtos
    }

    /**
     * Replaces produto.stocks with the server rows for this product, read through the caller's
     * session, then falls back to or pads with the shared armazens.
     */
    private fun loadArmazens(session: StoreRpcClient, produto: Product) {
        val db = BancoDados.dbOpen(appContext);
        try {
            val stocks = ArrayList<Additive>();
            val cursor = session.getStocksByProduct(produto.id);
            if (cursor != null) {
                while (cursor.next()) {
                    val additive = Additive(cursor.getItemAt(0).asInt(),
                            NameFormatter.formatPersonName(cursor.getItemAt(1).asString()));
                    val value = cursor.getItemAt(2);
                    // the getter depends on the type code of the returned value
                    additive.quantity = when (value.valueType()) {
                        6 -> value.asInt().toDouble();
                        7 -> value.asReal();
                        18 -> value.asLong().toDouble();
                        25 -> value.asDecimal();
                        else -> value.asDouble();
                    }
                    stocks.add(additive);
                }
            }
            if (stocks.isEmpty()) {
                // When the product has no stock rows, its stocks becomes a copy of the armazens
                // list, holding the same Additive objects, so changing produto.stocks later
                // leaves the shared list as it is.
                produto.stocks = ArrayList(this.armazens);
            } else {
                produto.stocks = stocks;
                // When the counts differ, every known warehouse missing from the server rows is
                // appended, so the product still lists each warehouse. The appended entries carry
                // whatever quantity the caller left on them, which is 0.0 after the reset in
                // pesquisarProdutos or listarGrades.
                if (stocks.size != this.armazens.size) {
                    for (armazem in this.armazens) {
                        if (!produto.stocks.contains(armazem)) {
                            produto.stocks.add(armazem);
                        }
                    }
                }
            }
        } finally {
            db.close();
        }
    }

    private fun readUser(cursor: RowCursor): UserAccount {
        val id = cursor.getItem(colCodigo).asInt();
        val nome = cursor.getItem(colNome).asString();
        // Each flag is true only for the value 1; 0 or any other number reads as false.
        val suporte = cursor.getItem(colSuporte).asInt() == 1;
        val gerente = cursor.getItem(colGerente).asInt() == 1;
        val adminEstoque = cursor.getItem(colAdminEstoque).asInt() == 1;
        val adminPreco = cursor.getItem(colAdminPreco).asInt() == 1;
        val adminEan = cursor.getItem(colAdminEan).asInt() == 1;
        val adminValidade = cursor.getItem(colAdminValidade).asInt() == 1;
        val adminReferencia = cursor.getItem(colAdminReferencia).asInt() == 1;
        return UserAccount(id, nome, suporte, gerente, adminEstoque, adminPreco,
                adminEan, adminValidade, adminReferencia);
    }

    // expects "year-month-day"
    private fun parseDate(value: String): Date? {
        var date: java.util.Date? = null;
        // An empty string gives null. Fewer than three dash-separated parts, or a non-numeric
        // part, throws, and the exception reaches the calling method.
        if (value.isNotEmpty()) {
            val values = value.split("-");
            val year = values[0].toInt();
            // GregorianCalendar counts months from 0, so a month part of 3 becomes 2; the
            // resulting time is midnight in the default time zone.
            val month = values[1].toInt() - 1;
            val day = values[2].toInt();
            date = GregorianCalendar(year, month, day).time;
        }
        return date
    }
}
