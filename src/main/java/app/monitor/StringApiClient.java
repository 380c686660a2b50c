/*
 * Issues order and purchase commands to the server and returns each raw response body as a UTF-8
 * string for the caller to parse. Each method wraps its argument in a JsonBox contract with a
 * fixed command code, starts a RequestClient and polls it on the calling thread for about ten
 * seconds before closing the connection. decodeBody turns a null response into a JSON string whose
 * RET_CODE is 16, so callers always receive text.
 */
package app.monitor;

import android.os.SystemClock;

import app.net.util.ConfigKeys;
import app.net.util.JsonBox;

import java.nio.charset.StandardCharsets;

public class StringApiClient {

    public String cancelOrder(String orderNo) {
        JsonBox contract = new JsonBox(ConfigKeys.COMMAND, 23);
        contract.put(ConfigKeys.VALUE, orderNo);

        RequestClient client = new RequestClient();
        client.startRequest(contract);
        int cnt = 0;
        // Sleeps 3 ms up to 3334 times, then closes the connection and decodes whatever
        // getResponse returns.
        while (!client.isFinished()) {
            ++cnt;
            SystemClock.sleep(3);
            if (cnt > 3333) {
                client.closeConnection();
                break;
            }
        }

        return decodeBody(client.getResponse());
    }

    public String queryOrder(String orderNo) {
        JsonBox contract = new JsonBox(ConfigKeys.COMMAND, 22);
        contract.put(ConfigKeys.VALUE, orderNo);

        RequestClient client = new RequestClient();
        client.startRequest(contract);
        int cnt = 0;
        while (!client.isFinished()) {
            ++cnt;
            SystemClock.sleep(3);
            if (cnt > 3333) {
                client.closeConnection();
                break;
            }
        }

        return decodeBody(client.getResponse());
    }

    public String verifyPurchase(JsonBox purchase) {
        JsonBox contract = new JsonBox(ConfigKeys.COMMAND, 15);
        // The box is serialized and sent as a string under DATA. cancelOrder and queryOrder send
        // their argument under VALUE instead.
        contract.put(ConfigKeys.DATA, purchase.toString());

        RequestClient client = new RequestClient();
        client.startRequest(contract);
        int cnt = 0;
        while (!client.isFinished()) {
            ++cnt;
            SystemClock.sleep(3);
            if (cnt > 3333) {
                client.closeConnection();
                break;
            }
        }

        return decodeBody(client.getResponse());
    }

    public String createOrder(JsonBox order) {
        JsonBox contract = new JsonBox(ConfigKeys.COMMAND, 21);
        contract.put(ConfigKeys.DATA, order.toString());

        RequestClient client = new RequestClient();
        client.startRequest(contract);
        int cnt = 0;
        while (!client.isFinished()) {
            ++cnt;
            SystemClock.sleep(3);
            if (cnt > 3333) {
                client.closeConnection();
                break;
            }
        }

        return decodeBody(client.getResponse());
    }

    /**
     * Makes no status check: a server error body is returned verbatim, and only a null body is
     * replaced, with a serialized box holding RET_CODE 16.
     */
    public final String decodeBody(byte[] bodyBs) {
        if (bodyBs == null) {
            return new JsonBox(ConfigKeys.RET_CODE, 16).toString();
        }

        return new String(bodyBs, StandardCharsets.UTF_8);
    }
}
