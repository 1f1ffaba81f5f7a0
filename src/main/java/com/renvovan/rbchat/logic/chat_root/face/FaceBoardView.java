/*
 * A LinearLayout that inflates the face board layout and, once inflation finishes, registers
 * itself for soft keyboard callbacks and places an EmojiPageFragment in the toolbox container,
 * reusing one already there. Tool buttons get listeners from createToolClickListener that switch
 * between keyboard and panel, with mode recording which tool opened it. The host context must be a
 * FragmentActivity, and setInputEt, plus setOnToolBoxListener when mode 1 is used, should come
 * before any click, since those paths use the fields without null checks.
 */
package com.renvovan.rbchat.logic.chat_root.face;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.image.KeyboardListener;

import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.FaceEntity;

import appinfo.AppInfo;

/**
 * 表情键盘面板。
 * 注意：修改此类后，请进行充分的功能测试，以免因BUG而导致聊天功能不可用！
 *
 */
public class FaceBoardView extends LinearLayout implements KeyboardListener.OnKeyboardCallback {
    /**
     * Starts at 0; mode 1 is the only value for which openPanel and hidePanel notify the tool box
     * listener.
     */
    private int mode = 0;
    private EditText inputEditText;
    private EmojiPageFragment facePage;
    private Context context;
    private LinearLayout toolboxLayout;//表情选择布局
    private ToolBoxListener toolBoxListener;

    public FaceBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    private void registerKeyboardListener() {
        // The context must be an Activity or this cast throws.
        Activity activity = (Activity) getContext();
        KeyboardListener keyboardListener = new KeyboardListener(activity.getWindow().getDecorView());
        keyboardListener.addListener(this);
    }

    private void setMode(int newMode) {
        this.mode = newMode;
    }

    /**
     * 初始化view
     *
     * @param context
     */
    private void initView(Context context) {
        this.context = context;
        View view = View.inflate(context, R.layout.chatting_face_mainboard_view, null);
        this.addView(view);
    }

    /**
     * 初始化表情页。
     */
    private void initFacePage() {
        // toolboxLayout is only assigned here, so isPanelShowing, hidePanel and openPanel need
        // onFinishInflate to have run.
        toolboxLayout = this.findViewById(R.id.toolbox_layout_face);
        FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
        Fragment existing = fm.findFragmentById(R.id.toolbox_layout_face);
        // A fragment already in the container is reused, so a second one is not added on top of
        // it.
        if (existing instanceof EmojiPageFragment) {
            facePage = (EmojiPageFragment) existing;
            return;
        }
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment f = facePage = new EmojiPageFragment();
        transaction.add(R.id.toolbox_layout_face, f);
        // The commit runs later, but facePage is already set, so setOnOperationListener can be
        // called right away.
        transaction.commit();
    }

    /**
     * 工具按钮的点击处理：面板已打开且模式相同时收起面板并弹出键盘，否则隐藏键盘并打开面板。
     *
     * @param targetMode 目标模式
     * @param view       被点击的按钮
     */
    private void onToolClick(int targetMode, View view) {
        // 如果当前点击正好是已打开到工具箱且为相同的模式
        if (isPanelShowing() && targetMode == mode) {
            // Example: two taps on the same tool button open the panel, then close it and bring
            // back the keyboard; tapping a different tool while open switches mode and keeps the
            // panel.
            this.hidePanel();
            AppInfo.showSoftInput((Activity) context, inputEditText);
        } else {
            AppInfo.hideSoftInput((Activity) context, inputEditText);
            setMode(targetMode);
            openPanel();
            inputEditText.requestFocus();
        }
    }

    /**
     * 显示工具箱并通知监听器。
     */
    private void showToolBox() {
        toolboxLayout.setVisibility(View.VISIBLE);
        if (toolBoxListener != null) {
            // Fires whenever a listener is set, whatever the mode.
            toolBoxListener.onShow();
        }
    }

    @Override
    public void onKeyboardHidden() {
    }

    /**
     * Showing the keyboard closes the panel, so the two do not stay open together.
     */
    @Override
    public void onKeyboardShown(int keyboardHeight) {
        // 键盘显示后，工具箱要隐藏
        hidePanel();
    }

    /**
     * @param targetMode 目标模式
     * @return 创建工具箱按钮点击监听器
     */
    public OnClickListener createToolClickListener(final int targetMode) {
        OnClickListener listener = (view) -> FaceBoardView.this.onToolClick(targetMode, view);
        return listener;
    }

    /**
     * 隐藏工具箱。
     */
    public void hidePanel() {
        // Does nothing when the panel is already hidden, so repeated calls send onHide at most
        // once per opening.
        if (isPanelShowing()) {
            toolboxLayout.setVisibility(View.GONE);
            if (mode == 1) {
                toolBoxListener.onHide();
            }
        }
    }

    /**
     * 判断工具箱是否开启状态。
     *
     * @return true表示工具箱显示，否则不显示。
     */
    public boolean isPanelShowing() {
        return toolboxLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * 打开功能面板。
     */
    public void openPanel() {
        Activity activity = (Activity) context;
        AppInfo.hideSoftInput(activity, inputEditText);

        if (mode == 1) {
            toolBoxListener.onShow();
        }

        // 稍作延迟再显示工具箱
        toolboxLayout.postDelayed(() -> FaceBoardView.this.showToolBox(), 50L);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        registerKeyboardListener();
        initFacePage();
    }

    public void setInputEt(EditText inputEt) {
        this.inputEditText = inputEt;
    }

    public void setOnOperationListener(FaceOperationListener operationListener) {
        // facePage is set in onFinishInflate, so this has to be called after inflation.
        facePage.setOperationListener(operationListener);
    }

    public void setOnToolBoxListener(ToolBoxListener toolBoxListener) {
        this.toolBoxListener = toolBoxListener;
    }

    public FaceBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initView(context);
    }

    /**
     * 本面板的针对"表情"按钮的操作监听器。
     */
    public interface FaceOperationListener {
        /**
         * 删除按钮被选中处理事件。
         */
        void onDeleteClick();

        /**
         * 表情被选中的处理事件。
         *
         * @param faceKey 选中的表情
         */
        void onFaceSelected(FaceEntity faceKey);
    }

    public interface ToolBoxListener {
        void onHide();

        void onShow();
    }
}
