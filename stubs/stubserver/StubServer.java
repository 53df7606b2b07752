/*
 * Every request is printed and recorded before any answer is built. A path under /overse/ passes
 * its remainder as an action to answer, which first sends and removes any reply a test set and
 * otherwise falls back to its own cases. Answers, payouts and withdrawals all run under the class
 * lock, so code holding StubServer.class holds back replies while requests are still recorded. A
 * withdrawal is refused for an unknown item, then for a used-up item, then for a short balance,
 * and only type 1 items lose residue.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's server (https on 127.0.0.2 ports 28095 and 9080, under /overse/) and the
 * reporting server (http on 127.0.0.1, 9080 under /ad-just/, 8082 /mvt), which cannot be had here.
 * It serves the configs, pays red packets and lucky draws into an in-memory balance and takes
 * withdrawals from it, answering {"code":0,"msg":"","data":...}; it accepts the reports, and prints
 * every request it gets. stubs/hosts points the SDK's server names at it. Its TLS key comes from
 * the JVM's javax.net.ssl.keyStore, which the build makes and the test JVM alone trusts.
 */
public class StubServer {
    private static final int[] HTTPS_PORTS = {28095, 9080};
    private static final int[] HTTP_PORTS = {9080, 8082};
    private static final String INIT_CONFIG = "{\"combineRules\":[{\"times\":[-1,-1],\"type\":1,\"rate\":2}],"
            + "\"forceCfgs\":[{\"times\":[2,-1],\"rate\":[2]}],"
            + "\"luckyDrawRules\":[{\"times\":[1,3],\"startScore\":20},{\"times\":[4,-1],\"startScore\":50}],"
            + "\"insertionConfig\":\"\",\"bidding\":true,\"showToast\":true,\"optimizePop\":false,\"busiOpen\":true,"
            + "\"fullVideoCount\":3,\"usToYnRate\":0.2,\"taiChiTop\":[0.01,0.02,0.05,0.1,0.2],\"taskNums\":[5,10,20]}";
    private static final String[] TASKS = {"0.3", "1", "5"};
    /** Withdrawal items: amount, type (1 is limited to its residue) and starting residue. */
    private static final String[] ITEM_AMOUNTS = {"1", "300"};
    private static final int[] ITEM_TYPES = {1, 0};
    private static final int[] ITEM_RESIDUES = {1, 99};

