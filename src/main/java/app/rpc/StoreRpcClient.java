/*
 * Client that calls named remote methods, all under the TSMethods prefix and all sent with
 * HttpVerb.GET, through the session inherited from RemoteBase. Each public method runs the same
 * sequence: take a new RpcRequest from the session, set the verb and remote name, attach a
 * parameter descriptor array, fill the input arguments by position, execute, then read the
 * trailing output argument, either as a String or by casting its object to RowCursor. The private
 * helpers build each descriptor array once per client and cache it in a field. setParams reads
 * those tokens into new per-request arguments, so the cached arrays are shared while argument
 * values are not. Argument indices used by a public method must match the token order in its
 * helper.
 */
package app.rpc;

public class StoreRpcClient extends RemoteBase {
    // Parameter descriptors for each remote method, built lazily on first use.
    private Token[] addGradeArgs;
    private Token[] brandsArgs;
    private Token[] deleteGradeArgs;
    private Token[] editProductArgs;
    private Token[] editQuantityArgs;
    private Token[] gradeArgs;
    private Token[] groupsArgs;
    private Token[] productArgs;
    private Token[] recordArgs;
    private Token[] reverseArgs;
    private Token[] searchArgs;
    private Token[] setUserArgs;
    private Token[] stockUpdateArgs;
    private Token[] stocksArgs;
    private Token[] stocksByProductArgs;
    private Token[] suppliersArgs;
    private Token[] updateGradeArgs;
    private Token[] userArgs;
    private Token[] usersArgs;

    /**
     * No descriptor arrays are built here. Each field stays null until its helper is first called,
     * so a client that only ever calls one remote method builds only that method's array.
     */
    public StoreRpcClient(Session session) {
        super(session);
    }

    /**
     * Built on first call: one input token for the product, then a trailing token of kind 4. In
     * every helper the kind-1 tokens are the inputs the caller fills in array order, and the last
     * token is the slot read back after execute. Here that slot is index 1, which getGrade casts
     * to RowCursor.
     */
    private Token[] gradeParams() {
        if(this.gradeArgs == null) {
            this.gradeArgs = new Token[2];
            // A token's array index is the index the caller passes to getArgument, so reordering
            // these lines would silently shift every value setter in the matching public method.
            this.gradeArgs[0] = new Token("Produto", 1, 6, "Integer");
            this.gradeArgs[1] = new Token("", 4, 23, "TDBXReader");
        }

        return this.gradeArgs;
    }

    /**
     * Holds only the result token, so getGroups fills nothing and reads the cursor from index 0.
     */
    private Token[] groupsParams() {
        if(this.groupsArgs == null) {
            this.groupsArgs = new Token[1];
            this.groupsArgs[0] = new Token("", 4, 23, "TDBXReader");
        }

        return this.groupsArgs;
    }

    /**
     * Same single-result shape as groupsParams, used by getBrands.
     */
    private Token[] brandsParams() {
        if(this.brandsArgs == null) {
            this.brandsArgs = new Token[1];
            this.brandsArgs[0] = new Token("", 4, 23, "TDBXReader");
        }

        return this.brandsArgs;
    }

    /**
     * Two inputs, an integer code and an EAN string, then the reader result at index 2; getProduct
     * sets both inputs on every call.
     */
    private Token[] productParams() {
        if(this.productArgs == null) {
            this.productArgs = new Token[3];
            this.productArgs[0] = new Token("codigo", 1, 6, "Integer");
            this.productArgs[1] = new Token("ean", 1, 26, "string");
            this.productArgs[2] = new Token("", 4, 23, "TDBXReader");
        }

        return this.productArgs;
    }

