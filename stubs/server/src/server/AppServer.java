// Stand-in for the app's server, which cannot be had: a plain TCP server on 127.0.0.1 that answers every
// request frame the app sends (5 header bytes, 4-byte big-endian length, UTF-8 JSON; the reply repeats the
// header) from the in-memory state in ServerState. It also listens on the node ports of config.json
// (accept and close) so the app's ping and reachability checks see the nodes. It sends no mail: mails go
// to the log. Orders and purchases stay unpaid unless a test calls markOrderPaid / markPurchasePaid.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AppServer {

    final ServerSocket socket;
    final List<ServerSocket> nodeSockets = new ArrayList<>();
    final ServerState state;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
        new CountDownLatch(1).await();
    }

    /** Starts on 127.0.0.1:port (0 = a free port), with the nodes of stubs/server/config.json. */
    public static AppServer start(int port) throws IOException {
        return new AppServer(port);
    }

    AppServer(int port) throws IOException {
        Path file = Path.of("stubs/server/config.json");
        if (!Files.exists(file)) file = Path.of("config.json");
        JSONObject config = JSON.parseObject(Files.readString(file));
        config.remove("_comment");
        // every node gets a listener; a taken port is replaced by a free one, and the config says so
        for (Object each : config.getJSONArray("nodeInfo")) {
            JSONObject node = (JSONObject) each;
            ServerSocket nodeSocket;
            try {
                nodeSocket = listen(node.getIntValue("port"));
            } catch (BindException e) {
                nodeSocket = listen(0);
            }
            node.put("port", String.valueOf(nodeSocket.getLocalPort()));
            nodeSockets.add(nodeSocket);
            acceptLoop(nodeSocket, false);
        }
        state = new ServerState(config);
        socket = listen(port);
        acceptLoop(socket, true);
        log("listening on 127.0.0.1:" + port() + ", nodes " + config.getJSONArray("nodeInfo").size());
    }

    static ServerSocket listen(int port) throws IOException {
        return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    void acceptLoop(ServerSocket server, boolean answer) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    if (!answer) {
                        client.close();
                        continue;
                    }
                    Thread worker = new Thread(() -> serve(client));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    void serve(Socket client) {
        try (client) {
            client.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] header = new byte[5];
            in.readFully(header);
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            String request = new String(body, StandardCharsets.UTF_8);
            String reply = state.handle(request);
            log("<- " + shorten(request) + "  -> " + shorten(reply));
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            DataOutputStream os = new DataOutputStream(client.getOutputStream());
            os.write(header);
            os.writeInt(out.length);
            os.write(out);
            os.flush();
        } catch (Exception e) {
            log("connection: " + e);
        }
    }

    static String shorten(String text) {
        return text.length() > 300 ? text.substring(0, 300) + "..." : text;
    }

    static void log(String line) {
        System.out.println("[server] " + line);
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
            for (ServerSocket each : nodeSockets) each.close();
        } catch (IOException e) {
            log("stop: " + e);
        }
    }

    // ---- test hooks ----

    /** The last code mailed to this address (register, reset or redeem code), or null. */
    public String lastMailTo(String email) {
        return state.lastMailTo(email);
    }

    /** Marks an Alipay order paid and gives its account the product's level and days. */
    public void markOrderPaid(String orderNo) {
        state.markOrderPaid(orderNo);
    }

    /** Lets the next Google Play verification (COMMAND 15) of this purchase token succeed. */
    public void markPurchasePaid(String purchaseToken) {
        state.markPurchasePaid(purchaseToken);
    }

    /** Locks an account: its login and heartbeat then answer 38. */
    public void lockAccount(String email) {
        state.lockAccount(email);
    }

    /** "waiting", "paid", "cancelled", "expired", or null for an unknown order. */
    public String orderStatus(String orderNo) {
        return state.orderStatus(orderNo);
    }

    /** The account's level ("1", "5", "6", "7"), or null when not registered. */
    public String levelOf(String email) {
        return state.levelOf(email);
    }

    public int feedbackCount() {
        return state.feedbackCount();
    }

    public int deviceReportCount() {
        return state.deviceReportCount();
    }
}
