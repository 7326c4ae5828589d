/*
 * Stand-in for the store's own server program behind the app's remote "TSMethods" calls, which is
 * not part of this project. A small plain-HTTP server that holds
 * the store's data in memory, seeded from stubs/server/loja.json, answers every method
 * app.rpc.StoreRpcClient calls from that data, and keeps what the writing calls change (until it
 * stops; the seed file is never written). Its getRegistro, the licence call, always refuses: it
 * answers an empty key.
 *
 * Wire format (the app's side is app.rpc.Session): GET /TSMethods.<method>?args=<JSON array of the
 * inputs in order>; answer {"result":[output]}, a reader being {"table":[[column, type code],...],
 * "rows":[[values],...]}, or, on failure, HTTP 500 {"error":"message"}.
 *
 * Start: java storeserver.StoreServer <port> [seed file]; tests: StoreServer.start(0) ... stop().
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class StoreServer {

    public static final String SEED = "stubs/server/loja.json";

    // type codes of the reader columns, as the app reads them
    private static final int INT = 6, DOUBLE = 7, STRING = 26;

    private static final Object[][] USER_COLS = {{"CODIGO", INT}, {"NOME", STRING}, {"SUPORTE", INT},
            {"GERENTE", INT}, {"ADMIN_ESTOQUE", INT}, {"ADMIN_PRECO", INT}, {"ADMIN_EAN", INT},
            {"ADMIN_VALIDADE", INT}, {"ADMIN_REFERENCIA", INT}};
    private static final Object[][] NAME_COLS = {{"CODIGO", INT}, {"NOME", STRING}};
    private static final Object[][] PRODUCT_COLS = {{"CODIGO", INT}, {"NOME", STRING}, {"EAN", STRING},
            {"GRUPO", STRING}, {"MARCA", STRING}, {"SECAO", STRING}, {"REFERENCIA", STRING},
            {"UNIDADE", STRING}, {"PRECO1", DOUBLE}, {"PRECO2", DOUBLE}, {"PRECO_CUSTO", DOUBLE},
            {"DESCMAX", DOUBLE}, {"DESCMAXAUT", DOUBLE}, {"ESTOQ1", DOUBLE}, {"USAR_GRADE", STRING},
            {"TIPO", STRING}, {"TIPO_ESPEC", STRING}, {"VALIDADE", STRING}};
    private static final Object[][] STOCK_COLS = {{"ESTOQUE", INT}, {"NOME", STRING}, {"QUANTIDADE", DOUBLE}};
    private static final Object[][] GRADE_COLS = {{"CODIGO", INT}, {"DESCRICAO", STRING},
            {"QUANTIDADE", DOUBLE}, {"ESTOQUE", INT}, {"FABRICACAO", STRING}, {"VALIDADE", STRING}};

    private final HttpServer http;
    private final JSONObject data;

    private StoreServer(int port, String seed) throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(seed + ": " + e.getMessage(), e);
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on the port (0: a free one) with the data of stubs/server/loja.json. */
    public static StoreServer start(int port) throws IOException {
        return start(port, SEED);
    }

    public static StoreServer start(int port, String seed) throws IOException {
        StoreServer server = new StoreServer(port, seed);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StoreServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : SEED);
        System.out.println("Store server listening on port " + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            String method = exchange.getRequestURI().getPath().substring(1);
            String query = exchange.getRequestURI().getRawQuery();
            JSONArray args = new JSONArray(query != null && query.startsWith("args=")
                    ? URLDecoder.decode(query.substring(5), "UTF-8") : "[]");
            answer.put("result", new JSONArray().put(call(method, args)));
        } catch (Exception e) {
            status = 500;
            try {
                answer = new JSONObject().put("error", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object call(String method, JSONArray a) throws Exception {
        switch (method) {
            case "TSMethods.reverseString":
                return new StringBuilder(str(a, 0)).reverse().toString();
            case "TSMethods.getRegistro":
                return ""; // the licence call: always refused
            case "TSMethods.getUsuario": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject u : list("usuarios")) {
                    if (u.getString("NOME").equalsIgnoreCase(str(a, 0)) && u.getString("SENHA").equals(str(a, 1)))
                        rows.add(u);
                }
                return reader(USER_COLS, rows);
            }
            case "TSMethods.getUsuarios":
                return reader(USER_COLS, list("usuarios"));
            case "TSMethods.setUsuario":
                return setUser(a);
            case "TSMethods.getEstoques":
                return reader(NAME_COLS, list("estoques"));
            case "TSMethods.getFornecedores":
                return reader(NAME_COLS, list("fornecedores"));
            case "TSMethods.getGrupos":
                return reader(NAME_COLS, list("grupos"));
            case "TSMethods.getMarcas":
                return reader(NAME_COLS, list("marcas"));
            case "TSMethods.pesquisarProdutos":
                return search(str(a, 0), a.getInt(1), a.getInt(2), a.getInt(3), a.getInt(4),
                        a.getBoolean(5), a.getBoolean(6));
            case "TSMethods.getProduto": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject p : list("produtos")) {
                    if (a.getInt(0) != 0 ? p.getInt("CODIGO") == a.getInt(0)
                            : !str(a, 1).isEmpty() && p.getString("EAN").equals(str(a, 1)))
                        rows.add(productRow(p));
                }
                return reader(PRODUCT_COLS, rows);
            }
            case "TSMethods.getEstoquesPorProduto": {
                List<JSONObject> rows = new ArrayList<>();
                JSONObject p = product(a.getInt(0));
                JSONObject stocks = p == null ? new JSONObject() : p.getJSONObject("ESTOQUES");
                for (JSONObject w : list("estoques")) {
                    String code = String.valueOf(w.getInt("CODIGO"));
                    if (stocks.has(code))
                        rows.add(new JSONObject().put("ESTOQUE", w.getInt("CODIGO"))
                                .put("NOME", w.getString("NOME")).put("QUANTIDADE", stocks.getDouble(code)));
                }
                return reader(STOCK_COLS, rows);
            }
            case "TSMethods.getGrade": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject g : list("grades")) {
                    if (g.getInt("PRODUTO") == a.getInt(0)) rows.add(g);
                }
                return reader(GRADE_COLS, rows);
            }
            case "TSMethods.editarQuantidadeProduto":
                return moveStock(a.getInt(0), a.getInt(1), a.getDouble(3), str(a, 4));
            case "TSMethods.editarProduto": {
                JSONObject p = product(a.getInt(0));
                if (p == null) return "Produto não encontrado!";
                p.put("PRECO1", a.getDouble(2)).put("PRECO2", a.getDouble(3)).put("EAN", str(a, 4))
                        .put("REFERENCIA", str(a, 5)).put("VALIDADE", isoDate(str(a, 6)))
                        .put("TIPO", str(a, 7)).put("TIPO_ESPEC", str(a, 8));
                return "S";
            }
            case "TSMethods.adicionarGrade":
                return addGrade(a);
            case "TSMethods.alterarGrade": {
                JSONObject g = grade(a.getInt(0), a.getInt(1));
                if (g == null) return "not exist";
                g.put("ESTOQUE", a.getInt(3)).put("QUANTIDADE", a.getDouble(5)).put("DESCRICAO", str(a, 6))
                        .put("FABRICACAO", isoDate(str(a, 7))).put("VALIDADE", isoDate(str(a, 8)));
                return "S";
            }
            case "TSMethods.deletarGrade": {
                JSONObject g = grade(a.getInt(0), a.getInt(1));
                if (g == null) return "N";
                List<JSONObject> grades = list("grades");
                grades.remove(g);
                data.put("grades", new JSONArray(grades));
                return "S";
            }
            case "TSMethods.atualizarEstoqueDasGrades":
                return updateStockOfGrades();
            default:
                throw new Exception("Método desconhecido: " + method);
        }
    }

    private String setUser(JSONArray a) throws Exception {
        JSONObject u = find("usuarios", a.getInt(1));
        if (u == null) return "N";
        // the app sends its flags in this order (its manager flag first)
        String[] flags = {"GERENTE", "ADMIN_ESTOQUE", "ADMIN_PRECO", "ADMIN_EAN", "ADMIN_VALIDADE", "ADMIN_REFERENCIA"};
        for (int i = 0; i < flags.length; i++) {
            u.put(flags[i], a.getBoolean(2 + i) ? 1 : 0);
        }
        return "S";
    }

    private JSONObject search(String text, int supplier, int group, int brand, int limit,
                              boolean positive, boolean negative) throws Exception {
        // the stock-sign boxes: positive takes stock > 0, negative stock <= 0; both or neither take all
        List<JSONObject> rows = new ArrayList<>();
        List<JSONObject> products = list("produtos");
        products.sort(Comparator.comparing(p -> p.optString("NOME")));
        for (JSONObject p : products) {
            String where = (p.getString("NOME") + " " + p.getString("REFERENCIA")).toUpperCase(Locale.ROOT);
            boolean match = true;
            for (String word : text.trim().toUpperCase(Locale.ROOT).split("\\s+")) {
                match &= where.contains(word);
            }
            double stock = total(p);
            if (!match || supplier != 0 && p.getInt("FORNECEDOR") != supplier
                    || group != 0 && p.getInt("GRUPO") != group || brand != 0 && p.getInt("MARCA") != brand
                    || (positive || negative) && !(positive && stock > 0 || negative && stock <= 0))
                continue;
            if (limit > 0 && rows.size() == limit) break;
            rows.add(productRow(p));
        }
        return reader(PRODUCT_COLS, rows);
    }

    private String moveStock(int code, int warehouse, double quantity, String type) throws Exception {
        JSONObject p = product(code);
        if (p == null) return "Produto não encontrado!";
        if (find("estoques", warehouse) == null) return "Estoque não encontrado!";
        JSONObject stocks = p.getJSONObject("ESTOQUES");
        String key = String.valueOf(warehouse);
        double current = stocks.optDouble(key, 0);
        switch (type) {
            case "E": stocks.put(key, current + quantity); break;
            case "S": stocks.put(key, current - quantity); break;
            case "A": stocks.put(key, quantity); break;
            case "": break; // a product with grades: its stock follows the grades
            default: return "N";
        }
        return "S";
    }

    private String addGrade(JSONArray a) throws Exception {
        if (product(a.getInt(0)) == null) return "Produto não encontrado!";
        String made = isoDate(str(a, 5)), expires = isoDate(str(a, 6));
        int next = 1;
        for (JSONObject g : list("grades")) {
            if (g.getInt("PRODUTO") == a.getInt(0) && g.getInt("ESTOQUE") == a.getInt(2)
                    && g.getString("DESCRICAO").equalsIgnoreCase(str(a, 4))
                    && g.getString("FABRICACAO").equals(made) && g.getString("VALIDADE").equals(expires))
                return "equals";
            next = Math.max(next, g.getInt("CODIGO") + 1);
        }
        data.getJSONArray("grades").put(new JSONObject().put("CODIGO", next).put("PRODUTO", a.getInt(0))
                .put("ESTOQUE", a.getInt(2)).put("QUANTIDADE", a.getDouble(3)).put("DESCRICAO", str(a, 4))
                .put("FABRICACAO", made).put("VALIDADE", expires));
        return String.valueOf(next);
    }

    /** Sets the stock of every product with grades to the sum of its grades per warehouse. */
    private String updateStockOfGrades() throws Exception {
        for (JSONObject p : list("produtos")) {
            JSONObject stocks = new JSONObject();
            boolean any = false;
            for (JSONObject g : list("grades")) {
                if (g.getInt("PRODUTO") != p.getInt("CODIGO")) continue;
                String key = String.valueOf(g.getInt("ESTOQUE"));
                stocks.put(key, stocks.optDouble(key, 0) + g.getDouble("QUANTIDADE"));
                any = true;
            }
            if (any) p.put("ESTOQUES", stocks);
        }
        return "S";
    }

    private JSONObject productRow(JSONObject p) throws Exception {
        JSONObject row = new JSONObject(p.toString());
        row.put("GRUPO", name("grupos", p.getInt("GRUPO"))).put("MARCA", name("marcas", p.getInt("MARCA")))
                .put("ESTOQ1", total(p));
        return row;
    }

    private static double total(JSONObject p) throws Exception {
        JSONObject stocks = p.getJSONObject("ESTOQUES");
        double sum = 0;
        for (Iterator<String> keys = stocks.keys(); keys.hasNext(); ) {
            sum += stocks.getDouble(keys.next());
        }
        return sum;
    }

    private static JSONObject reader(Object[][] cols, List<JSONObject> rows) throws Exception {
        JSONArray table = new JSONArray(), values = new JSONArray();
        for (Object[] col : cols) {
            table.put(new JSONArray().put(col[0]).put(col[1]));
        }
        for (JSONObject r : rows) {
            JSONArray v = new JSONArray();
            for (Object[] col : cols) {
                String name = (String) col[0];
                if ((int) col[1] == STRING) v.put(r.optString(name, ""));
                else if ((int) col[1] == DOUBLE) v.put(r.getDouble(name));
                else v.put(r.getInt(name));
            }
            values.put(v);
        }
        return new JSONObject().put("table", table).put("rows", values);
    }

    private List<JSONObject> list(String name) throws Exception {
        JSONArray array = data.getJSONArray(name);
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            l.add(array.getJSONObject(i));
        }
        return l;
    }

    private JSONObject find(String list, int code) throws Exception {
        for (JSONObject o : list(list)) {
            if (o.getInt("CODIGO") == code) return o;
        }
        return null;
    }

    private JSONObject product(int code) throws Exception {
        return find("produtos", code);
    }

    private JSONObject grade(int code, int product) throws Exception {
        JSONObject g = find("grades", code);
        return g != null && g.getInt("PRODUTO") == product ? g : null;
    }

    private String name(String list, int code) throws Exception {
        JSONObject o = find(list, code);
        return o == null ? "" : o.getString("NOME");
    }

    /** A null input reads as "". */
    private static String str(JSONArray a, int i) throws Exception {
        return a.isNull(i) ? "" : a.getString(i);
    }

    /** "dd/MM/yyyy" as the app sends dates, kept as "yyyy-MM-dd" as it reads them; "" stays "". */
    private static String isoDate(String date) {
        if (date.isEmpty()) return "";
        String[] d = date.split("/");
        return d[2] + "-" + d[1] + "-" + d[0];
    }
}