    /**
     * Unlike the reader-returning helpers, the trailing token here carries the same data type and
     * type name as the two string inputs, so getRecord reads it with getString instead of casting
     * getObject.
     */
    private Token[] recordParams() {
        if(this.recordArgs == null) {
            this.recordArgs = new Token[3];
            this.recordArgs[0] = new Token("Chave", 1, 26, "string");
            this.recordArgs[1] = new Token("SubChave", 1, 26, "string");
            this.recordArgs[2] = new Token("", 4, 26, "string");
        }

        return this.recordArgs;
    }

    /**
     * Two string inputs, name and password, with the reader result at index 2.
     */
    private Token[] userParams() {
        if(this.userArgs == null) {
            this.userArgs = new Token[3];
            this.userArgs[0] = new Token("nome", 1, 26, "string");
            this.userArgs[1] = new Token("senha", 1, 26, "string");
            this.userArgs[2] = new Token("", 4, 23, "TDBXReader");
        }

        return this.userArgs;
    }

    /**
     * Result-only descriptor for getUsers; nothing is sent besides the remote name.
     */
    private Token[] usersParams() {
        if(this.usersArgs == null) {
            this.usersArgs = new Token[1];
            this.usersArgs[0] = new Token("", 4, 23, "TDBXReader");
        }

        return this.usersArgs;
    }

    /**
     * Eight tokens: a search string at 0, four integers at 1 to 4, two Boolean flags at 5 and 6,
     * and the reader result at 7. searchProducts depends on exactly this layout; for example
     * searchLimit goes to index 4 and the cursor is read from index 7.
     */
    private Token[] searchParams() {
        if(this.searchArgs == null) {
            this.searchArgs = new Token[8];
            this.searchArgs[0] = new Token("pesquisa", 1, 26, "string");
            this.searchArgs[1] = new Token("fornecedor", 1, 6, "Integer");
            this.searchArgs[2] = new Token("grupo", 1, 6, "Integer");
            this.searchArgs[3] = new Token("marca", 1, 6, "Integer");
            this.searchArgs[4] = new Token("limitePesquisa", 1, 6, "Integer");
            this.searchArgs[5] = new Token("estoqPositivo", 1, 4, "Boolean");
            this.searchArgs[6] = new Token("estoqNegativo", 1, 4, "Boolean");
            this.searchArgs[7] = new Token("", 4, 23, "TDBXReader");
        }

        return this.searchArgs;
    }

    /**
     * One string in at index 0 and one string out at index 1, the smallest round trip in this
     * class.
     */
    private Token[] reverseParams() {
        if(this.reverseArgs == null) {
            this.reverseArgs = new Token[2];
            this.reverseArgs[0] = new Token("Value", 1, 26, "string");
            this.reverseArgs[1] = new Token("", 4, 26, "string");
        }

        return this.reverseArgs;
    }

    /**
     * Two integers, six Boolean flags at indices 2 to 7, and a string result at 8. setUserAdmin
     * fills the flags in the same order as its own parameters, so the two must change together.
     */
    private Token[] setUserParams() {
        if(this.setUserArgs == null) {
            this.setUserArgs = new Token[9];
            this.setUserArgs[0] = new Token("usuarioGerente", 1, 6, "Integer");
            this.setUserArgs[1] = new Token("usuarioModificado", 1, 6, "Integer");
            this.setUserArgs[2] = new Token("adminMobile", 1, 4, "Boolean");
            this.setUserArgs[3] = new Token("adminEstoque", 1, 4, "Boolean");
            this.setUserArgs[4] = new Token("adminPreco", 1, 4, "Boolean");
            this.setUserArgs[5] = new Token("adminEan", 1, 4, "Boolean");
            this.setUserArgs[6] = new Token("adminValidade", 1, 4, "Boolean");
            this.setUserArgs[7] = new Token("adminReferencia", 1, 4, "Boolean");
            this.setUserArgs[8] = new Token("", 4, 26, "string");
        }

        return this.setUserArgs;
    }

