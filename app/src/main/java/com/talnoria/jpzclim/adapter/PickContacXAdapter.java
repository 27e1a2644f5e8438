/*
 * Binds the rows of a contact and conversation pick list, one PickContactXBean per row, into the
 * adapter_pickcontacx_item layout. Each row shows an avatar, a name, a shield icon and, for work
 * groups, a badge. Group rows take their name and head from the bean, or from the group cache when
 * the bean lacks either one. Other rows take them from the bean, or from EaseUserUtils when a
 * field is empty. A tap on the row is forwarded to the OnItemListener that setListener stored,
 * which is looked up when the tap happens.
 */
package com.talnoria.jpzclim.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.GroupListCacheInfo;
import com.hyphenate.chatuidemo.cache.GroupListManager;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseAvatarOptions;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.PickContactXBean;
import com.talnoria.jpzclim.utils.ShareTokenUtils;

public class PickContacXAdapter extends BaseRecyclerAdapter<PickContactXBean> {
    /**
     * Null until setListener is called. Click handlers read this field at tap time, not at bind
     * time, so a listener set after binding is still used, and taps made before then do nothing.
     */
    private OnItemListener listener = null;

    /**
     * Receives the tapped view, the bound bean and a type code; this adapter always passes 0 as
     * the type.
     */
    public interface OnItemListener{
        void onClick(View v, PickContactXBean bean, int type);
    }


    public PickContacXAdapter(Context context) {
        super(context);
    }

    public void setListener(OnItemListener li) {
        this.listener = li;
    }

