/*
 * Lists the users returned by a random friend search. initDataFromIntent reads the search value
 * and type. queryData sends them, with the logged-in user's uid, through HttpRestHelper.
 * refreshToView parses the returned string into roster entries and gives them to the adapter. The
 * adapter's getItems and the item-click handler both read the activity's resultList, so that field
 * must stay the list the adapter shows. The title-bar refresh button asks for confirmation before
 * reloading, and onItemsChanged switches between the list and the empty layout.
 */
package com.renvovan.rbchat.logic.sns_friend;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eva.android.widget.ARecyclerViewAdapter;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.alert.AlertDialogs;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AvatarLoader;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.util.ArrayList;
import java.util.List;

import app.image.IntentFactory;

import util.StringUtils;

/**
 * 查找好友结果的列表界面.
 */
public class FindFriendResultActivity2 extends DataLoadableActivity
{
	private RecyclerView listView = null;
	private FriendResultAdapter resultAdapter = null;
	private LinearLayout emptyLayout = null;
	private Button refreshBtn = null;

	private String searchValue = null;
	private String searchType = null;
	/**
	 * Shared with the adapter through getItems, and replaced on every successful load.
	 */
	private ArrayList resultList = new ArrayList();

 	@Override
 	protected void initDataFromIntent() {
 		// The extras hold the search value at index 0 and the type at index 1; queryData passes
 		// them in the opposite order, type then value.
 		ArrayList ret = IntentFactory.readOnlineStatusExtras(getIntent());
 		searchValue = (String)ret.get(0);
		searchType = (String)ret.get(1);
 	}
 	