    /**
     * Quantity at index 3 is the only Double input. The two dates travel as plain strings, so
     * their format is whatever the caller passes. The string result is at 7.
     */
    private Token[] addGradeParams() {
        if(this.addGradeArgs == null) {
            this.addGradeArgs = new Token[8];
            this.addGradeArgs[0] = new Token("produto", 1, 6, "Integer");
            this.addGradeArgs[1] = new Token("usuario", 1, 6, "Integer");
            this.addGradeArgs[2] = new Token("estoque", 1, 6, "Integer");
            this.addGradeArgs[3] = new Token("quantidade", 1, 7, "Double");
            this.addGradeArgs[4] = new Token("descricao", 1, 26, "string");
            this.addGradeArgs[5] = new Token("dataFabricacao", 1, 26, "string");
            this.addGradeArgs[6] = new Token("dataValidade", 1, 26, "string");
            this.addGradeArgs[7] = new Token("", 4, 26, "string");
        }

        return this.addGradeArgs;
    }

    /**
     * Ten tokens: both the current and the new quantity are sent, at indices 4 and 5, so
     * updateGrade needs the caller to supply both values. The string result is at 9.
     */
    private Token[] updateGradeParams() {
        if(this.updateGradeArgs == null) {
            this.updateGradeArgs = new Token[10];
            this.updateGradeArgs[0] = new Token("grade", 1, 6, "Integer");
            this.updateGradeArgs[1] = new Token("produto", 1, 6, "Integer");
            this.updateGradeArgs[2] = new Token("usuario", 1, 6, "Integer");
            this.updateGradeArgs[3] = new Token("estoque", 1, 6, "Integer");
            this.updateGradeArgs[4] = new Token("atualQuantidade", 1, 7, "Double");
            this.updateGradeArgs[5] = new Token("novaQuantidade", 1, 7, "Double");
            this.updateGradeArgs[6] = new Token("descricao", 1, 26, "string");
            this.updateGradeArgs[7] = new Token("dataFabricacao", 1, 26, "string");
            this.updateGradeArgs[8] = new Token("dataValidade", 1, 26, "string");
            this.updateGradeArgs[9] = new Token("", 4, 26, "string");
        }

        return this.updateGradeArgs;
    }

    /**
     * No inputs at all; the single token is the string result at index 0.
     */
    private Token[] stockUpdateParams() {
        if(this.stockUpdateArgs == null) {
            this.stockUpdateArgs = new Token[1];
            this.stockUpdateArgs[0] = new Token("", 4, 26, "string");
        }

        return this.stockUpdateArgs;
    }

    /**
     * Starts with the same four integer positions as updateGradeParams (grade, product, user,
     * stock), then one Double quantity at 4 and the string result at 5.
     */
    private Token[] deleteGradeParams() {
        if(this.deleteGradeArgs == null) {
            this.deleteGradeArgs = new Token[6];
            this.deleteGradeArgs[0] = new Token("grade", 1, 6, "Integer");
            this.deleteGradeArgs[1] = new Token("produto", 1, 6, "Integer");
            this.deleteGradeArgs[2] = new Token("usuario", 1, 6, "Integer");
            this.deleteGradeArgs[3] = new Token("estoque", 1, 6, "Integer");
            this.deleteGradeArgs[4] = new Token("quantidade", 1, 7, "Double");
            this.deleteGradeArgs[5] = new Token("", 4, 26, "string");
        }

        return this.deleteGradeArgs;
    }