    private static final List<HttpServer> servers = new ArrayList<>();
    /** Every request received, as "METHOD path?query body UA=user-agent". */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static BigDecimal balance;
    private static int[] residues;
    /** Answers a test sets for an action, each sent once in place of the stand-in's own. */
    public static final Map<String, String> replies = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub-server: listening on 127.0.0.2 ports 28095 and 9080, 127.0.0.1 ports 9080 and 8082");
    }

    /**
     * Starts the servers once; each call sets the balance, the withdrawal items, the request list
     * and the test's answers back to their start.
     */
    public static synchronized void start() throws Exception {
        balance = BigDecimal.ZERO;
        residues = ITEM_RESIDUES.clone();
        requests.clear();
        replies.clear();
        if (!servers.isEmpty()) {
            return;
        }
        for (int port : HTTPS_PORTS) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.2", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            serve(server);
        }
        for (int port : HTTP_PORTS) {
            serve(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        }
    }

    private static void serve(HttpServer server) {
        server.createContext("/", StubServer::handle);
        server.start();
        servers.add(server);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body
                + " UA=" + exchange.getRequestHeaders().getFirst("User-Agent");
        System.out.println("stub-server: " + line);
        requests.add(line);
        String reply = path.startsWith("/overse/") ? answer(path.substring("/overse/".length()), JSON.parseObject(body)) : "ok";
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static synchronized String answer(String action, JSONObject params) {
        String reply = replies.remove(action);
        if (reply != null) {
            return reply;
        }
        switch (action) {
            case "osea/nre/init/config":
                return ok("", JSON.parseObject(INIT_CONFIG));
            case "osea/nr/rewardExplain/v1":
                return ok("", withdrawConfig());
            case "osea/nre/task/list":
                return ok("", String.join(",", TASKS));
            case "osea/nre/gate/show":
                return ok("", new JSONObject().fluentPut("amount", text(packetAmount(params.getIntValue("gateNumber")))));
            case "xigua/redpack/info/show/v1":
                return ok("", new JSONObject().fluentPut("amount", text(packetAmount(params.getIntValue("redPackType")))));
            case "osea/nre/gate/draw":
                return pay(packetAmount(params.getIntValue("gateNumber")), params.getIntValue("gateNumber"));
            case "osea/nre/gate/video":
                return pay(packetAmount(params.getIntValue("questionId")), params.getIntValue("questionId"));
            case "xigua/redpack/info/draw":
                return pay(packetAmount(params.getIntValue("redPackType")), 0);
            case "osea/nre/task/draw":
                int taskId = params.getIntValue("taskId");
                return taskId >= 0 && taskId < TASKS.length ? pay(new BigDecimal(TASKS[taskId]), 0) : error(100001, "unknown task");
            case "osea/nr/receive/v1":
                int count = params.getIntValue("rewardCount");
                BigDecimal value = BigDecimal.valueOf(5L * count);
                balance = balance.add(value);
                return ok("", new JSONObject().fluentPut("rewardId", count).fluentPut("rewardType", 1)
                        .fluentPut("rewardValue", text(value)).fluentPut("balance", text(balance)));
            case "overs/withdraw":
                return withdraw(params.getIntValue("n"));
            default:
                return error(100404, "unknown action " + action);
        }
    }

    /** A packet pays 10 for each gate, question or packet type number. */
    private static BigDecimal packetAmount(int number) {
        return BigDecimal.valueOf(10L * number);
    }

    private static String pay(BigDecimal amount, int gate) {
        balance = balance.add(amount);
        return ok("", new JSONObject().fluentPut("amount", text(amount)).fluentPut("balance", text(balance))
                .fluentPut("level", gate / 10 + 1).fluentPut("nextLevelTitleCount", 10 - gate % 10));
    }

    private static String withdraw(int id) {
        if (id < 1 || id > ITEM_AMOUNTS.length) {
            return error(100002, "unknown withdrawal item " + id);
        }
        BigDecimal amount = new BigDecimal(ITEM_AMOUNTS[id - 1]);
        if (residues[id - 1] == 0) {
            return error(100008, "this withdrawal has been used");
        }
        if (amount.compareTo(balance) > 0) {
            return error(100005, "balance " + text(balance) + " is below " + text(amount));
        }
        balance = balance.subtract(amount);
        if (ITEM_TYPES[id - 1] == 1) {
            residues[id - 1]--;
        }
        return ok("withdrawal of " + text(amount) + " accepted", new JSONObject());
    }

    private static JSONObject withdrawConfig() {
        JSONArray items = new JSONArray();
        for (int i = 0; i < ITEM_AMOUNTS.length; i++) {
            items.add(new JSONObject().fluentPut("id", i + 1).fluentPut("type", ITEM_TYPES[i])
                    .fluentPut("balance", ITEM_AMOUNTS[i]).fluentPut("residue", residues[i])
                    .fluentPut("daysUp", ITEM_TYPES[i]).fluentPut("daysLogin", 1).fluentPut("totalDdays", 0));
        }
        return new JSONObject().fluentPut("withdrawConfigs", items).fluentPut("titleCountConfig", "80")
                .fluentPut("dayCount", 0).fluentPut("nextLevelTitleCount", 10);
    }

    private static String text(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    private static String ok(String msg, Object data) {
        return new JSONObject().fluentPut("code", 0).fluentPut("msg", msg).fluentPut("data", data).toJSONString();
    }

    private static String error(int code, String msg) {
        return new JSONObject().fluentPut("code", code).fluentPut("msg", msg).toJSONString();
    }
}