	@Override
	protected void bindListeners()
	{
		this.refreshBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialogs.Builder(FindFriendResultActivity2.this)
				.setTitle(str(R.string.general_prompt))
				.setMessage(str(R.string.find_result_refresh))
				.setPositiveButton(str(R.string.general_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								reloadData();
							}
						}
				)
				.setNegativeButton(str(R.string.general_cancel), null)
				.show();
			}
		});
	}

	/** 以下是可覆盖实现的方法 */
	@Override
	protected DataFromServer queryData(String... params)
	{
		String currentLoginUserUID = MyApplication.from(this).getImManager().getLocalUserInfo().getUser_uid();
		DataFromServer dfs = HttpRestHelper.queryRandomFriends(currentLoginUserUID, searchType, searchValue);
		return dfs;
	}

	@Override
	protected void refreshToView(Object d)
	{
		// A null result shows a "no result" alert and leaves the current list unchanged. A
		// non-null result that parses to null becomes an empty list.
		if(d != null)
		{
			ArrayList<RosterElementEntity> friendsList = HttpRestHelper.parseFriendList((String)d);
			if(friendsList == null)
				friendsList = new ArrayList<RosterElementEntity>();
			// resultList is reassigned before setItems, so the positions used by the click handler
			// line up with the rows shown.
			resultList = friendsList;
			resultAdapter.setItems(resultList);
			resultAdapter.notifyDataSetChanged();
		}
		else
		{
			new AlertDialogs.Builder(this)
					.setTitle(this.getResources().getString(R.string.general_prompt))
					.setMessage(str(R.string.fint_result_no_result))
					.setPositiveButton(str(R.string.general_ok), null).show();
		}
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.titleBarResId = R.id.sns_friend_list_form_titleBar;
		this.setContentView(R.layout.sns_friend_result_list2);
		
		this.setTitle(R.string.sns_friend_list_form_title);
		this.refreshBtn = this.getCustomTitleBar().getRightGeneralButton();
		this.refreshBtn.setVisibility(View.VISIBLE);
		// The text is cleared so that only the refresh drawable set as the background shows on the
		// button.
		this.refreshBtn.setText("");
		this.refreshBtn.setBackgroundResource(R.drawable.common_title_btn_refresh_t);

		this.emptyLayout = (LinearLayout)this.findViewById(R.id.sns_friend_list_form_noAlarmsLL);
		this.listView = (RecyclerView)this.findViewById(R.id.sns_friend_list_form_listView);
		
		initRecyclerView();
	}

	private void initRecyclerView()
	{
		// setHasFixedSize tells the RecyclerView that item changes do not alter its own size,
		// which lets it skip some layout passes.
		this.listView.setHasFixedSize(true);
		this.resultAdapter = new FriendResultAdapter(FindFriendResultActivity2.this, new ARecyclerViewAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// The position indexes resultList directly, which works only while resultList is
				// the adapter's item list.
				RosterElementEntity friend = (RosterElementEntity)resultList.get(position);
				if(friend != null)
					startActivity(IntentFactory.newFriendInfoIntent(FindFriendResultActivity2.this, friend));
			}
		});
		this.listView.setAdapter(resultAdapter);

		// 设置列表分割线
		DividerItemDecoration itemDecorationXML = new DividerItemDecoration(FindFriendResultActivity2.this, DividerItemDecoration.VERTICAL);
		itemDecorationXML.setDrawable(ContextCompat.getDrawable(FindFriendResultActivity2.this, R.drawable.sns_find_friend_result_recyclerview_divider2));
		this.listView.addItemDecoration(itemDecorationXML);
		this.listView.setLayoutManager(new LinearLayoutManager(this));
		this.resultAdapter.notifyDataSetChanged();  //刷新数据
	}

	private class FriendResultAdapter extends ARecyclerViewAdapter
	{
		public FriendResultAdapter(Activity context, ARecyclerViewAdapter.OnItemClickListener listener)
		{
			super(context, R.layout.sns_friend_result_list_item2 ,listener);
		}

		@Override
		protected List getItems()
		{
			return resultList;
		}

		@Override
		protected void onItemsChanged()
		{
			int count = getItemCount();
			// A count of 0 hides the list and shows the empty layout; any row count reverses this.
			if(count <= 0 )
			{
				emptyLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
			else
			{
				emptyLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			super.onBindViewHolder(holder, position);

			ResultViewHolder v = (ResultViewHolder) holder;

			RosterElementEntity friend = (RosterElementEntity)this.items.get(position);

			v.nicknameView.setText(friend.getNickNameWithRemark());

			// When getWhatsUp is non-empty by StringUtils.isEmpty(..., true), it is shown in the
			// uid slot with the uid label hidden. Otherwise the uid is shown with its label.
			if(!StringUtils.isEmpty(friend.getWhatsUp(), true))
			{
				v.uidLabel.setVisibility(View.GONE);
				v.uidView.setText(friend.getWhatsUp());
			}
			else
			{
				v.uidLabel.setVisibility(View.VISIBLE);
				v.uidView.setText(friend.getUser_uid());
			}

			v.avatarImageView.setImageResource(R.drawable.default_avatar_yuan_50_3x);
			// Exactly one of the online and offline flags is visible per row. The two gender flags
			// work the same way, based on isMan.
			v.onlineFlagView.setVisibility(friend.isOnline()?View.VISIBLE:View.GONE);
			v.offlineFlagView.setVisibility(friend.isOnline()?View.GONE:View.VISIBLE);
			boolean isMan = friend.isMan();
			v.sexManFlagView.setVisibility(isMan?View.VISIBLE:View.GONE);
			v.sexWomanFlagView.setVisibility(isMan?View.GONE:View.VISIBLE);

			// 加载头像
			com.bumptech.glide.Glide.with(context).clear(v.avatarImageView);
			v.avatarImageView.setImageResource(R.drawable.default_avatar_yuan_50_3x);
			if(!StringUtils.isEmpty(friend.getUserAvatarFileName(), true))
				AvatarLoader.loadAvatarWithContext(context, friend.getUser_uid(), friend.getUserAvatarFileName(), v.avatarImageView, 25,  R.drawable.default_avatar_yuan_50_3x, false, false);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			// attachToRoot is false because the RecyclerView attaches item views itself; the
			// parent is still passed so the layout params resolve.
			View v = inflater.inflate(itemLayoutResId, viewGroup, false);
			return new ResultViewHolder(v);
		}

		/**
		 * Looks up each row's views once at creation, so binding only sets their contents.
		 */
		class ResultViewHolder extends RecyclerView.ViewHolder {

			private TextView nicknameView = null;
			private TextView uidView = null;
			private ImageView avatarImageView = null;
			private TextView uidLabel = null;
			private TextView sexManFlagView = null;
			private TextView sexWomanFlagView = null;
			private TextView onlineFlagView= null;
			private TextView offlineFlagView = null;

			public ResultViewHolder(View itemView) {
				super(itemView);
				nicknameView = (TextView)itemView.findViewById(R.id.sns_friend_list_form_item_nickname);
				uidView = (TextView)itemView.findViewById(R.id.sns_friend_list_form_item_uid);
				avatarImageView = (ImageView) itemView.findViewById(R.id.sns_friend_list_form_item_nickname_imageView);
				uidLabel = (TextView)itemView.findViewById(R.id.sns_friend_list_form_item_uidLabel);
				sexManFlagView = (TextView)itemView.findViewById(R.id.sns_friend_list_form_item_sexManFlagView);
				sexWomanFlagView = (TextView)itemView.findViewById(R.id.sns_friend_list_form_item_sexWomanFlagView);
				onlineFlagView= (TextView)itemView.findViewById(R.id.sns_friend_list_form_item_statusOnlineFlagView);
				offlineFlagView = (TextView)itemView.findViewById(R.id.sns_friend_list_form_item_statusOfflineFlagView);
			}
		}
	}
}
