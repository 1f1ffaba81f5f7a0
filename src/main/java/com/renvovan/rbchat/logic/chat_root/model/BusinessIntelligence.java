/*
 * Reads the device maker and model from Build when constructed; the activity argument is not used.
 */
package com.renvovan.rbchat.logic.chat_root.model;

import android.app.Activity;
import android.os.Build;

/**
 * 登录时上报的设备信息（厂商与型号），被挤下线时向用户显示对方设备的型号.
 */
public class BusinessIntelligence {
    private String manufacturer;
    private String model;

    public BusinessIntelligence(Activity activity) {
        // These Build values do not change while the app runs.
        this.manufacturer = Build.MANUFACTURER;
        this.model = Build.MODEL;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }
}
