// Stand-in for ZXing-lite's CameraScan (com.king.zxing): the scan settings of a capture screen and
// the result extra it returns. There is no camera here, so no frame ever reaches the analyzer.
package com.king.zxing;

import android.content.Intent;

import com.king.zxing.analyze.Analyzer;

public class CameraScan {

    /** Intent extra holding the scanned text. */
    public static final String SCAN_RESULT = "SCAN_RESULT";

    private boolean playBeep;
    private boolean vibrate;
    private boolean needTouchZoom;
    private Analyzer analyzer;

    public static String parseScanResult(Intent data) {
        return data != null ? data.getStringExtra(SCAN_RESULT) : null;
    }

    public CameraScan setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
        return this;
    }

    public CameraScan setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
        return this;
    }

    public CameraScan setNeedTouchZoom(boolean needTouchZoom) {
        this.needTouchZoom = needTouchZoom;
        return this;
    }

    public CameraScan setAnalyzer(Analyzer analyzer) {
        this.analyzer = analyzer;
        return this;
    }
}
