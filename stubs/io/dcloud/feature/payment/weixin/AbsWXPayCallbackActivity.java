// Stand-in for DCloud's WeChat Pay callback activity (payment is not rebuilt): it gives back the
// extras that WeChat started it with, always answers not paid, and finishes.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtras(getIntent()).putExtra("paid", false));
        finish();
    }
}
