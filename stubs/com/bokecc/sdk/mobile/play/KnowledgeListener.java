// Stand-in for the video SDK's listener type of that name.
package com.bokecc.sdk.mobile.play;

import com.bokecc.sdk.mobile.entry.KnowledgeBean;

public interface KnowledgeListener {
    void onKnowledge(KnowledgeBean knowledgeBean);

    void onError(int errorCode, String errorDesc, String videoId);
}
