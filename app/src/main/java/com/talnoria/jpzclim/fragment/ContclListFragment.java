package com.talnoria.jpzclim.fragment;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.talnoria.jpzclim.activity.GroupListActivity;
import com.talnoria.jpzclim.activity.NewXFriendsActivity;
import com.talnoria.jpzclim.activity.UserProfileXActivity;
import com.talnoria.jpzclim.adapter.ContactXAdapter;
import com.talnoria.jpzclim.bean.ContXBean;
import com.talnoria.jpzclim.bean.ContactXBean;

import java.util.ArrayList;

/**
 * Tab 1 of the main screen: the friend list of BaseContactListFragment with the contacts header
 * on top, whose two rows open the friend requests ("新的朋友") and the group list. A tap on a
 * friend opens the profile (with the friend's name, which its "发送消息" passes to the chat).
 */
public class ContclListFragment extends BaseContactListFragment {

    /**
     * Result of deleting a friend (UserSetActivity reports the server's answer through it).
     */
    public interface DelCallback {
        void onCompleted();

        void onError();
    }

    private ContactXAdapter contactXAdapter = null;

    @Override
    protected void initView() {
        super.initView();
        addHead();
        setContactListItemClickListener(new EaseContactListItemClickListener() {
            @Override
            public void onListItemClicked(ContXBean.DataBean user) {
                if (user != null && getActivity() != null) {
                    // The profile's "发送消息" needs the name too (the chat's title until it loads).
                    String name = TextUtils.isEmpty(user.getFriend_self_name()) ? user.getTarget_user_nickname() : user.getFriend_self_name();
                    startActivity(new Intent(getActivity(), UserProfileXActivity.class)
                            .putExtra("username", user.getUser_id()).putExtra("groupidname", name));
                }
            }
        });
    }

    /**
     * The header row of ContactXAdapter, put on top of the list: position 0 is the friend
     * requests, position 1 the group list.
     */
    private void addHead() {
        try {
            contactXAdapter = new ContactXAdapter(getActivity(), new ArrayList<ContactXBean>());
            contactXAdapter.setOnHeadItemListener(new ContactXAdapter.OnHeadItemListener() {
                @Override
                public void onClick(View v, int position) {
                    if (getActivity() == null) {
                        return;
                    }
                    if (position == 0) {
                        NewXFriendsActivity.launch(getActivity());
                    } else if (position == 1) {
                        GroupListActivity.launch(getActivity());
                    }
                }
            });
            RecyclerView.ViewHolder head = contactXAdapter.onCreateHeadHolder(listView, 0);
            contactXAdapter.onBindHeadHolder(head, 0);
            listView.addHeaderView(head.itemView, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
