/*
 * Sends one text to several friends at once. setUpView reads the picked friends from the arguments
 * and shows their count and names. send then makes one encrypted text message per friend and
 * collects their message ids for the CMD to the user's own account. Finally it closes both the
 * picker activity and this screen. Nothing is sent when the text is blank or no friend was picked.
 */
package com.talnoria.jpzclim.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.easeui.utils.AesUtils;
import com.talnoria.jpzclim.Base.BaseFragment;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.activity.WholeActivity;
import com.talnoria.jpzclim.bean.WholeBean;
import com.talnoria.jpzclim.utils.AppManager;
import com.talnoria.jpzclim.view.TitleBar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Group-send: one text goes to every friend picked in WholeActivity (argument "WholeBean", whose
 * wholeBeans are the friends), each as its own encrypted chat message. A CMD to the sender's own
 * account ("AllMsg" with "own" = [{mesasageId, userid}]) then lets the main screen take these
 * messages out of the sender's own conversation list.
 */
public class AllMsgFragment extends BaseFragment implements View.OnClickListener {

    private TitleBar titleBar;
    private TextView tv_count;
    private TextView tv_names;
    private EditText edit_msg;
    /**
     * Cleared at the start of setUpView, so setting the view up again does not double the list.
     */
    private final List<WholeBean> receivers = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_allmsg, container, false);
    }

    @Override
    protected void initView() {
        View view = getView();
        titleBar = view.findViewById(R.id.title_bar);
        titleBar.setTitle("群发");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        tv_count = view.findViewById(R.id.tv_allmsg_count);
        tv_names = view.findViewById(R.id.tv_allmsg_names);
        edit_msg = view.findViewById(R.id.edit_allmsg);
        view.findViewById(R.id.tv_allmsg_send).setOnClickListener(this);
    }

    @Override
    protected void setUpView() {
        receivers.clear();
        Bundle args = getArguments();
        if (args != null) {
            WholeBean wholeBean = (WholeBean) args.getSerializable("WholeBean");
            if (wholeBean != null && wholeBean.getWholeBeans() != null) {
                receivers.addAll(wholeBean.getWholeBeans());
            }
        }
        // The count is taken before any filtering, e.g. three picked friends show 3 here even if
        // one of them has no user id.
        tv_count.setText("你将发消息给" + receivers.size() + "位朋友:");
        StringBuilder names = new StringBuilder();
        for (WholeBean bean : receivers) {
            if (names.length() > 0) {
                names.append("、");
            }
            // A friend's own remark name wins over the nickname. Names are joined with the Chinese
            // enumeration comma, e.g. A、B、C.
            names.append(!TextUtils.isEmpty(bean.getFriend_self_name()) ? bean.getFriend_self_name()
                    : bean.getTarget_user_nickname());
        }
        tv_names.setText(names.toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                if (getActivity() != null) {
                    getActivity().finish();
                }
                break;
            case R.id.tv_allmsg_send:
                send();
                break;
            default:
                break;
        }
    }

    private void send() {
        String text = edit_msg.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            showToast("请输入群发内容");
            return;
        }
        if (receivers.isEmpty()) {
            showToast("请选择成员");
            return;
        }
        JSONArray own = new JSONArray();
        try {
            for (WholeBean bean : receivers) {
                // Friends without a user id get no message and no entry in the CMD list.
                if (TextUtils.isEmpty(bean.getUser_id())) {
                    continue;
                }
                // Each friend gets a separate message with its own id, and the text is encrypted
                // with AesUtils as in a single chat.
                EMMessage message = EMMessage.createTxtSendMessage(AesUtils.I().encryptI(text), bean.getUser_id());
                EMClient.getInstance().chatManager().sendMessage(message);
                JSONObject item = new JSONObject();
                item.put("mesasageId", message.getMsgId());
                item.put("userid", bean.getUser_id());
                own.put(item);
            }
            String me = DemoHelper.getInstance().getCurrentUserName();
            // The CMD goes out only when the current user name is known and at least one message
            // was sent, so it never carries an empty list.
            if (!TextUtils.isEmpty(me) && own.length() > 0) {
                EMMessage cmd = EMMessage.createSendMessage(EMMessage.Type.CMD);
                cmd.addBody(new EMCmdMessageBody(""));
                cmd.setTo(me);
                cmd.setAttribute("AllMsg", true);
                cmd.setAttribute("own", own);
                EMClient.getInstance().chatManager().sendMessage(cmd);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast("发送失败");
            return;
        }
        showToast("发送成功");
        edit_msg.getText().clear();
        // Closes the picker activity through AppManager, then this fragment's own activity.
        AppManager.getAppManager().finishActivity(WholeActivity.class);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
