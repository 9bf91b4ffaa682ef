/*
 * Gson target for the blocking-words reply: a status code and a list of entries, each pairing a
 * word with its blockingType string.
 */
package com.renterio.offapop.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessageBlockingResponse {

    @SerializedName("status")
    public Integer status;

    @SerializedName("messageBlockingWords")
    public List<BlockingWord> blockingWords = null;

    public class BlockingWord {
        @SerializedName("blocking_word")
        public String blockingWord;

        @SerializedName("blocking_type")
        public String blockingType;
    }
}
