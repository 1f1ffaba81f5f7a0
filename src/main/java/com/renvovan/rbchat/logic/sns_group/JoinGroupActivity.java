/*
 * Lets a user join a group reached through a shared QR code or a group card. The qrv extra is
 * split into a group id and a sharer uid. A JoinGroupViewModel then loads the group and, when
 * present, the sharer, and each answer arrives through its own LiveData observer. The join button
 * stays disabled until the group has loaded and the user is found not to be a member already; a
 * member is sent straight to the chat. A reply of "1" adds the group locally and opens its chat,
 * and any other reply re-enables the button.
 */
package com.renvovan.rbchat.logic.sns_group;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.sns_group.viewmodel.JoinGroupViewModel;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.util.ArrayList;

import app.image.IntentFactory;

/**
 * 扫群二维码（joinBy=0）或点群名片（joinBy=1）后的加群界面：显示群和分享者，确认后申请加入。
 * 参数qrv为"群id/分享者uid"。
 */
public class JoinGroupActivity extends ActivityRoot
{
	private String gid = null;
	private String sharedByUid = null;
	/**
	 * 0 when reached through a QR code and 1 through a group card; it also picks the label shown
	 * for the sharer.
	 */
	private int joinBy = 0;
	/**
	 * Set from the loaded group info; the join click reads its name, which is why the button
	 * starts disabled.
	 */
	private GroupEntity group = null;

	private TextView groupView = null;
	private TextView sharedByView = null;
	private Button joinButton = null;
	private JoinGroupViewModel viewModel = null;

	@Override
	protected void initDataFromIntent()
	{
		ArrayList extras = IntentFactory.readJoinGroupExtras(getIntent());
		String qrv = (String) extras.get(0);
		this.joinBy = (Integer) extras.get(1);
		if (qrv != null)
		{
			// For example, "g88/u7" gives group id g88 and sharer u7, while "g88" with no slash
			// gives g88 and no sharer.
			int i = qrv.indexOf('/');
			this.gid = i < 0 ? qrv : qrv.substring(0, i);
			this.sharedByUid = i < 0 ? null : qrv.substring(i + 1);
		}
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		int pad = WidgetUtils.dip2px(this, 20);
		content.setPadding(pad, pad, pad, pad);
		groupView = new TextView(this);
		sharedByView = new TextView(this);
		joinButton = new Button(this);
		joinButton.setText("加入群聊");
		// Enabled only after onGroupInfo confirms that the group exists and the user is not in it.
		joinButton.setEnabled(false);
		content.addView(groupView);
		content.addView(sharedByView);
		content.addView(joinButton);
		setContentView(content);
		setTitle("加入群聊");
	}

	@Override
	protected void initListeners()
	{
		joinButton.setOnClickListener(v -> {
			// Disabled again while the request runs; onJoinResult re-enables it on failure.
			joinButton.setEnabled(false);
			viewModel.submitJoinGroup(gid, group.getG_name(), sharedByUid, joinBy);
		});
	}

	@Override
	protected void loadData()
	{
		viewModel = new ViewModelProvider(this).get(JoinGroupViewModel.class);
		// Observers are attached before the loads are requested, and each LiveData value is cast
		// to DataFromServer for its handler.
		viewModel.getGroupInfoLiveData().observe(this, dfs -> onGroupInfo((DataFromServer) dfs));
		viewModel.getSharedByUserLiveData().observe(this, dfs -> onSharedByUser((DataFromServer) dfs));
		viewModel.getJoinResultLiveData().observe(this, dfs -> onJoinResult((DataFromServer) dfs));
		viewModel.loadGroupInfo(gid);
		// Without a sharer uid, no sharer request is made and the sharer line stays blank.
		if (sharedByUid != null)
			viewModel.loadSharedByUserInfo(sharedByUid);
	}

	private void onGroupInfo(DataFromServer dfs)
	{
		// A failed reply or a null returnValue leaves group null, which shows the not-found text
		// and keeps the button disabled.
		if (dfs != null && dfs.isSuccess())
			group = HttpRestHelper.parseGroupEntity((String) dfs.getReturnValue());
		if (group == null)
		{
			groupView.setText("群不存在或已解散");
			return;
		}
		groupView.setText(group.getG_name());
		// 已在群中时直接进入群聊
		if (MyApplication.getInstance().getImManager().getGroupsProvider().findGroup(gid) != null)
		{
			// Existing members skip the join step: their chat opens and this screen finishes.
			startActivity(IntentFactory.newGroupChattingIntent(this, gid, group.getG_name()));
			finish();
			return;
		}
		joinButton.setEnabled(true);
	}

	private void onSharedByUser(DataFromServer dfs)
	{
		// Sharer info is optional; any failure just leaves the label empty.
		RosterElementEntity u = dfs != null && dfs.isSuccess() ? HttpRestHelper.parseRosterElement((String) dfs.getReturnValue()) : null;
		if (u != null)
			sharedByView.setText((joinBy == 0 ? "二维码分享者：" : "群名片分享者：") + u.getNickname());
	}

	private void onJoinResult(DataFromServer dfs)
	{
		// Only the exact string "1" counts as success; a null reply or any other value is a
		// failure.
		if (dfs != null && dfs.isSuccess() && "1".equals(dfs.getReturnValue()))
		{
			// Registers the joined group with the local groups provider before opening its chat.
			MyApplication.getInstance().getImManager().getGroupsProvider().addGroup(group);
			WidgetUtils.showToast(this, "已加入群聊！", WidgetUtils.ToastType.OK);
			startActivity(IntentFactory.newGroupChattingIntent(this, gid, group.getG_name()));
			finish();
		}
		else
		{
			WidgetUtils.showToast(this, "加入群聊失败！", WidgetUtils.ToastType.ERROR);
			joinButton.setEnabled(true);
		}
	}
}
