/*
 * Sends feedback queries and submissions as JsonBox command contracts through RequestClient,
 * polling each request to completion on the calling thread, then turns the response bytes into an
 * int status. queryFeedback also fills feedbackList, which getFeedbackList returns afterward.
 * Status 0 means success, a nonzero server code is passed through, and fixed local codes mark a
 * missing body, an empty reply box or a non-numeric code.
 */
package app.monitor;

import android.os.SystemClock;

import app.net.util.AppUtils;
import app.net.util.ConfigKeys;
import app.net.util.JsonBox;

import com.meldarel.touch.pojo.FeedbackVO;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class FeedbackService2 {
    /**
     * Replaced only on parseFeedbackList paths that return 0 and left untouched when it returns
     * nonzero, so it may hold an earlier query's list or still be null.
     */
    public List<FeedbackVO> feedbackList;

    public int queryFeedback(String email) {
        JsonBox currContract = new JsonBox(ConfigKeys.COMMAND, 12);
        JsonBox dataBox = new JsonBox();
        dataBox.put(ConfigKeys.EMAIL, email);
        // The payload travels as a serialized JSON string under DATA, not as a nested object.
        currContract.put(ConfigKeys.DATA, dataBox.toString());

        RequestClient rClient = new RequestClient();
        rClient.startRequest(currContract);
        int cnt = 0;
        // Blocks the caller with 3 ms sleeps up to 3334 times, at least about ten seconds, before
        // closing the connection; the response is then read in whatever state it is.
        while (!rClient.isFinished()) {
            ++cnt;
            SystemClock.sleep(3);
            if (cnt > 3333) {
                rClient.closeConnection();
                break;
            }
        }

        byte[] backData = rClient.getResponse();
        return parseFeedbackList(backData);
    }

    public int submitFeedback(String email, String type, String content, String peerInfo) {
        JsonBox currContract = new JsonBox(ConfigKeys.COMMAND, 11);
        JsonBox dataBox = new JsonBox();
        dataBox.put(ConfigKeys.EMAIL, email);
        dataBox.put(ConfigKeys.TYPE, type);
        dataBox.put(ConfigKeys.CONTENT, content);
        dataBox.put(ConfigKeys.PEER_INFO, peerInfo);
        currContract.put(ConfigKeys.DATA, dataBox.toString());

        RequestClient rClient = new RequestClient();
        rClient.startRequest(currContract);
        int cnt = 0;
        while (!rClient.isFinished()) {
            ++cnt;
            SystemClock.sleep(3);
            if (cnt > 3333) {
                rClient.closeConnection();
                break;
            }
        }

        byte[] backData = rClient.getResponse();
        return parseSubmitResult(backData);
    }

    /**
     * Returns 16 when no bytes arrived, 5 when the decoded box is empty, 21 when RET_CODE is not
     * numeric, and otherwise the server code itself, so 0 only on success.
     */
    public final int parseSubmitResult(byte[] backData) {
        if (backData == null) {
            return 16;
        }
        String rdStr = new String(backData, Charset.forName("utf-8"));
        JsonBox retBox = new JsonBox(rdStr);
        if (retBox.isEmpty()) {
            return 5;
        }

        String retCodeStr = retBox.getString(ConfigKeys.RET_CODE);
        if (!AppUtils.isNumeric(retCodeStr)) {
            return 21;
        }
        int retCode = Integer.valueOf(retCodeStr);
        if (retCode != 0) {
            return retCode;
        }

        return 0;
    }

    public List<FeedbackVO> getFeedbackList() {
        return feedbackList;
    }

    /**
     * Same checks as parseSubmitResult, except that a non-numeric code gives 5; it then reads DATA
     * as a nested JSON string and takes its FEEDBACKS field as tab-delimited text.
     */
    public final int parseFeedbackList(byte[] backData) {
        if (backData == null) {
            return 16;
        }
        String rdStr = new String(backData, Charset.forName("utf-8"));
        JsonBox retBox = new JsonBox(rdStr);
        if (retBox.isEmpty()) {
            return 5;
        }

        String retCodeStr = retBox.getString(ConfigKeys.RET_CODE);
        if (!AppUtils.isNumeric(retCodeStr)) {
            return 5;
        }
        int retCode = Integer.valueOf(retCodeStr);
        if (retCode != 0) {
            return retCode;
        }
        JsonBox dataBox = new JsonBox(retBox.getString(ConfigKeys.DATA));
        if (dataBox.isEmpty()) {
            return 5;
        }
        String inDataStr = dataBox.getString(ConfigKeys.FEEDBACKS);
        if (inDataStr == null) {
            return 5;
        }
        // An empty FEEDBACKS string is a valid empty result, distinct from a missing field, which
        // returns 5.
        if (inDataStr.isEmpty()) {
            feedbackList = new ArrayList<FeedbackVO>();
            return 0;
        }

        // records are separated by two tabs, fields by one tab
        String[] records = inDataStr.split("\t\t");
        // split never returns null; length 0 happens when the text is only separators, because
        // trailing empty strings are dropped.
        if (records == null || records.length == 0) {
            return 5;
        }

        feedbackList = new ArrayList<FeedbackVO>();
        try {
            for (String record : records) {
                // Fields map by position: id, email, type, content, create time, handle time,
                // state, extra info.
                // -1 keeps an empty last field; an empty record, as before a leading separator, is
                // skipped
                String[] fields = record.split("\t", -1);
                // Records with fewer than eight fields are dropped silently: "7\tx\tbug" yields
                // three fields and is skipped.
                if (fields.length < 8) {
                    continue;
                }
                FeedbackVO feedback = new FeedbackVO();
                feedback.setId(fields[0].trim());
                feedback.setEmail(fields[1].trim());
                feedback.setType(fields[2].trim());
                feedback.setContent(fields[3].trim());
                feedback.setCreateTime(fields[4].trim());
                feedback.setHandleTime(fields[5].trim());
                feedback.setState(fields[6].trim());
                feedback.setExtraInfo(fields[7].trim());

                feedbackList.add(feedback);
            }
        } catch (Exception e) {}

        // If an exception stopped the loop, the records already added are kept and 0 is still
        // returned.
        return 0;
    }
}
