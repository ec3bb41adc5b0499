// Stand-in for the video SDK's listener type of that name.
package com.bokecc.sdk.mobile.play;

import java.util.ArrayList;

public interface OnDanmuListListener {
    void onSuccess(ArrayList<DanmuInfo> infos);

    void onFail(String message);
}
