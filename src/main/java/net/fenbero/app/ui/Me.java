/*
 * Fragment that shows the signed-in user's name, account and avatar from the shared
 * AppConfig.userInfo map, and opens the profile, page, favourites and settings screens from its
 * buttons. onCreate builds the BitmapUtils loader and the database handle, onCreateView inflates
 * the layout and wires the buttons, and onResume refills the views each time the fragment becomes
 * visible. An avatar value containing "http" is downloaded through CustomBitmapLoadCallBack, which
 * fades the image in, writes it as a JPEG to a local path, stores that path in the user's database
 * row and puts it back into userInfo. The next onResume therefore takes the local-file branch.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.bean.UserEntity;
import net.fenbero.app.common.Logger;
import net.fenbero.app.common.StringsHelper;

public class Me extends Fragment {
    private View meView;
    private TextView userName, ddxyAccount;
    /**
     * Both fields are looked up from the same view id, so they refer to one ImageView: avatar
     * receives the picture and profileAvatar receives the click listener.
     */
    private ImageView avatar, profileAvatar;
    private RelativeLayout mePageBtn, meFavorBtn, meSettingBtn;
    private DbUtils ddxyDb;

    private BitmapUtils bitmapUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bitmapUtils = new BitmapUtils(this.getActivity());
        // If a load fails, this drawable is shown in place of the avatar.
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.empty_avatar);
        // CustomBitmapLoadCallBack uses this handle to find and update the signed-in user's row.
        ddxyDb = AppConfig.getDbUtis(this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        meView = inflater.inflate(R.layout.me, container, false);
        avatar = (ImageView) meView.findViewById(R.id.avatar);
        userName = (TextView) meView.findViewById(R.id.user_name);
        ddxyAccount = (TextView) meView.findViewById(R.id.ddxy_account);
        bindBtnsEvent(meView);

        return meView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // userInfo must hold a "name" entry here, because calling toString on a missing value
        // throws NullPointerException.
        userName.setText(AppConfig.userInfo.get("name").toString());
        // The account can be stored as the literal text "null". In that case, or when it is
        // absent, the TextView keeps the text it already had.
        if (AppConfig.userInfo.get("account") != null
                && !AppConfig.userInfo.get("account").equals("null")) {
            ddxyAccount.setText(AppConfig.userInfo.get("account").toString());
        }

        // With a missing or empty avatar value, the ImageView keeps the layout's image.
        if (AppConfig.userInfo.get("avatar") != null && !AppConfig.userInfo.get("avatar").equals("")) {
            // 远程
            if (AppConfig.userInfo.get("avatar").toString().contains("http")) {
                Logger.i("test", "display avatar ..remote");
                bitmapUtils.display(avatar, AppConfig.userInfo.get("avatar").toString(),
                        new CustomBitmapLoadCallBack());
            } else {
                Logger.i("test", "display avatar ..local");
                // The local path is the one the callback below overwrites for each user, so its
                // cached copies are dropped first. Otherwise a newly written file at the same path
                // could be served from the old cache.
                bitmapUtils.closeCache();
                bitmapUtils.clearDiskCache(AppConfig.userInfo.get("avatar").toString());
                bitmapUtils.clearCache(AppConfig.userInfo.get("avatar").toString());
                bitmapUtils.clearMemoryCache(AppConfig.userInfo.get("avatar").toString());
                bitmapUtils.display(avatar, AppConfig.userInfo.get("avatar").toString());
            }

        }
    }

    /**
     * Each listener builds an explicit Intent and starts it through the host activity, which
     * getActivity looks up when the click happens.
     */
    private void bindBtnsEvent(View meView) {
        profileAvatar = (ImageView) meView.findViewById(R.id.avatar);
        mePageBtn = (RelativeLayout) meView.findViewById(R.id.me_page_btn);
        meFavorBtn = (RelativeLayout) meView.findViewById(R.id.me_favor_btn);
        meSettingBtn = (RelativeLayout) meView.findViewById(R.id.me_setting_btn);

        // 编辑页面
        profileAvatar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MeProfile.class);
                getActivity().startActivity(intent);
            }
        });

        // 我的页面
        mePageBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MePage.class);
                // The user id goes under the extra key defined in MeFriendDetail, so every screen
                // reading INTENT_USER_ID finds it. The cast requires userInfo to hold an Integer
                // under "userId".
                intent.putExtra(MeFriendDetail.INTENT_USER_ID,
                        (Integer) AppConfig.userInfo.get("userId"));
                getActivity().startActivity(intent);
            }
        });

        // 喜欢的东西
        meFavorBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MeFavor.class);
                getActivity().startActivity(intent);
            }
        });

        // 设置界面
        meSettingBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MeSetting.class);
                getActivity().startActivity(intent);
            }
        });
    }

    /**
     * A new instance is made for each remote display call, so the user row is looked up once per
     * onResume that takes the remote branch. If the lookup fails, user stays null and the bitmap
     * is shown but not saved.
     */
    public class CustomBitmapLoadCallBack extends SimpleBitmapLoadCallBack<ImageView> {
        private UserEntity user;

        public CustomBitmapLoadCallBack() {
            try {
                user = ddxyDb.findById(UserEntity.class, (Integer) AppConfig.userInfo.get("userPK"));
            } catch (DbException e) {
                Logger.i("test", "fail to find user.." + e.getMessage());
            }
        }

        @Override
        public void onLoading(ImageView container, String uri, BitmapDisplayConfig config,
                long total, long current) {
        }

        @Override
        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
                BitmapDisplayConfig config, BitmapLoadFrom from) {
            super.onLoadCompleted(container, uri, bitmap, config, from);
            // fadeInDisplay sets a new drawable on the container after the superclass handler has
            // run.
            fadeInDisplay(container, bitmap);

            if (user != null) {
                // 保存avatar图片到本地
                String avatarLocalPath = StringsHelper.generatePhotoPath(user.getUserId());
                File avatarFile = new File(avatarLocalPath);
                // If the file cannot be opened, the database and userInfo stay untouched. If
                // compress, flush or close fails, the partly written file is deleted. If the
                // database update fails, the file stays on disk but userInfo keeps the remote URL,
                // so the next onResume downloads it again.
                try {
                    FileOutputStream out = new FileOutputStream(avatarFile);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                    Logger.i("test", avatarLocalPath);
                    user.setAvatar(avatarLocalPath);
                    ddxyDb.update(user, "avatar");
                    // userInfo is updated only after both the file write and the database update
                    // succeed. That ordering makes the switch to the local branch depend on both
                    // steps.
                    AppConfig.userInfo.put("avatar", avatarLocalPath);
                } catch (FileNotFoundException e) {
                    Logger.i("test", "fail to get file " + e.getMessage());
                } catch (IOException e) {
                    Logger.i("test", "file io e: " + e.getMessage());
                    avatarFile.delete();
                } catch (DbException e) {
                    e.printStackTrace();
                    Logger.i("test", "fail to update local friend avatar.");
                }
            }
        }

        /**
         * This is the fully transparent first layer of the fade, created once per callback
         * instance.
         */
        private final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(
                Color.TRANSPARENT);

        private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
            final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
                    TRANSPARENT_DRAWABLE, new BitmapDrawable(imageView.getResources(), bitmap)
            });
            imageView.setImageDrawable(transitionDrawable);
            // Over 500 ms the transparent layer cross-fades into the bitmap layer.
            transitionDrawable.startTransition(500);
        }
    }

}
