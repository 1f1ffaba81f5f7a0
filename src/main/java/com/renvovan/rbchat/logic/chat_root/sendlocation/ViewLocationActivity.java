/*
 * Shows the title and address of a location message from the serialized LocationMeta extra and can
 * open the point in a map app through a geo: intent. When the extra is missing it shows an error
 * text and disables the button.
 */
package com.renvovan.rbchat.logic.chat_root.sendlocation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eva.android.widget.BaseActivity;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;

/**
 * 查看位置消息：位置名称与地址，可交给地图应用显示.
 */
public class ViewLocationActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LocationMeta lm = (LocationMeta) getIntent().getSerializableExtra("__locationMeta__");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, for example 32 px at density 2.0.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setTextSize(18);
        TextView address = new TextView(this);
        root.addView(title);
        root.addView(address);
        Button open = new Button(this);
        open.setText("在地图中查看");
        root.addView(open);
        setContentView(root);
        // The views are added before this check, so the error case still has a full layout.
        if (lm == null) {
            title.setText("位置信息无效");
            open.setEnabled(false);
            return;
        }
        title.setText(lm.getLocationTitle());
        address.setText(lm.getLocationContent());
        open.setOnClickListener(v -> {
            // Builds geo:lat,lng?q=lat,lng(title), for example geo:31.2,121.5?q=31.2,121.5(Home),
            // so a map app both centres on the point and labels it. The title is encoded because
            // it may contain spaces or brackets.
            Uri uri = Uri.parse("geo:" + lm.getLatitude() + "," + lm.getLongitude() + "?q=" + lm.getLatitude() + "," + lm.getLongitude()
                    + "(" + Uri.encode(lm.getLocationTitle()) + ")");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            // resolveActivity returns null when no app handles the intent; starting it anyway
            // would throw ActivityNotFoundException.
            if (it.resolveActivity(getPackageManager()) != null)
                startActivity(it);
            else
                WidgetUtils.showToast(this, "没有可以显示地图的应用", WidgetUtils.ToastType.WARN);
        });
    }
}
