/*
 * Holds one recognition reply as a mutable bean: an id, an error code and message kept as strings,
 * and a nested Result with the recognized words. Nothing has a default, so each getter returns
 * null until its setter runs.
 */
package com.quadatra.voice.lib.common.baidu;

/**
 * One recognition's answer: its id, err_no ("0" on success), err_msg and the words.
 */
public class AsrResult {
    private String id;
    private String err_no;
    private String err_msg;
    private Result result;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getErr_no() {
        return err_no;
    }

    public void setErr_no(String err_no) {
        this.err_no = err_no;
    }

    public String getErr_msg() {
        return err_msg;
    }

    public void setErr_msg(String err_msg) {
        this.err_msg = err_msg;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