    /**
     * Two integers, two Double prices at 2 and 3, five strings at 4 to 8, then the string result
     * at 9. The positions differ from updateGradeParams, so indices cannot be copied between the
     * two methods.
     */
    private Token[] editProductParams() {
        if(this.editProductArgs == null) {
            this.editProductArgs = new Token[10];
            this.editProductArgs[0] = new Token("produto", 1, 6, "Integer");
            this.editProductArgs[1] = new Token("usuario", 1, 6, "Integer");
            this.editProductArgs[2] = new Token("preco1", 1, 7, "Double");
            this.editProductArgs[3] = new Token("preco2", 1, 7, "Double");
            this.editProductArgs[4] = new Token("ean", 1, 26, "string");
            this.editProductArgs[5] = new Token("referencia", 1, 26, "string");
            this.editProductArgs[6] = new Token("dataValidade", 1, 26, "string");
            this.editProductArgs[7] = new Token("tipo", 1, 26, "string");
            this.editProductArgs[8] = new Token("tipoEspec", 1, 26, "string");
            this.editProductArgs[9] = new Token("", 4, 26, "string");
        }

        return this.editProductArgs;
    }

    /**
     * The integer order here is product, stock, user, unlike the product, user, stock order in
     * addGradeParams. editProductQuantity follows this order, so stock lands at index 1 and user
     * at 2.
     */
    private Token[] editQuantityParams() {
        if(this.editQuantityArgs == null) {
            this.editQuantityArgs = new Token[6];
            this.editQuantityArgs[0] = new Token("produto", 1, 6, "Integer");
            this.editQuantityArgs[1] = new Token("estoque", 1, 6, "Integer");
            this.editQuantityArgs[2] = new Token("usuario", 1, 6, "Integer");
            this.editQuantityArgs[3] = new Token("quantidade", 1, 7, "Double");
            this.editQuantityArgs[4] = new Token("tipoMov", 1, 26, "string");
            this.editQuantityArgs[5] = new Token("", 4, 26, "string");
        }

        return this.editQuantityArgs;
    }

    /**
     * One integer input for the product and the reader result at index 1.
     */
    private Token[] stocksByProductParams() {
        if(this.stocksByProductArgs == null) {
            this.stocksByProductArgs = new Token[2];
            this.stocksByProductArgs[0] = new Token("produto", 1, 6, "Integer");
            this.stocksByProductArgs[1] = new Token("", 4, 23, "TDBXReader");
        }

        return this.stocksByProductArgs;
    }

    /**
     * Result-only descriptor; getStocks reads the cursor from index 0.
     */
    private Token[] stocksParams() {
        if(this.stocksArgs == null) {
            this.stocksArgs = new Token[1];
            this.stocksArgs[0] = new Token("", 4, 23, "TDBXReader");
        }

        return this.stocksArgs;
    }

    /**
     * Same result-only shape as stocksParams, used by getSuppliers.
     */
    private Token[] suppliersParams() {
        if(this.suppliersArgs == null) {
            this.suppliersArgs = new Token[1];
            this.suppliersArgs[0] = new Token("", 4, 23, "TDBXReader");
        }

        return this.suppliersArgs;
    }

    /**
     * Trace: searchParams yields eight arguments, the seven parameters fill indices 0 to 6 in
     * signature order, and the cursor comes back from index 7. If the value at 7 does not hold a
     * RowCursor after execute, the cast throws ClassCastException.
     */
    public RowCursor searchProducts(String search, int supplier, int group, int brand, int searchLimit, boolean positiveStock, boolean negativeStock) {
        RpcRequest request = this.getSession().createRequest();
        request.setMethod(HttpVerb.GET);
        request.setName("TSMethods.pesquisarProdutos");
        // setParams must come before the setters below. It replaces the argument list with new
        // values, so anything set earlier would be lost, and getArgument on a request that never
        // had setParams fails because the list is still null.
        request.setParams(this.searchParams());
        request.getArgument(0).getValue().setString(search);
        request.getArgument(1).getValue().setInt(supplier);
        request.getArgument(2).getValue().setInt(group);
        request.getArgument(3).getValue().setInt(brand);
        request.getArgument(4).getValue().setInt(searchLimit);
        request.getArgument(5).getValue().setBoolean(positiveStock);
        request.getArgument(6).getValue().setBoolean(negativeStock);
        // The output slot is read only after execute returns, on the same request object whose
        // arguments were filled above.
        this.getSession().execute(request);
        return (RowCursor) request.getArgument(7).getValue().getObject();
    }

