/*
 * Turns one camera frame into a QR decode result or null. It cuts a luminance source out of the
 * frame's Y plane, binarizes it, and hands it to a single QRCodeReader that is reused for every
 * frame. The scan area is worked out from DecodeConfig on each call.
 */
package analyzer;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.king.zxing.DecodeConfig;
import com.king.zxing.analyze.Analyzer;

/**
 * Decodes QR codes in camera frames, within the area that the DecodeConfig names: the whole frame,
 * or a centred square of its ratio moved by its offsets.
 */
public class QrCodeAnalyzer implements Analyzer {

    private final DecodeConfig config;
    private final QRCodeReader reader = new QRCodeReader();

    public QrCodeAnalyzer(DecodeConfig config) {
        this.config = config;
    }

    @Override
    public Result analyze(byte[] data, int width, int height) {
        int left = 0;
        int top = 0;
        int areaWidth = width;
        int areaHeight = height;
        if (!config.isFullAreaScan()) {
            // The square's side is the shorter frame edge times the ratio. The centred origin plus
            // the offset is then clamped to [0, edge - size], so the crop never leaves the frame.
            // For example, 640x480 with ratio 0.8 gives size 384, and left 128 and top 48 before
            // offsets, with left capped at 256 and top at 96.
            int size = (int) (Math.min(width, height) * config.getAreaRectRatio());
            left = Math.max(0, Math.min(width - size, (width - size) / 2 + config.getAreaRectHorizontalOffset()));
            top = Math.max(0, Math.min(height - size, (height - size) / 2 + config.getAreaRectVerticalOffset()));
            areaWidth = size;
            areaHeight = size;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, left, top, areaWidth, areaHeight, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), config.getHints());
        } catch (ReaderException e) {
            return null;
        } finally {
            // The reader is reset after every attempt, whether or not it succeeded, so state from
            // one frame does not carry into the next.
            reader.reset();
        }
    }
}
