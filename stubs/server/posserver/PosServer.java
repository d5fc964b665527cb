/*
 * Stand-in for the restaurant's point-of-sale server, which is not part of this project and cannot be
 * had: a small working server with only what the GrandChef app calls. It keeps its data in memory,
 * loaded from stubs/server/dados.json, and computes every answer from it and from what the app sent:
 * - HTTP+JSON on the given address (the app's server address setting is "host:port");
 * - the sync socket on TCP 6219 (frames of a 4-byte big-endian length and a body);
 * - UDP discovery on 6220, when started with it (see stubs/netns.sh).
 * Run: java -cp target/test-classes:<android-all jar> posserver.PosServer HOST PORT [--discovery]
 */
package posserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers a point-of-sale client from one JSON data file: each HTTP request's query and form
 * fields go into one flat map, and the request is routed under this object's lock and answered as
 * JSON with status ok or error, or 404 for an unknown path; only the account and catalogue paths
 * work without the session cookie that login sets. Orders, stock entries and added clients exist
 * only in memory, and the reports are summed from them by month. The framed TCP listener answers
 * "heart" with "beat", relays order messages to other connections and records print and reopen
 * requests.
 */
public class PosServer {
    public static final int SYNC_PORT = 6219;
    public static final int DISCOVERY_PORT = 6220;
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String UPDATED = "2026-01-01 08:00:00";
    static final String[] ESTADOS = {"livre", "reservado", "ocupado", "fechamento"};

