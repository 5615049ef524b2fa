/*
 * Bean holding a recognition reply's words; word is null until set.
 */
package com.quadatra.voice.lib.common.baidu;

public class Result {
    private String[] word;

    public String[] getWord() {
        return word;
    }

    public void setWord(String[] word) {
        this.word = word;
    }
}
