/*
 * ClickableSpan carrying a mentioned user's nickname and uid. It is drawn in the at_user_text
 * color, and clicking it does nothing.
 */
package mention;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.lanbevex.yzn_pro.R;

import common.AppContextHolder;

public class AtUserSpan extends ClickableSpan {
    private final String nickname;
    private final String uid;

    public AtUserSpan(String nickname, String uid) {
        this.nickname = nickname;
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setColor(AppContextHolder.getColor(R.color.at_user_text));
        // Overrides ClickableSpan's default link styling, which underlines the text.
        textPaint.setUnderlineText(false);
    }
}