    /**
     * Sets index 0, executes, and returns the string found at index 1.
     */
    public String reverseString(String value) {
        RpcRequest request = this.getSession().createRequest();
        request.setMethod(HttpVerb.GET);
        request.setName("TSMethods.reverseString");
        request.setParams(this.reverseParams());
        request.getArgument(0).getValue().setString(value);
        this.getSession().execute(request);
        return request.getArgument(1).getValue().getString();
    }

    /**
     * The eight parameters map one to one onto indices 0 to 7 in signature order, and the returned
     * String comes from index 8. Swapping two Boolean arguments at a call site compiles fine but
     * sends the flags to the wrong positions.
     */
    public String setUserAdmin(int managerUser, int modifiedUser, boolean adminMobile, boolean adminStock, boolean adminPrice, boolean adminEan, boolean adminExpiry, boolean adminReference) {
        RpcRequest request = this.getSession().createRequest();
        request.setMethod(HttpVerb.GET);
        request.setName("TSMethods.setUsuario");
        request.setParams(this.setUserParams());
        request.getArgument(0).getValue().setInt(managerUser);
        request.getArgument(1).getValue().setInt(modifiedUser);
        request.getArgument(2).getValue().setBoolean(adminMobile);
        request.getArgument(3).getValue().setBoolean(adminStock);
        request.getArgument(4).getValue().setBoolean(adminPrice);
        request.getArgument(5).getValue().setBoolean(adminEan);
        request.getArgument(6).getValue().setBoolean(adminExpiry);
        request.getArgument(7).getValue().setBoolean(adminReference);
        this.getSession().execute(request);
        return request.getArgument(8).getValue().getString();
    }

    /**
     * quantity is the only value sent through setDouble; the description and both date strings are
     * passed through unchanged to indices 4 to 6, and the reply is read from 7.
     */
    public String addGrade(int product, int user, int stock, double quantity, String description, String manufactureDate, String expiryDate) {
        RpcRequest request = this.getSession().createRequest();
        request.setMethod(HttpVerb.GET);
        request.setName("TSMethods.adicionarGrade");
        request.setParams(this.addGradeParams());
        request.getArgument(0).getValue().setInt(product);
        request.getArgument(1).getValue().setInt(user);
        request.getArgument(2).getValue().setInt(stock);
        request.getArgument(3).getValue().setDouble(quantity);
        request.getArgument(4).getValue().setString(description);
        request.getArgument(5).getValue().setString(manufactureDate);
        request.getArgument(6).getValue().setString(expiryDate);
        this.getSession().execute(request);
        return request.getArgument(7).getValue().getString();
    }

    /**
     * Both quantities are sent, currentQuantity at 4 and newQuantity at 5, followed by three
     * strings. The reply is read from index 9, the last of the ten slots.
     */
    public String updateGrade(int grade, int product, int user, int stock, double currentQuantity, double newQuantity, String description, String manufactureDate, String expiryDate) {
        RpcRequest request = this.getSession().createRequest();
        request.setMethod(HttpVerb.GET);
        request.setName("TSMethods.alterarGrade");
        request.setParams(this.updateGradeParams());
        request.getArgument(0).getValue().setInt(grade);
        request.getArgument(1).getValue().setInt(product);
        request.getArgument(2).getValue().setInt(user);
        request.getArgument(3).getValue().setInt(stock);
        request.getArgument(4).getValue().setDouble(currentQuantity);
        request.getArgument(5).getValue().setDouble(newQuantity);
        request.getArgument(6).getValue().setString(description);
        request.getArgument(7).getValue().setString(manufactureDate);
        request.getArgument(8).getValue().setString(expiryDate);
        this.getSession().execute(request);
        return request.getArgument(9).getValue().getString();
    }