    private final JSONObject data;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    /** Orders, each with its local, state, items and time; open while "aberto". */
    public final List<JSONObject> orders = new ArrayList<>();
    /** Stock entries, each with product, quantity, price and time. */
    public final List<JSONObject> entries = new ArrayList<>();
    /** Print and reopen requests received on the sync socket, in order. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private int nextId = 1;
    private String host;
    private HttpServer http;
    private ServerSocket sync;
    private Thread accepting;
    private DatagramSocket discovery;

    public PosServer(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        PosServer server = new PosServer(new File(args.length > 3 ? args[3] : "stubs/server/dados.json"));
        server.start(args[0], Integer.parseInt(args[1]), args.length > 2 && args[2].equals("--discovery"));
        System.out.println("GrandChef stand-in server at " + server.getAddress());
    }

    /** Starts HTTP on host:httpPort (0 picks a free port), the sync socket and, if asked, discovery. */
    public synchronized void start(String host, int httpPort, boolean withDiscovery) throws IOException {
        this.host = host;
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
            http.createContext("/", this::serve);
            http.start();
        }
        startSync();
        if (withDiscovery) {
            discovery = new DatagramSocket(DISCOVERY_PORT);
            daemon(this::discover);
        }
    }

    /** Opens the sync socket again after stopSync(). */
    public synchronized void startSync() throws IOException {
        if (sync == null) {
            sync = new ServerSocket();
            sync.setReuseAddress(true);
            sync.bind(new InetSocketAddress(host, SYNC_PORT));
            final ServerSocket listening = sync;
            accepting = daemon(() -> accept(listening));
        }
    }

    /** Closes the sync socket, once its port is free again, and drops every connection on it. */
    public synchronized void stopSync() {
        close(sync);
        sync = null;
        try {
            if (accepting != null) {
                accepting.join(2000);
            }
        } catch (InterruptedException ignored) {
        }
        for (Connection c : connections) {
            close(c.socket);
        }
        connections.clear();
    }

    public synchronized void stop() {
        stopSync();
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (discovery != null) {
            discovery.close();
            discovery = null;
        }
    }

    public String getAddress() {
        return host + ":" + http.getAddress().getPort();
    }

    private static Thread daemon(Runnable run) {
        Thread t = new Thread(run);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- HTTP

    /** A refusal answered as {"status":"error","msg":...}. */
    static class Refusal extends Exception {
        Refusal(String msg) {
            super(msg);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        if (ex.getRequestMethod().equals("POST")) {
            parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
        }
        String sid = null;
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*")) {
            if (cookie.startsWith("PHPSESSID=")) {
                sid = cookie.substring("PHPSESSID=".length());
            }
        }
        JSONObject reply;
        try {
            synchronized (this) {
                reply = route(ex.getRequestURI().getPath(), params, sid, ex);
            }
            if (reply == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
        } catch (Refusal r) {
            reply = new JSONObject();
            put(reply, "status", "error");
            put(reply, "msg", r.getMessage());
        } catch (Exception e) {
            reply = new JSONObject();
            put(reply, "status", "error");
            put(reply, "msg", "Falha no servidor: " + e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Form fields keep their PHP-style names, e.g. "pedidos[0][produtoid]"; a bare name is empty. */
    static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private JSONObject route(String path, Map<String, String> p, String sid, HttpExchange ex) throws Exception {
        switch (path) {
            case "/app/conta/status":
                return access(sid == null ? null : sessions.get(sid));
            case "/app/conta/entrar":
                return login(p, ex);
            case "/app/categoria/listar":
                return list("categorias", categories());
            case "/app/produto/listar":
                return list("produtos", products(p));
            case "/app/produto/procurar":
                return list("produtos", search(p));
            case "/app/composicao/listar":
                return list("composicoes", compositions(p));
            case "/app/grupo/listar":
                return list("grupos", groups(p));
            case "/app/pacote/listar":
                return list("pacotes", options(p));
        }
        JSONObject employee = sid == null ? null : sessions.get(sid);
        if (employee == null) {
            throw new Refusal("Sessão expirada, entre novamente");
        }
        switch (path) {
            case "/app/mesa/listar":
                return list("mesas", locals("mesas", "mesa".equals(p.get("ordenar"))));
            case "/app/comanda/listar":
                return list("comandas", locals("comandas", "comanda".equals(p.get("ordenar"))));
            case "/app/pedido/listar":
                return orderItems(p);
            case "/app/pedido/":
                return sendOrder(p, employee);
            case "/app/cliente/procurar":
                return list("clientes", clients(p));
            case "/app/cliente/":
                return register(p);
            case "/app/estoque/":
                return stockEntry(p, employee);
            case "/app/relatorio/resumo":
                return summary(month(p, employee));
            case "/app/relatorio/faturamento":
                return put(ok(), "mensal", monthly(month(p, employee)));
        }
        return null;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A copy of the given keys, JSON null for those that the source lacks. */
    static JSONObject pick(JSONObject source, String... keys) {
        JSONObject o = new JSONObject();
        for (String key : keys) {
            put(o, key, source.opt(key));
        }
        return o;
    }

    private static void require(JSONObject employee, String permission, String refusal) throws Refusal {
        if (!employee.optJSONArray("permissoes").toString().contains("\"" + permission + "\"")) {
            throw new Refusal(refusal);
        }
    }

    static JSONObject ok() {
        return put(new JSONObject(), "status", "ok");
    }

    private static JSONObject list(String key, List<JSONObject> items) {
        return put(ok(), key, new JSONArray(items));
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    private List<JSONObject> all(String key) {
        return objects(data.optJSONArray(key));
    }

    private JSONObject find(String key, int id) {
        for (JSONObject o : all(key)) {
            if (o.optInt("id") == id) {
                return o;
            }
        }
        return null;
    }

    private static String required(Map<String, String> p, String name) throws Refusal {
        String value = p.get(name);
        if (value == null || value.trim().isEmpty()) {
            throw new Refusal("Campo obrigatório não informado: " + name);
        }
        return value.trim();
    }

    private static int number(Map<String, String> p, String name) throws Refusal {
        try {
            return Integer.parseInt(required(p, name));
        } catch (NumberFormatException e) {
            throw new Refusal("Valor inválido para " + name);
        }
    }

    private static BigDecimal decimal(String value, String name) throws Refusal {
        try {
            return new BigDecimal(value.trim());
        } catch (RuntimeException e) {
            throw new Refusal("Valor inválido para " + name);
        }
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    // ---------------------------------------------------------------- access

    private JSONObject access(JSONObject employee) {
        JSONObject reply = ok();
        put(reply, "versao", data.optInt("versao"));
        // The device licence is issued by the real server only; this one validates no device.
        put(reply, "validacao", "");
        put(reply, "permissoes", employee == null ? new JSONArray() : employee.optJSONArray("permissoes"));
        if (employee != null) {
            put(reply, "funcionario", employee.optInt("id"));
            put(reply, "autologout", employee.optBoolean("autologout"));
            put(reply, "cliente", employee.optInt("id"));
            JSONObject usuario = put(new JSONObject(), "nome", employee.optString("nome"));
            put(reply, "info", put(new JSONObject(), "usuario", usuario));
        }
        return reply;
    }

    private JSONObject login(Map<String, String> p, HttpExchange ex) throws Refusal {
        String usuario = required(p, "usuario");
        String senha = required(p, "senha");
        for (JSONObject employee : all("funcionarios")) {
            if (employee.optString("login").equals(usuario) && employee.optString("senha").equals(senha)) {
                String sid = UUID.randomUUID().toString().replace("-", "");
                sessions.put(sid, employee);
                ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; Path=/");
                return access(employee);
            }
        }
        throw new Refusal("Usuário ou senha incorretos");
    }

    // ---------------------------------------------------------------- catalogue

    private List<JSONObject> categories() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : all("categorias")) {
            JSONObject o = put(new JSONObject(), "id", c.optInt("id"));
            put(o, "descricao", c.optString("descricao"));
            put(o, "dataatualizacao", UPDATED);
            put(o, "imagemurl", c.opt("imagemurl"));
            list.add(o);
        }
        return list;
    }

    private JSONObject product(JSONObject p) {
        JSONObject o = put(new JSONObject(), "id", p.optInt("id"));
        put(o, "descricao", p.optString("descricao"));
        put(o, "detalhes", p.opt("detalhes"));
        put(o, "precovenda", p.optString("precovenda"));
        put(o, "tipo", p.optString("tipo"));
        put(o, "divisivel", p.optString("divisivel"));
        put(o, "dataatualizacao", UPDATED);
        put(o, "conteudo", p.optDouble("conteudo"));
        put(o, "estoque", p.optDouble("estoque"));
        put(o, "unidade", p.optString("unidade"));
        put(o, "imagemurl", p.opt("imagemurl"));
        return o;
    }

    private List<JSONObject> products(Map<String, String> p) throws Refusal {
        int categoria = number(p, "categoria");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject produto : all("produtos")) {
            if (produto.optInt("categoriaid") == categoria) {
                list.add(product(produto));
            }
        }
        return list;
    }

    /**
     * Matches the text in the description, or the code as the product id or bar code. The menu
     * search leaves out ingredients (no category); the stock search takes only stocked products.
     */
    private List<JSONObject> search(Map<String, String> p) throws Refusal {
        String busca = required(p, "busca").toLowerCase();
        boolean stock = "1".equals(p.get("estoque"));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject produto : all("produtos")) {
            boolean match = produto.optString("descricao").toLowerCase().contains(busca)
                    || String.valueOf(produto.optInt("id")).equals(busca)
                    || produto.optString("codigobarras").equals(busca);
            boolean kind = stock ? produto.optString("tipo").equals("Produto") : produto.optInt("categoriaid") != 0;
            if (match && kind) {
                list.add(product(produto));
            }
        }
        if ("1".equals(p.get("primeiro")) && list.size() > 1) {
            return list.subList(0, 1);
        }
        return list;
    }

    /** The removable (Opcional) and the extra (Adicional) components of a product, as asked. */
    private List<JSONObject> compositions(Map<String, String> p) throws Refusal {
        int produto = number(p, "produto");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : all("composicoes")) {
            String tipo = c.optString("tipo");
            boolean wanted = tipo.equals("Opcional") ? "1".equals(p.get("selecionaveis"))
                    : tipo.equals("Adicional") && "1".equals(p.get("adicionais"));
            if (c.optInt("composicaoid") == produto && wanted) {
                JSONObject component = find("produtos", c.optInt("produtoid"));
                JSONObject o = put(new JSONObject(), "id", c.optInt("id"));
                put(o, "composicaoid", produto);
                put(o, "produtoid", component.optInt("id"));
                put(o, "quantidade", c.optDouble("quantidade"));
                put(o, "tipo", tipo);
                put(o, "valor", c.optString("valor"));
                put(o, "ativa", "Y");
                put(o, "produtodescricao", component.optString("descricao"));
                put(o, "produtoabreviacao", component.opt("abreviacao"));
                put(o, "produtoconteudo", component.optDouble("conteudo"));
                put(o, "produtodataatualizacao", UPDATED);
                put(o, "unidadesigla", component.optString("unidade"));
                put(o, "imagemurl", component.opt("imagemurl"));
                list.add(o);
            }
        }
        return list;
    }

    private List<JSONObject> groups(Map<String, String> p) throws Refusal {
        int produto = number(p, "produto");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject g : all("grupos")) {
            if (g.optInt("produtoid") == produto) {
                list.add(pick(g, "id", "produtoid", "descricao", "multiplo", "tipo",
                        "quantidademinima", "quantidademaxima", "funcao", "grupoassociadoid"));
            }
        }
        return list;
    }

    /** The options of a package product, described by the products they stand for. */
    private List<JSONObject> options(Map<String, String> p) throws Refusal {
        int produto = number(p, "produto");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : all("pacotes")) {
            if (o.optInt("pacoteid") != produto) {
                continue;
            }
            JSONObject item = find("produtos", o.optInt("produtoid"));
            JSONObject r = put(new JSONObject(), "id", o.optInt("id"));
            put(r, "pacoteid", produto);
            put(r, "grupoid", o.optInt("grupoid"));
            put(r, "produtoid", item == null ? null : item.optInt("id"));
            put(r, "propriedadeid", o.opt("propriedadeid"));
            put(r, "descricao", o.optString("descricao", item == null ? "" : item.optString("descricao")));
            put(r, "abreviacao", o.opt("abreviacao"));
            put(r, "detalhes", item == null ? null : item.opt("detalhes"));
            put(r, "associacaoid", o.opt("associacaoid"));
            put(r, "quantidademinima", o.optInt("quantidademinima"));
            put(r, "quantidademaxima", o.optInt("quantidademaxima"));
            put(r, "valor", o.optString("valor"));
            put(r, "precobase", item == null ? "0" : item.optString("precovenda"));
            put(r, "selecionado", o.optString("selecionado", "N"));
            put(r, "produtotipo", item == null ? null : item.optString("tipo"));
            put(r, "produtoconteudo", item == null ? null : item.optDouble("conteudo"));
            put(r, "unidadesigla", item == null ? null : item.optString("unidade"));
            put(r, "imagemurl", item == null ? null : item.opt("imagemurl"));
            put(r, "dataatualizacao", UPDATED);
            list.add(r);
        }
        return list;
    }

    // ---------------------------------------------------------------- tables, cards and orders

    private JSONObject openOrder(String tipo, int local) {
        for (JSONObject order : orders) {
            if (order.optBoolean("aberto") && order.optString("tipo").equals(tipo) && order.optInt("local") == local) {
                return order;
            }
        }
        return null;
    }

    /** By number, or by the attendant of the open order (free places last). */
    private List<JSONObject> locals(String key, boolean byNumber) {
        String tipo = key.equals("mesas") ? "mesa" : "comanda";
        List<JSONObject> list = new ArrayList<>();
        Map<JSONObject, Integer> attendant = new HashMap<>();
        for (JSONObject l : all(key)) {
            JSONObject order = openOrder(tipo, l.optInt("id"));
            JSONObject o = put(new JSONObject(), "id", l.optInt("id"));
            put(o, "nome", l.optString("nome"));
            put(o, "estado", order == null ? "livre" : order.optString("estado"));
            if (tipo.equals("mesa")) {
                JSONObject junta = l.has("juntaid") ? find(key, l.optInt("juntaid")) : null;
                put(o, "juntaid", junta == null ? null : junta.optInt("id"));
                put(o, "juntanome", junta == null ? null : junta.optString("nome"));
            } else {
                JSONObject cliente = l.has("clienteid") ? find("clientes", l.optInt("clienteid")) : null;
                put(o, "cliente", cliente == null ? null : (cliente.optString("nome") + " " + cliente.optString("sobrenome")).trim());
                put(o, "fone1", cliente == null ? null : cliente.optString("fone1"));
                put(o, "mesaid", l.optInt("mesaid") == 0 ? null : String.valueOf(l.optInt("mesaid")));
                put(o, "observacao", l.opt("observacao"));
            }
            attendant.put(o, order == null ? Integer.MAX_VALUE : order.optInt("funcionario"));
            list.add(o);
        }
        list.sort(byNumber ? Comparator.comparingInt((JSONObject o) -> o.optInt("id")) : Comparator.comparing(attendant::get));
        return list;
    }

    private JSONObject local(Map<String, String> p) throws Refusal {
        String tipo = required(p, "tipo");
        if (!tipo.equals("mesa") && !tipo.equals("comanda")) {
            throw new Refusal("Tipo de pedido inválido");
        }
        JSONObject local = find(tipo + "s", number(p, tipo));
        if (local == null) {
            throw new Refusal(tipo.equals("mesa") ? "Mesa não encontrada" : "Comanda não encontrada");
        }
        return local;
    }

    private JSONObject orderItems(Map<String, String> p) throws Refusal {
        String tipo = required(p, "tipo");
        JSONObject order = openOrder(tipo, local(p).optInt("id"));
        List<JSONObject> items = order == null ? new ArrayList<>() : objects(order.optJSONArray("itens"));
        BigDecimal total = BigDecimal.ZERO;
        for (JSONObject item : items) {
            total = total.add(lineTotal(item));
        }
        return put(list("pedidos", items), "total", total.doubleValue());
    }

    static BigDecimal lineTotal(JSONObject item) {
        return new BigDecimal(item.optString("preco")).multiply(BigDecimal.valueOf(item.optDouble("quantidade")));
    }

    /**
     * Takes the cart's lines (pedidos[i]) into the open order of a table or card, opening one if
     * needed; without lines it opens or edits a card with its client, table and notes.
     */
    private JSONObject sendOrder(Map<String, String> p, JSONObject employee) throws Refusal {
        JSONObject local = local(p);
        String tipo = p.get("tipo");
        require(employee, tipo.equals("mesa") ? "PedidoMesa" : "PedidoComanda", "Sem permissão para lançar pedidos em " + tipo + "s");
        List<JSONObject> items = items(p, tipo, local.optInt("id"));
        boolean changed = false;
        if (!p.containsKey("pedidos[0][produtoid]")) {
            if (!tipo.equals("comanda")) {
                throw new Refusal("Nenhum produto no pedido");
            }
            editCard(local, p);
            changed = true;
        }
        JSONObject order = openOrder(tipo, local.optInt("id"));
        boolean created = order == null;
        if (created) {
            order = put(new JSONObject(), "id", nextId++);
            put(order, "tipo", tipo);
            put(order, "local", local.optInt("id"));
            put(order, "funcionario", employee.optInt("id"));
            put(order, "aberto", true);
            put(order, "estado", "ocupado");
            put(order, "datahora", LocalDateTime.now().format(DATE_TIME));
            put(order, "itens", new JSONArray());
            orders.add(order);
        }
        Integer header = null;
        for (JSONObject item : items) {
            put(item, "id", nextId++);
            if (item.remove("filho") != null) {
                put(item, "produtopedidoid", header);
            } else if (item.optString("produtotipo").equals("Pacote")) {
                header = item.optInt("id");
            }
            order.optJSONArray("itens").put(item);
        }
        if (changed) {
            broadcast(put(put(put(new JSONObject(), "cmd", "comandas"), "id", local.optInt("id")), "action", "alteracao"), null);
        }
        JSONObject reply = put(ok(), "id", order.optInt("id"));
        put(reply, "created", created);
        put(reply, "changed", changed && !created);
        put(reply, "added", items.size());
        put(reply, "queue", created && data.optBoolean("imprimirsenha"));
        put(reply, "estado", order.optString("estado"));
        return reply;
    }

    private void editCard(JSONObject card, Map<String, String> p) throws Refusal {
        String fone = digits(p.get("cliente"));
        Integer clienteId = null;
        if (!fone.isEmpty()) {
            List<JSONObject> found = clients(Map.of("busca", fone));
            if (found.isEmpty()) {
                throw new Refusal("Cliente não encontrado");
            }
            clienteId = found.get(0).optInt("id");
        }
        int mesa = p.get("mesa") == null || p.get("mesa").isEmpty() ? 0 : number(p, "mesa");
        if (mesa != 0 && find("mesas", mesa) == null) {
            throw new Refusal("Mesa não encontrada");
        }
        if (clienteId == null) {
            card.remove("clienteid");
        } else {
            put(card, "clienteid", clienteId);
        }
        put(card, "mesaid", mesa);
        put(card, "observacao", p.get("descricao") == null || p.get("descricao").isEmpty() ? null : p.get("descricao"));
    }

    /** Reads and prices the lines; nothing is stored unless every line is good. */
    private List<JSONObject> items(Map<String, String> p, String tipo, int localId) throws Refusal {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; p.containsKey("pedidos[" + i + "][produtoid]"); i++) {
            String at = "pedidos[" + i + "]";
            JSONObject produto = find("produtos", number(p, at + "[produtoid]"));
            if (produto == null) {
                throw new Refusal("Produto não encontrado");
            }
            double quantidade = decimal(required(p, at + "[quantidade]"), "quantidade").doubleValue();
            if (quantidade <= 0) {
                throw new Refusal("Quantidade inválida para " + produto.optString("descricao"));
            }
            BigDecimal preco = new BigDecimal(produto.optString("precovenda"));
            if (p.containsKey(at + "[preco]")) {
                preco = decimal(p.get(at + "[preco]"), "preco");
            } else {
                for (int j = 0; p.containsKey(at + "[formacoes][" + j + "][tipo]"); j++) {
                    String id = p.get(at + "[formacoes][" + j + "][composicaoid]");
                    JSONObject c = id == null ? null : find("composicoes", Integer.parseInt(id));
                    if (c != null) {
                        BigDecimal valor = new BigDecimal(c.optString("valor"));
                        preco = c.optString("tipo").equals("Adicional") ? preco.add(valor) : preco.subtract(valor);
                    }
                }
            }
            JSONObject item = put(new JSONObject(), "produtopedidoid", null);
            // A child of a package names the header by its local id, which the server never got:
            // it belongs to the nearest package line before it.
            if (p.containsKey(at + "[produtopedidoid]")) {
                put(item, "filho", true);
            }
            put(item, "tipo", tipo.equals("mesa") ? "Mesa" : "Comanda");
            put(item, "mesaid", tipo.equals("mesa") ? localId : null);
            put(item, "comandaid", tipo.equals("comanda") ? localId : null);
            put(item, "produtoid", produto.optInt("id"));
            put(item, "produtotipo", produto.optString("tipo"));
            put(item, "produtodescricao", produto.optString("descricao"));
            put(item, "produtoconteudo", produto.optDouble("conteudo"));
            put(item, "unidadesigla", produto.optString("unidade"));
            put(item, "preco", money(preco));
            put(item, "quantidade", quantidade);
            put(item, "precovenda", money(preco));
            put(item, "porcentagem", 0);
            put(item, "detalhes", emptyToNull(p.get(at + "[detalhes]")));
            put(item, "descricao", emptyToNull(p.get(at + "[descricao]")));
            put(item, "imagemurl", produto.opt("imagemurl"));
            put(item, "produtodataatualizacao", UPDATED);
            put(item, "datahora", LocalDateTime.now().format(DATE_TIME));
            items.add(item);
        }
        return items;
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    // ---------------------------------------------------------------- clients and stock

    private List<JSONObject> clients(Map<String, String> p) throws Refusal {
        String busca = required(p, "busca");
        String fone = digits(busca);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : all("clientes")) {
            boolean match = fone.isEmpty()
                    ? (c.optString("nome") + " " + c.optString("sobrenome")).toLowerCase().contains(busca.toLowerCase())
                    : fone.equals(c.optString("fone1")) || fone.equals(c.optString("fone2"));
            if (match) {
                list.add(client(c));
            }
        }
        return list;
    }

    private static JSONObject client(JSONObject c) {
        return pick(c, "id", "tipo", "genero", "nome", "sobrenome", "fone1", "fone2");
    }

    private JSONObject register(Map<String, String> p) throws Refusal {
        String nome = required(p, "cliente[nome]");
        String fone1 = digits(required(p, "cliente[fone1]"));
        if (fone1.length() < 8) {
            throw new Refusal("Telefone inválido");
        }
        if (!clients(Map.of("busca", fone1)).isEmpty()) {
            throw new Refusal("Já existe um cliente com o telefone " + fone1);
        }
        JSONObject c = put(new JSONObject(), "id", all("clientes").stream().mapToInt(o -> o.optInt("id")).max().orElse(0) + 1);
        put(c, "tipo", p.getOrDefault("cliente[tipo]", "Fisica"));
        put(c, "genero", p.get("cliente[genero]"));
        put(c, "nome", nome);
        put(c, "sobrenome", emptyToNull(p.get("cliente[sobrenome]")));
        put(c, "fone1", fone1);
        put(c, "fone2", emptyToNull(digits(p.get("cliente[fone2]"))));
        put(c, "email", emptyToNull(p.get("cliente[email]")));
        put(c, "cpf", emptyToNull(p.get("cliente[cpf]")));
        data.optJSONArray("clientes").put(c);
        return put(ok(), "cliente", client(c));
    }

    private JSONObject stockEntry(Map<String, String> p, JSONObject employee) throws Refusal {
        require(employee, "Estoque", "Sem permissão para lançar estoque");
        JSONObject produto = find("produtos", number(p, "estoque[produtoid]"));
        if (produto == null) {
            throw new Refusal("Produto não encontrado");
        }
        if (!"Entrada".equals(p.get("estoque[tipomovimento]"))) {
            throw new Refusal("Tipo de movimento inválido");
        }
        BigDecimal quantidade = decimal(required(p, "estoque[quantidade]"), "quantidade");
        BigDecimal preco = decimal(required(p, "estoque[precocompra]"), "preço de compra");
        if (quantidade.signum() <= 0 || preco.signum() < 0) {
            throw new Refusal("Quantidade ou preço inválido");
        }
        for (String date : new String[]{"estoque[datafabricacao]", "estoque[datavencimento]"}) {
            if (p.get(date) != null && !p.get(date).isEmpty()) {
                try {
                    LocalDate.parse(p.get(date));
                } catch (RuntimeException e) {
                    throw new Refusal("Data inválida: " + p.get(date));
                }
            }
        }
        put(produto, "estoque", produto.optDouble("estoque") + quantidade.doubleValue());
        JSONObject entry = put(new JSONObject(), "produtoid", produto.optInt("id"));
        put(entry, "quantidade", quantidade.doubleValue());
        put(entry, "valor", quantidade.multiply(preco).doubleValue());
        put(entry, "datahora", LocalDateTime.now().format(DATE_TIME));
        entries.add(entry);
        return ok();
    }

    // ---------------------------------------------------------------- reports

    private YearMonth month(Map<String, String> p, JSONObject employee) throws Refusal {
        require(employee, "RelatorioFluxo", "Sem permissão para ver relatórios");
        int mes = number(p, "mes");
        if (mes > 0) {
            throw new Refusal("Mês inválido");
        }
        return YearMonth.now().plusMonths(mes);
    }

    private static boolean in(JSONObject o, YearMonth month) {
        return YearMonth.from(LocalDateTime.parse(o.optString("datahora"), DATE_TIME)).equals(month);
    }

    /** Sales of the month, by the local's kind when one is given. */
    private double sales(YearMonth month, String tipo) {
        BigDecimal total = BigDecimal.ZERO;
        for (JSONObject order : orders) {
            if (tipo == null || order.optString("tipo").equals(tipo)) {
                for (JSONObject item : objects(order.optJSONArray("itens"))) {
                    if (in(item, month)) {
                        total = total.add(lineTotal(item));
                    }
                }
            }
        }
        return total.doubleValue();
    }

    /** The month and the three before it, newest first: DashboardActivity colours four bars. */
    private JSONArray monthly(YearMonth month) {
        JSONArray mensal = new JSONArray();
        for (int i = 0; i < 4; i++) {
            YearMonth m = month.minusMonths(i);
            JSONObject o = put(new JSONObject(), "mes", String.format("%02d/%d", m.getMonthValue(), m.getYear()));
            mensal.put(put(o, "total", sales(m, null)));
        }
        return mensal;
    }

    /**
     * The month's sales against the previous month's as the goal. Open orders are not paid yet,
     * so the whole month's sales stand as "conta".
     */
    private JSONObject summary(YearMonth month) {
        double atual = sales(month, null);
        double anterior = sales(month.minusMonths(1), null);
        double despesas = 0;
        for (JSONObject entry : entries) {
            if (in(entry, month)) {
                despesas += entry.optDouble("valor");
            }
        }
        boolean current = month.equals(YearMonth.now());
        double elapsed = current ? (double) LocalDate.now().getDayOfMonth() / month.lengthOfMonth() : 1;

        JSONObject tipo = put(new JSONObject(), "mesa", sales(month, "mesa"));
        put(tipo, "comanda", sales(month, "comanda"));
        put(tipo, "avulso", 0);
        put(tipo, "entrega", 0);
        JSONObject vendas = put(put(new JSONObject(), "total", atual), "tipo", tipo);

        JSONObject faturamento = put(new JSONObject(), "atual", atual);
        put(faturamento, "base", anterior);
        put(faturamento, "estimado", atual / elapsed);
        put(faturamento, "anterior", anterior);
        put(faturamento, "restante", anterior - atual);
        put(faturamento, "alcancado", anterior > 0 ? atual * 100 / anterior : 100);
        put(faturamento, "metrica", elapsed * 100);
        JSONArray pagamentos = new JSONArray();
        pagamentos.put(put(put(new JSONObject(), "tipo", "conta"), "total", atual));
        put(faturamento, "pagamentos", pagamentos);
        put(faturamento, "mensal", monthly(month));

        JSONObject reply = put(ok(), "receitas", atual);
        put(reply, "despesas", despesas);
        put(reply, "vendas", vendas);
        return put(reply, "faturamento", faturamento);
    }

    // ---------------------------------------------------------------- sync socket

    private class Connection {
        final Socket socket;
        final DataOutputStream out;
        JSONObject auth;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void send(String body) {
            try {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                close(socket);
            }
        }
    }

    private void accept(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                Connection c = new Connection(listening.accept());
                connections.add(c);
                daemon(() -> read(c));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Connection c) {
        try {
            DataInputStream in = new DataInputStream(c.socket.getInputStream());
            while (true) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                String message = new String(body, StandardCharsets.UTF_8);
                if (message.equals("heart")) {
                    c.send("beat");
                } else {
                    handle(c, new JSONObject(message));
                }
            }
        } catch (IOException | JSONException e) {
            connections.remove(c);
            close(c.socket);
        }
    }

    /** Sends to every connection but the one given. */
    private void broadcast(JSONObject message, Connection except) {
        for (Connection c : connections) {
            if (c != except) {
                c.send(message.toString());
            }
        }
    }

    private void handle(Connection c, JSONObject m) throws JSONException {
        switch (m.getString("cmd")) {
            case "autenticacao":
                c.auth = m;
                break;
            case "pedidos":
                broadcast(m, c);
                break;
            case "imprimir":
                requests.add(m);
                if (m.getString("action").equals("servicos")) {
                    JSONObject confirm = put(new JSONObject(), "cmd", "confirmacao");
                    put(confirm, "id", m.getInt("packetid"));
                    c.send(put(confirm, "action", "imprimir").toString());
                } else if (m.getString("action").equals("conta")) {
                    closing(m.getInt("mesa"), m.getInt("comanda"));
                }
                break;
            case "reopenOrder":
                requests.add(m);
                break;
        }
    }

    /** A printed bill puts the open order in closing, and every client hears of it. */
    private synchronized void closing(int mesa, int comanda) {
        JSONObject order = mesa != 0 ? openOrder("mesa", mesa) : openOrder("comanda", comanda);
        if (order == null) {
            return;
        }
        put(order, "estado", ESTADOS[3]);
        JSONObject m = put(new JSONObject(), "cmd", "pedidos");
        put(m, "id", order.optInt("id"));
        put(m, "mesa", mesa);
        put(m, "comanda", comanda);
        put(m, "estado", ESTADOS[3]);
        broadcast(put(m, "action", "estado"), null);
    }

    // ---------------------------------------------------------------- discovery

    private void discover() {
        byte[] buffer = new byte[1024];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                JSONObject m = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                if (m.optString("cmd").equals("discover") && m.optString("application").equalsIgnoreCase("GrandChef")) {
                    JSONObject reply = put(new JSONObject(), "application", "GrandChef");
                    put(reply, "ip", getAddress());
                    put(reply, "computer", data.optString("computador"));
                    byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
                    discovery.send(new DatagramPacket(bytes, bytes.length, packet.getAddress(), packet.getPort()));
                }
            } catch (IOException | JSONException e) {
                if (discovery == null || discovery.isClosed()) {
                    return;
                }
            }
        }
    }
}
