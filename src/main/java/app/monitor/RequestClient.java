package app.monitor;

import app.net.util.AppUtils;
import app.net.util.JsonBox;
import app.net.util.UserManager;

import com.meldarel.touch.base.BaseInfoLocal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends one request to the app's server and collects the reply off the calling thread. A frame
 * is the five msg_header values as bytes, the body's length as a 4-byte big-endian int and the
 * body, the JsonBox as UTF-8 text; the reply comes back in the same frame. getResponse gives the
 * reply's body, or null when none came.
 */
public class RequestClient {
    public volatile boolean finished;
    public volatile byte[] response;
    public volatile Socket socket;

    public void startRequest(JsonBox request) {
        new Thread(() -> send(request)).start();
    }

    public final void send(JsonBox request) {
        try (Socket s = new Socket()) {
            socket = s;
            String[] address = UserManager.sessionStore.getServerAddress().split(":");
            s.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 5000);
            s.setSoTimeout(10000);
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.write(header());
            out.writeInt(body.length);
            out.write(body);
            out.flush();
            DataInputStream in = new DataInputStream(s.getInputStream());
            in.readFully(new byte[5]);
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            response = reply;
        } catch (Exception e) {
            AppUtils.logError("request failed: " + e);
        } finally {
            finished = true;
        }
    }

    public static byte[] header() {
        return new byte[]{(byte) BaseInfoLocal.msgHeaderFirst, (byte) BaseInfoLocal.msgHeaderSecond,
                (byte) BaseInfoLocal.msgHeaderThird, (byte) BaseInfoLocal.msgHeaderFourth,
                (byte) BaseInfoLocal.msgHeaderFifth};
    }

    public boolean isFinished() {
        return finished;
    }

    public void closeConnection() {
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {
        }
        finished = true;
    }

    public byte[] getResponse() {
        return response;
    }
}
