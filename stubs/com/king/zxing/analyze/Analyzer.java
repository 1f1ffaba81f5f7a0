// Stand-in for ZXing-lite's Analyzer (com.king.zxing.analyze): decodes one camera frame. The camera
// library it is fed from is not served here, so a frame is given as its luminance (Y) plane.
package com.king.zxing.analyze;

import com.google.zxing.Result;

public interface Analyzer {

    /** The decoded code, or null when the frame holds none. */
    Result analyze(byte[] data, int width, int height);
}