    /**
     * The descriptor has no inputs, so no setter runs between setParams and execute; the
     * one-element argument list exists only to receive the string reply at index 0.
     */
    public String updateStockOfGrades() {
        RpcRequest request = this.getSession().createRequest();
        request.setMethod(HttpVerb.GET);
        request.setName("TSMethods.atualizarEstoqueDasGrades");
        request.setParams(this.stockUpdateParams());
        this.getSession().execute(request);
        return request.getArgument(0).getValue().getString();
    }

    /**
     * Five inputs at indices 0 to 4, four integers then one double, and the reply string at 5.
     */
    public String deleteGrade(int grade, int product, int user, int stock, double quantity) {
        RpcRequest request = this.getSession().createRequest();
        request.setMethod(HttpVerb.GET);
        request.setName("TSMethods.deletarGrade");
        request.setParams(this.deleteGradeParams());
        request.getArgument(0).getValue().setInt(grade);
        request.getArgument(1).getValue().setInt(product);
        request.getArgument(2).getValue().setInt(user);
        request.getArgument(3).getValue().setInt(stock);
        request.getArgument(4).getValue().setDouble(quantity);
        this.getSession().execute(request);
        return request.getArgument(5).getValue().getString();
    }

    /**
     * price1 and price2 go to indices 2 and 3 as doubles, the five strings fill 4 to 8 in
     * parameter order, and the reply comes from index 9.
     */
    public String editProduct(int product, int user, double price1, double price2, String ean, String reference, String expiryDate, String type, String typeSpec) {
        RpcRequest request = this.getSession().createRequest();
        request.setMethod(HttpVerb.GET);
        request.setName("TSMethods.editarProduto");
        request.setParams(this.editProductParams());
        request.getArgument(0).getValue().setInt(product);
        request.getArgument(1).getValue().setInt(user);
        request.getArgument(2).getValue().setDouble(price1);
        request.getArgument(3).getValue().setDouble(price2);
        request.getArgument(4).getValue().setString(ean);
        request.getArgument(5).getValue().setString(reference);
        request.getArgument(6).getValue().setString(expiryDate);
        request.getArgument(7).getValue().setString(type);
        request.getArgument(8).getValue().setString(typeSpec);
        this.getSession().execute(request);
        return request.getArgument(9).getValue().getString();
    }

    /**
     * stock is the second parameter and goes to index 1, user to index 2, matching
     * editQuantityParams rather than the order used by the grade methods.
     */
    public String editProductQuantity(int product, int stock, int user, double quantity, String movementType) {
        RpcRequest request = this.getSession().createRequest();
        request.setMethod(HttpVerb.GET);
        request.setName("TSMethods.editarQuantidadeProduto");
        request.setParams(this.editQuantityParams());
        request.getArgument(0).getValue().setInt(product);
        request.getArgument(1).getValue().setInt(stock);
        request.getArgument(2).getValue().setInt(user);
        request.getArgument(3).getValue().setDouble(quantity);
        request.getArgument(4).getValue().setString(movementType);
        this.getSession().execute(request);
        return request.getArgument(5).getValue().getString();
    }

    /**
     * Nothing is sent besides the remote name, and the cursor comes from index 0.
     */
    public RowCursor getStocks() {
        RpcRequest request = this.getSession().createRequest();
        request.setMethod(HttpVerb.GET);
        request.setName("TSMethods.getEstoques");
        request.setParams(this.stocksParams());
        this.getSession().execute(request);
        return (RowCursor) request.getArgument(0).getValue().getObject();
    }

    /**
     * The product goes to index 0 and the cursor is read from index 1.
     */
    public RowCursor getStocksByProduct(int product) {
        RpcRequest request = this.getSession().createRequest();
        request.setMethod(HttpVerb.GET);
        request.setName("TSMethods.getEstoquesPorProduto");
        request.setParams(this.stocksByProductParams());
        request.getArgument(0).getValue().setInt(product);
        this.getSession().execute(request);
        return (RowCursor) request.getArgument(1).getValue().getObject();
    }

