/*
 * Logs one recognition response in readable form, tagged with the caller's label, and reports
 * whether it ends the stream.
 */
package com.quadatra.voice.lib.common.baiduAsrV2;

import com.lib.commonlib.utils.MLog;

import java.util.logging.Logger;

public class ResponsePrinter {
    private static final Logger logger = Logger.getLogger("main");

    /**
     * Returns true for a LAST response or for any response with a non-zero error number, and false
     * for every other known type; an unknown type throws instead.
     */
    public static boolean print(StreamApi.APIResponse response, String from) {
        boolean isFinished = false;
        String id = response.getId();
        switch (response.getType()) {
            case API_RESP_TYPE_RES:
                MLog.i("[" + from + "]recv final res:" + parseWords(response.getResult()) + "; id:" + id);
                break;
            case API_RESP_TYPE_LAST:
                MLog.i("[" + from + "]recv last; id:" + id);
                isFinished = true;
                break;
            case API_RESP_TYPE_HEART:
                MLog.i("[" + from + "]recv heart; id:" + id);
                break;
            // THIRD responses are accepted but produce no log line.
            case API_RESP_TYPE_THIRD:
                break;
            case API_RESP_TYPE_MIDDLE:
                MLog.i("[" + from + "]recv middle res:" + parseWords(response.getResult()) + "; id:" + id);
                break;
            default:
                throw new RuntimeException("type unknown:" + response.getType());
        }
        // Checked after the type switch, so an error on any known type is logged and marks the
        // stream finished.
        if (response.hasErrNo() && response.getErrNo() != 0) {
            MLog.i("[" + from + "]" + " asr error, err_no: " + response.getErrNo() + "; err_msg: " + response.getErrMsg() + " ; id:" + id);
            isFinished = true;
        }
        return isFinished;
    }

    /**
     * Formats both word lists; e.g. words a and b with no uncertain words give
     * word:["a";"b"];uncertain_word:[].
     */
    private static String parseWords(StreamApi.ASRResult result) {
        StringBuilder sb = new StringBuilder();
        sb.append("word:[");
        for (int i = 0; i < result.getWordCount(); i++) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append("\"").append(result.getWord(i)).append("\"");
        }

        sb.append("];uncertain_word:[");
        for (int i = 0; i < result.getUncertainWordCount(); i++) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append("\"").append(result.getUncertainWord(i)).append("\"");
        }
        sb.append("]");
        return sb.toString();
    }
}
