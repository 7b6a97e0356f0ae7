/*
 * Builds, from the local database only, a list of comment notifications for the signed-in user and
 * hands it to the list adapter. getData queries comments, pairs each one with its stored circle
 * and fills the msgList field, which is the same list the adapter receives. Each row is a map with
 * avatar, name, content, readable time, first circle image and the circle entity itself.
 */
package net.fenbero.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.adapter.ListViewMePageMsgListAdapter;
import net.fenbero.app.bean.CircleCommentEntity;
import net.fenbero.app.bean.CircleEntity;
import net.fenbero.app.common.DateHelper;
import net.fenbero.app.common.Logger;

public class MePageMsgList extends BaseActivity {
	
	private DbUtils ddxyDb;
	private List<Map<String, Object>> msgList;
	private ListView mePageMsgListView;
	private ListViewMePageMsgListAdapter adapter;
	
	/**
	 * Upper bound on the number of comment rows read, not on the number of rows shown.
	 */
	private final int msgLimit = 20;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.me_page_msg_list);
		
		ddxyDb = AppConfig.getDbUtis(this);
		
		msgList = new ArrayList<Map<String, Object>>();
		 
		mePageMsgListView = (ListView) findViewById(R.id.me_page_msg_listview);
		
		adapter = new ListViewMePageMsgListAdapter(this, getData());
		mePageMsgListView.setAdapter(adapter);
	}
	
	public void clickBackward(View v) {
		finish();
	}
	
	private List<Map<String, Object>> getData() {
		Map<String, Object> tmpItem = null;
		
		CircleCommentEntity tmpComment;
		Iterator<CircleCommentEntity> commentIt;
		
		try {
			// The conditions are chained as circleUserId = me AND masterUserId != me OR
			// slaveUserId = me, ordered newest first; under SQL precedence this is comments by
			// others on my circles, plus any comment whose slaveUserId is me.
			List<CircleCommentEntity> comments = ddxyDb.findAll(
					Selector.from(CircleCommentEntity.class)
					.where("circleUserId", "=", (Integer) AppConfig.userInfo.get("userId"))
					.and("masterUserId", "!=", (Integer) AppConfig.userInfo.get("userId"))
					.or("slaveUserId", "=", ((Integer) AppConfig.userInfo.get("userId")).intValue())
					.limit(msgLimit)
					.orderBy("time", true));
			
			if (null != comments && comments.size() > 0) {
				Logger.i("test", "comment num :" + comments.size());
				
				commentIt = comments.iterator();
			
				while (commentIt.hasNext()) {
					tmpComment = commentIt.next();
					
					// Comments whose circle is not stored locally are skipped, so the list can
					// hold fewer than msgLimit rows.
					CircleEntity tmpCircle = ddxyDb.findFirst(
							Selector.from(CircleEntity.class).where("remoteCircleId", "=", tmpComment.getCircleId()));
					
					if (null != tmpCircle) {
						Logger.i("test", "comment circle :" + tmpCircle.getContent());
						
						tmpItem = new HashMap<String, Object>();
						tmpItem.put("user_avatar", tmpComment.getMasterUserAvatarUri());
						tmpItem.put("user_name", tmpComment.getMasterUserName());
						tmpItem.put("content", tmpComment.getContent());
						// The time is stored already formatted for display, not as the raw value.
						tmpItem.put("time", DateHelper.timeToHumanityStr(tmpComment.getTime()));
						
						// imageUrls is a comma-separated string, and only the first entry is used,
						// e.g. "a.jpg,b.jpg" gives "a.jpg".
						if (tmpCircle.getImageUrls() != null) {
							String[] imageUris = tmpCircle.getImageUrls().split(",");
							tmpItem.put("circle_image", imageUris.length > 0 ? imageUris[0] : "");
						} else {
							tmpItem.put("circle_image", "");
						}
						
						// The whole circle entity is kept under circle_item alongside the display
						// fields.
						tmpItem.put("circle_item", tmpCircle);
						
						msgList.add(tmpItem);
					}
				}
			}
		} catch (DbException e) {
			Logger.i("test", "fail to find circle comments in local." + e.getMessage());
		}
		
		// After a DbException, the rows collected up to that point are still returned.
		return msgList;
	}
}
