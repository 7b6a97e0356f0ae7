/*
 * Activity listing up to 30 liked activities from the local database, ordered by time descending,
 * with both pull-to-refresh and load-more turned off. getData fills one list that the adapter also
 * holds. Because of that, a refresh replaces the list's contents in place and then calls
 * notifyDataSetChanged. onCreate calls getData before building the adapter, and onResume calls it
 * again, so the query runs twice when the screen first opens.
 */
package net.fenbero.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.opensource.pullrefresh.XListView;

import java.util.ArrayList;
import java.util.List;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.adapter.ListViewMeFavorAdapter;
import net.fenbero.app.bean.ActivityEntity;
import net.fenbero.app.common.Logger;

public class MeFavor extends BaseActivity {
    private ImageView emptyActivityLike;
    private XListView expFavorList;
    private List<ActivityEntity> list;
    private ListViewMeFavorAdapter expActivityAdapter;

    private DbUtils ddxyDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_favor);
        emptyActivityLike = (ImageView) findViewById(R.id.empty_activity_like);

        ddxyDb = AppConfig.getDbUtis(this);
        expFavorList = (XListView) findViewById(R.id.me_favor_list);
        // This instance is handed to the adapter, so getData must clear and refill it rather than
        // assign a new list.
        list = new ArrayList<ActivityEntity>();
        getData();
        expActivityAdapter = new ListViewMeFavorAdapter(this, list);
        expFavorList.setAdapter(expActivityAdapter);
        expFavorList.setPullLoadEnable(false);
        expFavorList.setPullRefreshEnable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i("test", "do resume..");
        getData();
        expActivityAdapter.notifyDataSetChanged();
    }

    private void getData() {
        try {
            List<ActivityEntity> tmpList = ddxyDb.findAll(Selector.from(ActivityEntity.class)
                    .where("activityLikeId", ">", 0).limit(30).orderBy("time", true));
            if (tmpList != null && tmpList.size() > 0) {
                // Rows from the database are copied into the adapter's list instead of replacing
                // it.
                list.clear();
                for (ActivityEntity activity : tmpList) {
                    list.add(activity);
                }
                emptyActivityLike.setVisibility(View.GONE);
                expFavorList.setVisibility(View.VISIBLE);
            } else {
                expFavorList.setVisibility(View.GONE);
                emptyActivityLike.setVisibility(View.VISIBLE);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void clickBackward(View v) {
        finish();
    }
}
