// Stand-in for the video SDK's barrage entry: content, font colour and second of the video.
package com.bokecc.sdk.mobile.play;

import com.alibaba.fastjson.JSONObject;

public class DanmuInfo {
    private final String content;
    private final String fc;
    private final int pt;

    public DanmuInfo(JSONObject entry) {
        content = entry.getString("content");
        fc = entry.getString("fc");
        pt = entry.getIntValue("pt");
    }

    public String getContent() {
        return content;
    }

    public String getFc() {
        return fc;
    }

    public int getPt() {
        return pt;
    }
}
