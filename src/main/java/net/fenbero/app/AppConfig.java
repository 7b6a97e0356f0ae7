/*
 * Holds process-wide settings and shared state as static members: storage paths under external
 * storage, the database name and version, a map of the signed-in user's fields, and the current
 * AppStatus. It also opens one shared DbUtils handle on first request. That handle carries an
 * upgrade listener which clears old tables and cached circle images when the stored schema version
 * is older.
 */
package net.fenbero.app;

import android.content.Context;
import android.os.Environment;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.fenbero.app.bean.AppStatus;
import net.fenbero.app.bean.CircleCommentEntity;
import net.fenbero.app.bean.CircleEntity;
import net.fenbero.app.common.Logger;

public class AppConfig {
	/**
	 * Each image and data folder below is this root plus a suffix, so all paths end with a slash,
	 * e.g. circle images go under the root plus images/circle/.
	 */
	public static final String APP_EXTERNAL_ROOT = Environment.getExternalStorageDirectory().toString() + "/DDXY/";
	public static final String APP_IMAGES_ROOT = APP_EXTERNAL_ROOT+"images/";
	public static final String APP_IMAGE_CIRCLE_ROOT = APP_IMAGES_ROOT+"circle/";
	public static final String APP_IMAGE_ACTIVITY_ROOT = APP_IMAGES_ROOT+"activity/";
	public static final String APP_IMAGE_AVATAR_ROOT = APP_IMAGES_ROOT + "avatar/";

	public static final String APP_DATA_ROOT = APP_EXTERNAL_ROOT + "data/";

	public static final boolean OPEN_LOG_FLAG = false;

	public static final String DDXY_DB_NAME	= "ddxy_db";
	public static final int MID_IMAGE_SIZE = 500;

	/**
	 * Values are boxed, so readers cast them back by key, to Integer for ids and statuses and to
	 * String for text.
	 */
	public static HashMap<String, Object> userInfo = new HashMap<String, Object>();
	public static AppStatus appStatus = new AppStatus();

	private static DbUtils ddxyDb;

	private static final int DDXY_DB_VERSION = 3;

    public static final String QQ_AUTH_APP_ID = "YOUR_QQ_AUTH_APP_ID";

	/**
	 * Returns the single shared handle, creating it on the first call; later calls ignore the
	 * context. The database directory is made first because the helper is given an explicit path.
	 */
	public static DbUtils getDbUtis(Context mContext){
		if(ddxyDb == null){
			File dbDir = mContext.getDatabasePath(DDXY_DB_NAME).getParentFile();
			if (!dbDir.exists()) {
				dbDir.mkdirs();
			}
			ddxyDb = DbUtils.create(mContext, dbDir.getPath(), DDXY_DB_NAME, DDXY_DB_VERSION, new DbUtils.DbUpgradeListener() {
                @Override
                public void onUpgrade(DbUtils ddxyUtils, int oldVersion, int newVersion) {
                    Logger.i("test", "update db......."+oldVersion+":"+newVersion);
                    // The cases have no break, so older databases run every later step: from
                    // version 1 the comment table is dropped and then circles are cleaned as for
                    // version 2; any other old version does nothing.
                    switch(oldVersion){
                        case 1:{
                            try {
                                ddxyUtils.dropTable(CircleCommentEntity.class);
                            }catch (DbException e){
                                Logger.i("test", "fail to alter table "+e.getMessage());
                            }
                        }
                        case 2:{
                            try {
                                // Before the circle table is dropped, each circle's
                                // comma-separated imageUrls are treated as local paths and every
                                // existing file is deleted.
                                List<CircleEntity> circles = ddxyUtils.findAll(CircleEntity.class);
                                Logger.i("test", "success get all circles");
                                Iterator circleListIt = circles.iterator();

                                while (circleListIt.hasNext()){
									CircleEntity tmpCircle =(CircleEntity)circleListIt.next();
									if(tmpCircle.getImageUrls()!=null){
	                                    String[] tmpCircleImagesUrls = tmpCircle.getImageUrls().split(",");
	                                    if(tmpCircleImagesUrls.length>0){
	                                        for(int i=0; i<tmpCircleImagesUrls.length;i++){
	                                            File tmpFile = new File(tmpCircleImagesUrls[i]);
	                                            if(tmpFile.isFile()){
	                                                tmpFile.delete();
	                                            }
	                                        }
	                                    }
									}
                                }
                                ddxyUtils.dropTable(CircleEntity.class);
                            }catch (DbException e){
								// If reading or deleting fails, the table is still dropped.
								try {
									ddxyUtils.dropTable(CircleEntity.class);
								} catch (DbException e1) {
									e1.printStackTrace();
								}
								Logger.i("test","fail to operate db: "+e.getMessage());
                            }
                        }
                        default:
                            break;
                    }
                }
            });
		}
		return ddxyDb;
	}
}
