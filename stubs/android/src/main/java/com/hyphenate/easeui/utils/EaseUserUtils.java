// Stand-in for the chat UI kit's EaseUserUtils: shows a user's avatar and nick, asked from the app's user profile provider.
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;

/** Avatar and nick of an IM id, as EaseUI's user profile provider gives them. */
public class EaseUserUtils {

    private EaseUserUtils() {
    }

    /** The user the app's profile provider knows under this id, or null. */
    public static EaseUser getUserInfo(String username) {
        EaseUI.EaseUserProfileProvider provider = EaseUI.getInstance().getUserProfileProvider();
        return provider == null || username == null ? null : provider.getUser(username);
    }

    /**
     * Loads the user's avatar (a URL, or a drawable resource id as text) into the view with Glide;
     * the app's drawable "ease_default_avatar" stands in while loading and when there is none.
     */
    public static void setUserAvatar(Context context, String username, ImageView imageView) {
        int placeholder = context.getResources().getIdentifier("ease_default_avatar", "drawable",
                context.getPackageName());
        EaseUser user = getUserInfo(username);
        String avatar = user == null ? null : user.getAvatar();
        if (TextUtils.isEmpty(avatar)) {
            if (placeholder != 0) {
                Glide.with(context).load(placeholder).into(imageView);
            } else {
                imageView.setImageDrawable(null);
            }
            return;
        }
        RequestOptions options = new RequestOptions();
        if (placeholder != 0) {
            options = options.placeholder(placeholder).error(placeholder);
        }
        if (avatar.length() < 10 && TextUtils.isDigitsOnly(avatar)) {
            Glide.with(context).load(Integer.valueOf(avatar)).apply(options).into(imageView);
        } else {
            Glide.with(context).load(avatar).apply(options).into(imageView);
        }
    }

    /** Shows the user's nick, or the id itself when the app knows no nick. */
    public static void setUserNick(String username, TextView textView) {
        if (textView == null) {
            return;
        }
        EaseUser user = getUserInfo(username);
        if (user != null && !TextUtils.isEmpty(user.getNickname())) {
            textView.setText(user.getNickname());
        } else {
            textView.setText(username);
        }
    }
}
