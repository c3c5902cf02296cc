/*
 * Holds the raw bytes of a screenshot with the story id and log id it belongs to, and is
 * Serializable so it can be written to an object stream.
 */
package io.embrace.android.embracesdk;

import java.io.Serializable;

class EmbScreenshot implements Serializable {
    private String storyId;
    private String logId;
    private byte[] data;


    EmbScreenshot(String storyId, String logId, byte[] data) {
        this.storyId = storyId;
        this.logId = logId;
        this.data = data;
    }

    public String getStoryId() {
        return storyId;
    }

    public String getLogId() {
        return logId;
    }

    public byte[] getData() {
        return data;
    }

}
