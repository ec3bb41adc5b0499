// Stand-in for the video cloud: the folder named by the system property vod.catalog, with
// ID.json for each video and the media files that the entries name, relative to the folder.
package com.bokecc.sdk.mobile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class Catalog {
    private Catalog() {
    }

    public static File file(String name) {
        return new File(System.getProperty("vod.catalog", "."), name);
    }

    /** The video's entry, or null when it is unknown or unreadable. */
    public static synchronized JSONObject entry(String videoId) {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(file(videoId + ".json").toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized void save(String videoId, JSONObject entry) throws IOException {
        Files.write(file(videoId + ".json").toPath(), entry.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** The file of the definition of that quality, else of the first, else the audio file. */
    public static String source(JSONObject entry, int quality, boolean audio) {
        JSONArray definitions = entry.getJSONArray("definitions");
        if (audio || definitions == null || definitions.isEmpty()) {
            return entry.getString("audio");
        }
        for (int i = 0; i < definitions.size(); i++) {
            if (definitions.getJSONObject(i).getIntValue("quality") == quality) {
                return definitions.getJSONObject(i).getString("file");
            }
        }
        return definitions.getJSONObject(0).getString("file");
    }
}
