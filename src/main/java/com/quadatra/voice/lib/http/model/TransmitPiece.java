package com.quadatra.voice.lib.http.model;

/**
 * One piece of an upload: its bytes, the bytes sent before it (total, 0 for the first piece) and
 * whether it is the last (isEnd 1).
 */
public class TransmitPiece {
    private final byte[] piece;
    private final long total;
    private final int isEnd;

    public TransmitPiece(byte[] piece, long total, int isEnd) {
        this.piece = piece;
        this.total = total;
        this.isEnd = isEnd;
    }

    public byte[] getPiece() {
        return piece;
    }

    public long getTotal() {
        return total;
    }

    public int getIsEnd() {
        return isEnd;
    }
}