    /**
     * Same result-only pattern as getStocks, using its own descriptor.
     */
    public RowCursor getSuppliers() {
        RpcRequest request = this.getSession().createRequest();
        request.setMethod(HttpVerb.GET);
        request.setName("TSMethods.getFornecedores");
        request.setParams(this.suppliersParams());
        this.getSession().execute(request);
        return (RowCursor) request.getArgument(0).getValue().getObject();
    }

    /**
     * Same two-slot shape as getStocksByProduct but with the gradeParams descriptor and a
     * different remote name.
     */
    public RowCursor getGrade(int product) {
        RpcRequest request = this.getSession().createRequest();
        request.setMethod(HttpVerb.GET);
        request.setName("TSMethods.getGrade");
        request.setParams(this.gradeParams());
        request.getArgument(0).getValue().setInt(product);
        this.getSession().execute(request);
        return (RowCursor) request.getArgument(1).getValue().getObject();
    }

    /**
     * Result-only call; the cursor comes from index 0.
     */
    public RowCursor getGroups() {
        RpcRequest request = this.getSession().createRequest();
        request.setMethod(HttpVerb.GET);
        request.setName("TSMethods.getGrupos");
        request.setParams(this.groupsParams());
        this.getSession().execute(request);
        return (RowCursor) request.getArgument(0).getValue().getObject();
    }

    /**
     * Identical flow to getGroups apart from the remote name and descriptor.
     */
    public RowCursor getBrands() {
        RpcRequest request = this.getSession().createRequest();
        request.setMethod(HttpVerb.GET);
        request.setName("TSMethods.getMarcas");
        request.setParams(this.brandsParams());
        this.getSession().execute(request);
        return (RowCursor) request.getArgument(0).getValue().getObject();
    }

    /**
     * Both code and ean are set on every call, at indices 0 and 1, and the cursor is read from
     * index 2.
     */
    public RowCursor getProduct(int code, String ean) {
        RpcRequest request = this.getSession().createRequest();
        request.setMethod(HttpVerb.GET);
        request.setName("TSMethods.getProduto");
        request.setParams(this.productParams());
        request.getArgument(0).getValue().setInt(code);
        request.getArgument(1).getValue().setString(ean);
        this.getSession().execute(request);
        return (RowCursor) request.getArgument(2).getValue().getObject();
    }

    /**
     * The reply is read with getString from index 2, matching the string-typed result token in
     * recordParams.
     */
    public String getRecord(String key, String subKey) {
        RpcRequest request = this.getSession().createRequest();
        request.setMethod(HttpVerb.GET);
        request.setName("TSMethods.getRegistro");
        request.setParams(this.recordParams());
        request.getArgument(0).getValue().setString(key);
        request.getArgument(1).getValue().setString(subKey);
        this.getSession().execute(request);
        return request.getArgument(2).getValue().getString();
    }

    /**
     * name and password are sent as the two string inputs, and the reader result is cast from
     * index 2.
     */
    public RowCursor getUser(String name, String password) {
        RpcRequest request = this.getSession().createRequest();
        request.setMethod(HttpVerb.GET);
        request.setName("TSMethods.getUsuario");
        request.setParams(this.userParams());
        request.getArgument(0).getValue().setString(name);
        request.getArgument(1).getValue().setString(password);
        this.getSession().execute(request);
        return (RowCursor) request.getArgument(2).getValue().getObject();
    }

    /**
     * Result-only call like getGroups; the cursor is cast from index 0.
     */
    public RowCursor getUsers() {
        RpcRequest request = this.getSession().createRequest();
        request.setMethod(HttpVerb.GET);
        request.setName("TSMethods.getUsuarios");
        request.setParams(this.usersParams());
        this.getSession().execute(request);
        return (RowCursor) request.getArgument(0).getValue().getObject();
    }
}
