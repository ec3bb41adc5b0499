// Stand-in for the video SDK's knowledge points of a video, read from its catalog entry.
package com.bokecc.sdk.mobile.entry;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeBean {
    private final JSONObject json;

    public KnowledgeBean(JSONObject json) {
        this.json = json;
    }

    public String getTitle() {
        return json.getString("title");
    }

    public boolean isTimeAxisStatus() {
        return json.getBooleanValue("timeAxisStatus");
    }

    public boolean isPauseStatus() {
        return json.getBooleanValue("pauseStatus");
    }

    public List<Category> getCategory() {
        List<Category> list = new ArrayList<>();
        JSONArray array = json.getJSONArray("category");
        for (int i = 0; array != null && i < array.size(); i++) {
            list.add(new Category(array.getJSONObject(i)));
        }
        return list;
    }

    public static class Category {
        private final JSONObject json;

        Category(JSONObject json) {
            this.json = json;
        }

        public String getName() {
            return json.getString("name");
        }

        public String getCateId() {
            return json.getString("cateId");
        }

        public List<Info> getInfo() {
            List<Info> list = new ArrayList<>();
            JSONArray array = json.getJSONArray("info");
            for (int i = 0; array != null && i < array.size(); i++) {
                list.add(new Info(array.getJSONObject(i)));
            }
            return list;
        }

        public static class Info {
            private final JSONObject json;

            Info(JSONObject json) {
                this.json = json;
            }

            public String getDesc() {
                return json.getString("desc");
            }

            public int getStartTime() {
                return json.getIntValue("startTime");
            }

            public int getEndTime() {
                return json.getIntValue("endTime");
            }

            public String getId() {
                return json.getString("id");
            }
        }
    }
}
