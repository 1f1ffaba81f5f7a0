/*
 * Turns text containing tags such as "[/smile]" into a SpannableString in which each tag that
 * matches a face description is drawn as that face's image. buildFaceSpannable finds tags with a
 * regex. For each tag, createFaceDrawable looks up the face by linear search over the
 * application's face list. It then makes a separate drawable through the ConstantState and sets
 * its size. Tags with no matching face, or whose drawable has no constant state, remain plain
 * text.
 */
package face;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_root.model.FaceEntity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FaceSpanHelper {

    /**
     * Matches "[/" followed by one or more word characters and "]", for example "[/smile]".
     */
    private static Pattern faceTagPattern = Pattern.compile("\\[/\\w+\\]");

    public static Drawable createFaceDrawable(Context context, String faceCode, int width, int height) {
        Drawable faceDrawable = findFaceDrawable(faceCode);
        if (faceDrawable != null) {
            Drawable.ConstantState constantState = faceDrawable.getConstantState();
            if (constantState != null) {
                // A new instance from the constant state gets its own bounds, so setBounds does
                // not resize the face image held by the shared FaceEntity.
                faceDrawable = constantState.newDrawable();
            } else {
                // Without a constant state no copy can be made, so the tag is left unreplaced.
                faceDrawable = null;
            }

            if (faceDrawable != null) {
                faceDrawable.setBounds(0, 0, width, height);
            }
        }
        return faceDrawable;
    }

    public static FaceEntity findFaceByDesc(String faceCode) {
        if (TextUtils.isEmpty(faceCode)) {
            return null;
        }
        ArrayList<FaceEntity> faces = MyApplication.getInstance().getImManager().getFaceProvider().getFaceList();
        // A linear scan in list order; if several faces share a description, the first wins.
        for (FaceEntity face : faces) {
            if (faceCode.equals(face.getDesc())) {
                return face;
            }
        }
        return null;
    }

    private static Drawable findFaceDrawable(String faceCode) {
        if (TextUtils.isEmpty(faceCode)) {
            return null;
        }
        FaceEntity face = findFaceByDesc(faceCode);
        return face != null ? face.getImage() : null;
    }

    public static SpannableString buildFaceSpannable(Context context, String text, int width, int height, int align) {
        // Null or empty text yields an empty SpannableString.
        if (TextUtils.isEmpty(text)) {
            text = "";
        }
        SpannableString ss = new SpannableString(text);
        Matcher matcher = faceTagPattern.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            Drawable faceDrawable = createFaceDrawable(context, text.substring(start, end), width, height);
            if (faceDrawable != null) {
                // The span covers exactly the tag's characters, so the image is drawn in place of
                // the tag text.
                ss.setSpan(new ImageSpan(faceDrawable, align), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }
}