    /**
     * Ids equal positions, so an item's id changes whenever items are inserted, removed or
     * reordered above it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params and
        // leaves attaching the row to RecyclerView.
        View inflate = LayoutInflater.from(mContext).inflate(R.layout.adapter_pickcontacx_item, parent, false);
        return new MyViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any exception while binding is printed and swallowed, so a bad item leaves its row
        // partly bound instead of stopping the list.
        try {
            MyViewHolder myholder = (MyViewHolder) holder;
            ViewGroup.LayoutParams layoutParams = myholder.list_itease_layout.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;//设置当前控件布局的高度
            //获取与项目绑定的会话对象
            final PickContactXBean conversation = mItems.get(position);
            // Holders are reused, so the name is cleared first; a path below that finds no name
            // would otherwise keep the previous row's text.
            myholder.name.setText("");

            try {
                // Only the last row shows tv_pickcontacx_two in place of the tv_pickcontacx_line
                // separator. For example, with 5 items, position 4 hides the line and shows the
                // other view, while positions 0 to 3 do the reverse.
                if (getItemCount() > 0) {
                    if (position == (getItemCount() - 1)) {
                        myholder.tv_pickcontacx_line.setVisibility(View.GONE);
                        myholder.tv_pickcontacx_two.setVisibility(View.VISIBLE);

                    } else {
                        myholder.tv_pickcontacx_line.setVisibility(View.VISIBLE);
                        myholder.tv_pickcontacx_two.setVisibility(View.GONE);
                    }
                } else {
                    myholder.tv_pickcontacx_line.setVisibility(View.VISIBLE);
                    myholder.tv_pickcontacx_two.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (conversation != null) {
                if (conversation.target) {
                    //设置选项点击的灰色效果
                    myholder.list_itease_layout.setBackgroundResource(R.drawable.btn_chatselector);
                } else {
                    //设置选项点击的灰色效果
                    myholder.list_itease_layout.setBackgroundResource(R.drawable.btn_appselector);
                }
                // Both icons start hidden and are turned back on below only when their condition
                // holds, so a reused holder never keeps them from an earlier row.
                myholder.iv_chatx_group_work.setVisibility(View.GONE);
                myholder.iv_sengyin.setVisibility(View.GONE);

                String username = conversation.getUserid();
                // Any uitype other than "2", including null, takes the single-chat branch below.
                if ("2".equals(conversation.getUitype())) { //群组chat不是单聊的

                    String meuser = DemoHelper.getInstance().getCurrentUserName();
                    if (!TextUtils.isEmpty(meuser)) {
                        // The shield flag is stored per pair of users, keyed by the current user's
                        // name with the conversation's user id appended directly. With no current
                        // user, the icon stays hidden.
                        boolean isOpen = ShareTokenUtils.getUserShield(mContext,meuser + conversation.getUserid());
                        if (isOpen) {
                            //当前用户屏蔽了该会话时显示屏蔽图标
                            myholder.iv_sengyin.setVisibility(View.VISIBLE);
                        }
                    }

                    String groupname = "";
                    if (!TextUtils.isEmpty(conversation.getTarget_user_nickname())) {
                        groupname = conversation.getTarget_user_nickname().toString();
                    }

                    String grouphead = "";
                    if (!TextUtils.isEmpty(conversation.getPortrait())) {
                        grouphead = conversation.getPortrait();
                    }

                    // The bean's name and portrait are used only when both are present; if either
                    // is empty, both come from the group cache, looked up by the row's user id.
                    if (!TextUtils.isEmpty(groupname) && !TextUtils.isEmpty(grouphead)) {
                        RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_group_head);
                        Glide.with(mContext).load(grouphead).apply(options).into(myholder.avatar);
                        myholder.name.setText(groupname);
                    } else {
                        GroupListCacheInfo groupCacheInfo = GroupListManager.getGroupInfo(username);
                        if (groupCacheInfo != null) {
                            if (!TextUtils.isEmpty(groupCacheInfo.getGroup_name())) {
                                myholder.name.setText(groupCacheInfo.getGroup_name());
                            }

                            RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_group_head);
                            Glide.with(mContext).load(groupCacheInfo.getGroup_portrait()).apply(options).into(myholder.avatar); //不管有没有都占位

                            if (!TextUtils.isEmpty(groupCacheInfo.getGroup_type())) {
                                if ("1".equals(groupCacheInfo.getGroup_type())) { //1为工作群
                                    myholder.iv_chatx_group_work.setVisibility(View.VISIBLE);
                                }
                            }

                        } else {
                            // With no cached group info, the row shows the default group head and
                            // a blank name. A load still running from the holder's previous row is
                            // cancelled first, so it cannot replace the default head.
                            Glide.with(mContext).clear(myholder.avatar);
                            myholder.avatar.setImageResource(R.mipmap.ic_group_head);
                            myholder.name.setText("");
                        }


                    }

                } else {
                    // The bean's portrait and nickname are each preferred independently; an empty
                    // one falls back to EaseUserUtils, looked up by user id.
                    if (!TextUtils.isEmpty(conversation.getPortrait())) {
                        RequestOptions options = new RequestOptions().placeholder(R.drawable.ease_default_avatar);
                        Glide.with(mContext).load(conversation.getPortrait()).apply(options).into(myholder.avatar);
                    } else {
                        EaseUserUtils.setUserAvatar(mContext, username, myholder.avatar);
                    }
                    if (!TextUtils.isEmpty(conversation.getTarget_user_nickname())) {
                        myholder.name.setText(conversation.getTarget_user_nickname());
                    } else {
                        EaseUserUtils.setUserNick(username, myholder.name);
                    }

                    // Same per-pair shield lookup as in the group branch, applied to single chats.
                    String meuser = DemoHelper.getInstance().getCurrentUserName();
                    if (!TextUtils.isEmpty(meuser)) {
                        boolean isOpen = ShareTokenUtils.getUserShield(mContext,meuser + conversation.getUserid());
                        if (isOpen) {
                            //当前用户屏蔽了该会话时显示屏蔽图标
                            myholder.iv_sengyin.setVisibility(View.VISIBLE);
                        }
                    }

                }



                // set value for avatar
                EaseAvatarOptions avatarOptions = EaseUI.getInstance().getAvatarOptions();
                // Global avatar options apply only when the avatar is an EaseImageView. Each
                // option is applied only when non-zero, so a 0 keeps whatever the view already
                // had.
                if (avatarOptions != null && myholder.avatar instanceof EaseImageView) {
                    EaseImageView avatarView = ((EaseImageView) myholder.avatar);
                    if (avatarOptions.getAvatarShape() != 0) {
                        avatarView.setShapeType(avatarOptions.getAvatarShape());
                    }

                    if (avatarOptions.getAvatarBorderWidth() != 0) {
                        avatarView.setBorderWidth(avatarOptions.getAvatarBorderWidth());
                    }

                    if (avatarOptions.getAvatarBorderColor() != 0) {
                        avatarView.setBorderColor(avatarOptions.getAvatarBorderColor());
                    }

                    if (avatarOptions.getAvatarRadius() != 0) {
                        avatarView.setRadius(avatarOptions.getAvatarRadius());
                    }

                }

                // A new handler is set on every bind and captures this row's bean, so a recycled
                // holder reports the bean it shows now.
                myholder.list_itease_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClick(v, conversation, 0);
                        }
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the row's views once, when the holder is created, so binding does no findViewById
     * calls.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {


        TextView name;
        TextView tv_pickcontacx_line;
        TextView tv_pickcontacx_two;
        ImageView avatar;
        ImageView iv_sengyin;
        ImageView iv_chatx_group_work;
        RelativeLayout list_itease_layout;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            tv_pickcontacx_line = view.findViewById(R.id.tv_pickcontacx_line);
            tv_pickcontacx_two = view.findViewById(R.id.tv_pickcontacx_two);
            avatar = view.findViewById(R.id.avatar);
            iv_sengyin = view.findViewById(R.id.iv_sengyin);
            iv_chatx_group_work = view.findViewById(R.id.iv_chatx_group_work);


            // The clickable row background whose height, selector drawable and click handler
            // onBindViewHolder sets.
            list_itease_layout = view.findViewById(R.id.list_itease_layout);
        }

    }
}
