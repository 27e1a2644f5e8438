/*
 * Lets the user pick a contact who will receive the contact card of user_id. onCreate reads the
 * card owner's id, name and avatar URL from the launch intent. It wires the search box to the
 * CardAdapter filter and starts getDetail, which rebuilds the contact list from the friends cache
 * and hands it to the adapter on the UI thread. Tapping a contact opens a MsgDialog showing the
 * card's name and avatar, and confirming it calls sentMsg to message that contact. The dataBeans
 * list is shared state: the adapter is built on it and getDetail refills it in place.
 */
package com.talnoria.jpzclim.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chatuidemo.cache.FriendsCacheInfo;
import com.hyphenate.chatuidemo.cache.FriendsCacheManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.CardAdapter;
import com.talnoria.jpzclim.bean.ContXBean;
import com.talnoria.jpzclim.dialog.MsgDialog;
import com.talnoria.jpzclim.utils.ThreadTool;
import com.talnoria.jpzclim.utils.ToolsUtils;
import com.talnoria.jpzclim.view.TitleBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CardActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "CardActivity";

    public static final int REQUEST_GROUP = 3433;
    private TitleBar titleBar = null;
    /**
     * Id of the person whose card is being shared. It is both left out of the contact list and
     * sent as the "id" attribute of the message.
     */
    private String user_id = "";
    private EditText edit_xsearch = null;
    private ImageView iv_xsearch_clear = null;
    private CardAdapter cardAdapter = null;
    private List<ContXBean.DataBean> dataBeans = null;
    private String name = "";
    private String imgurl = "";
    /**
     * onCreate reads these three extras back under the same key strings, so the keys must match on
     * both sides.
     */
    public static void launch(Activity context,String user_id,String name,String imgurl) {
        Intent intent = new Intent();
        intent.setClass(context, CardActivity.class);
        intent.putExtra("user_id", user_id);
        intent.putExtra("name", name);
        intent.putExtra("imgurl", imgurl);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);
        // user_id was stored with putExtra(String), and String is Serializable, so
        // getSerializableExtra returns it and the cast holds.
        user_id = (String) getIntent().getSerializableExtra("user_id");
        name = getIntent().getStringExtra("name");
        imgurl = getIntent().getStringExtra("imgurl");
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("分享名片");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);

        edit_xsearch = findViewById(R.id.edit_xsearch);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);
        edit_xsearch.setFocusable(true);
        edit_xsearch.setFocusableInTouchMode(true);
        edit_xsearch.setHint("请输入联系人名称");
        ListView listView = findViewById(R.id.list);
        edit_xsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering works on whatever the adapter holds, which is the empty list until
                // getDetail delivers. Exceptions from filtering are caught and printed instead of
                // reaching the text watcher.
                try {
                    if (cardAdapter != null) {
                        cardAdapter.getFilter().filter(s);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The clear icon is shown only while the box has text.
                if (s.length() > 0) {
                    iv_xsearch_clear.setVisibility(View.VISIBLE);
                } else {
                    iv_xsearch_clear.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        iv_xsearch_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with an empty sequence, which refilters
                // with "" and hides this icon again.
                edit_xsearch.getText().clear();
                hideSoftKeyboard();
            }
        });

        // On a fresh instance dataBeans is still null here, so this creates the list the adapter
        // wraps and getDetail later fills.
        if (dataBeans == null) {
            dataBeans = new ArrayList<ContXBean.DataBean>();
        }
        cardAdapter = new CardAdapter(mActivity, dataBeans);
        listView.setAdapter(cardAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Takes the bean at the tapped position from the list's adapter; a null item opens
                // no dialog.
                ContXBean.DataBean dataBean = (ContXBean.DataBean) parent.getAdapter().getItem(position);
                if (dataBean != null) {
                    showSendCardDialog(dataBean);
                }
            }
        });

        // getDetail runs only after cardAdapter exists, because its result is handed to that
        // adapter.
        getDetail();
    }
    private MsgDialog sendCardDialog = null;
    /**
     * Only one dialog exists at a time. While sendCardDialog is non-null, further taps are ignored, and
     * the dialog keeps the bean from the tap that created it.
     */
    private void showSendCardDialog(ContXBean.DataBean bean) {
        if (sendCardDialog == null) {
            sendCardDialog = new MsgDialog(mActivity, name, imgurl);
            sendCardDialog.setClicklistener(new MsgDialog.OnListener() {
                @Override
                public void doConfirm() {
                    // The ids of both the card owner and the recipient go to ToolsUtils.upFriendid
                    // before sending. bean is the contact from the tap that opened this dialog.
                    if(mActivity!=null){
                        ToolsUtils.upFriendid(mActivity.getApplicationContext(),user_id);
                        ToolsUtils.upFriendid(mActivity.getApplicationContext(),bean.getUser_id());
                        sentMsg(bean.getUser_id());
                    }
                }

                @Override
                public void doCancel() {
                }
            });
            // The dismiss listener resets sendCardDialog to null, and that reset is what lets a
            // later tap open a new dialog.
            sendCardDialog.show();
            sendCardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    sendCardDialog = null;
                }
            });
        }
    }
    /**
     * Sends a text message to toChatUsername. The card travels in the attributes: type "person"
     * and id set to user_id, while the recipient is only the address. The work is handed to
     * ThreadTool, and the toast is posted back with runOnUiThread.
     */
    private void sentMsg(final String toChatUsername){
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                try {
                    EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                    String content = "[名片]";
                    EMTextMessageBody txtBody = new EMTextMessageBody(content);
                    message.addBody(txtBody);
                    message.setAttribute("type","person");
                    message.setAttribute("id",user_id);
                    message.setTo(toChatUsername);
                    EMClient.getInstance().chatManager().sendMessage(message);
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }
                // Reached only when building and sending the message did not throw.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("发送成功");
                    }
                });
            }
        });

    }
    /**
     * Only the title bar's left area is registered with this listener in onCreate, and it closes
     * the screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 从好友缓存加载联系人列表：星标好友在前，其余按首字母排序，并排除名片本人。
     */
    private void getDetail() {
        // The cache read, sorting and list building run inside a ThreadTool task. Only the adapter
        // update is posted to the UI thread.
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                try {
                    List<FriendsCacheInfo> friendsCacheInfos = FriendsCacheManager.getAll();

                    List<ContXBean.DataBean> cachedFriends = new ArrayList<>();
                    // Null cache entries are skipped, and every other entry is copied field by
                    // field into a new DataBean.
                    for (FriendsCacheInfo cacheInfo:friendsCacheInfos) {
                        if(cacheInfo!=null){
                            ContXBean.DataBean dataBean = new ContXBean.DataBean();
                            dataBean.setId_card(cacheInfo.getId_card());
                            dataBean.setIs_shield(cacheInfo.getIs_shield());
                            dataBean.setIs_star(cacheInfo.getIs_star());
                            dataBean.setPortrait(cacheInfo.getPortrait());
                            dataBean.setTarget_user_nickname(cacheInfo.getTarget_user_nickname());
                            // The cache keeps the friend's remark as its username.
                            dataBean.setFriend_self_name(cacheInfo.getUsername());
                            dataBean.setUser_id(cacheInfo.getUserId());
                            cachedFriends.add(dataBean);
                        }

                    }

                    // The shared list is emptied before refilling, so a repeated load does not
                    // append duplicates. The adapter sees the new contents through setUserList
                    // below.
                    dataBeans.clear();
                    List<ContXBean.DataBean> starredFriends = new ArrayList<>();
                    List<ContXBean.DataBean> otherFriends = new ArrayList<>();
                    synchronized (cachedFriends) {
                        for (ContXBean.DataBean bean : cachedFriends) {
                            // "Starred" means getIs_star() equals 1. Any other value, including 0,
                            // puts the friend in the second group. Only that group gets an initial
                            // letter from ToolsUtils.setUserInitialLetter.
                            if (bean.getIs_star() == 1) {
                                starredFriends.add(bean);
                            }
                        }
                        for (ContXBean.DataBean bean : cachedFriends) {
                            if (bean.getIs_star() != 1) {
                                ToolsUtils.setUserInitialLetter(bean);
                                otherFriends.add(bean);
                            }
                        }
                    }

                    // sorting
                    Collections.sort(otherFriends, new Comparator<ContXBean.DataBean>() {
                        @Override
                        public int compare(ContXBean.DataBean lhs, ContXBean.DataBean rhs) {
                            // Same letter: nicknames decide, so for "A"/"Ann" and "A"/"Bob" Ann
                            // comes first. Different letters: "#" always goes last, so "B" against
                            // "#" returns -1 and B leads. Otherwise the letters compare as
                            // strings.
                            if (lhs.getInitialLetter().equals(rhs.getInitialLetter())) {
                                return lhs.getTarget_user_nickname().compareTo(rhs.getTarget_user_nickname());
                            } else {
                                if ("#".equals(lhs.getInitialLetter())) {
                                    return 1;
                                } else if ("#".equals(rhs.getInitialLetter())) {
                                    return -1;
                                }
                                return lhs.getInitialLetter().compareTo(rhs.getInitialLetter());
                            }
                        }
                    });
                    synchronized (cachedFriends) {
                        for (ContXBean.DataBean bean : starredFriends) {
                            // Starred friends are added first, in cache order and unsorted, each
                            // labelled "☆". In both loops the entry whose user id equals user_id
                            // is dropped, so the card is never offered back to its own owner.
                            if(!bean.getUser_id().equals(user_id)){
                                bean.setInitialLetter("☆");
                                dataBeans.add(bean);
                            }
                        }
                        for (ContXBean.DataBean bean : otherFriends) {
                            if(!bean.getUser_id().equals(user_id)){
                                dataBeans.add(bean);
                            }
                        }
                    }
                    // The finished list is passed to the adapter on the UI thread. If any step
                    // above throws, the exception is only printed and the adapter gets no update.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cardAdapter != null) {
                                cardAdapter.setUserList(dataBeans);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

}
