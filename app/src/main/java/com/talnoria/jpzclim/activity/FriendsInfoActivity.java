/*
 * Shows a pending friend or group request, passed in as a serialized bean, and lets the user agree
 * to it or refuse it. onCreate reads the bean and searches the locally stored invite messages for
 * one whose sender matches the bean's user id. Pressing agree or refuse first calls the app server
 * through onAgree or onRefuse. Only when the server answers with code "200", and a matching invite
 * was found, is the chat SDK also told and the stored invite's status updated on a worker thread.
 * Most outcomes end in upNewFriendsData, which sets a result code and closes the screen.
 */
package com.talnoria.jpzclim.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.db.InviteMessgeDao;
import com.hyphenate.chatuidemo.domain.InviteMessage;
import com.hyphenate.chatuidemo.domain.InviteMessage.InviteMessageStatus;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.NewXFriendsBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.view.TitleBar;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CacheCallback;
import org.xutils.common.Callback.CancelledException;

public class FriendsInfoActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = "FriendsInfoActivity";
	/**
	 * Used both to load invites in onCreate and to write the new status from the worker threads.
	 */
	private InviteMessgeDao messgeDao;
	private TitleBar titleBar = null;
	private List<InviteMessage> msgs = null;
	private NewXFriendsBean.DataBean data = null;
	/**
	 * The stored invite from the same sender as data, or null when there is none or loading
	 * failed; null makes agree and refuse skip the SDK and database steps.
	 */
	private InviteMessage msg = null;
	private TextView tv_newfriendinfo_content = null;
	private TextView tv_newfriendinfo_name = null;
	private TextView tv_newfriendinfo_num = null;
	private EaseImageView iv_newfriendinfo_head = null;

	/**
	 * Adds no extras, so an activity started this way has a null data, shows no details, and its
	 * agree and refuse buttons do nothing.
	 */
	public static void launch(Context context){
		Intent intent=new Intent();
		intent.setClass(context,FriendsInfoActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newfriendinfo);
		// The key must match the one the caller used when putting the bean into the intent;
		// otherwise data stays null.
		data= (NewXFriendsBean.DataBean) getIntent().getSerializableExtra("NewXFriendsBean.DataBean");
		try {
			messgeDao = new InviteMessgeDao(this);
			msgs = messgeDao.getMessagesList();
			// Because the list is reversed, the loop below takes the last match in the DAO's
			// original order when a sender has several invites.
			Collections.reverse(msgs);
			// Opening this screen resets the stored unread invite count to zero.
			messgeDao.saveUnreadMessageCount(0);
			msg = null;
			// Any exception in this block, including a null sender from getFrom, is caught below
			// and leaves msg null, so the screen still opens.
			if(data!=null && msgs!=null) {
				for (InviteMessage invite : msgs) {
					if (invite.getFrom().equals(data.getUser_id())) {
						msg = invite;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		titleBar = findViewById(R.id.title_bar);
		titleBar.setTitle("验证信息");
		titleBar.getLeftLayout().setOnClickListener(this);
		titleBar.setLeftImageResource(R.mipmap.ic_im_back);
		tv_newfriendinfo_name = findViewById(R.id.tv_newfriendinfo_name);
		tv_newfriendinfo_num = findViewById(R.id.tv_newfriendinfo_num);
		tv_newfriendinfo_content = findViewById(R.id.tv_newfriendinfo_content);
		iv_newfriendinfo_head = findViewById(R.id.iv_newfriendinfo_head);
		if(data!=null) {
			tv_newfriendinfo_name.setText(data.getUser_name());
			// The number row is hidden when the bean has no idcard, so no empty line is shown.
			if(TextUtils.isEmpty(data.getIdcard())){
				tv_newfriendinfo_num.setVisibility(View.GONE);
			}else{
				tv_newfriendinfo_num.setVisibility(View.VISIBLE);
				tv_newfriendinfo_num.setText(data.getIdcard());
			}
			tv_newfriendinfo_content.setText(data.getRemark());
			RequestOptions options = new RequestOptions()
					.placeholder(R.mipmap.ic_set_head)
					.diskCacheStrategy(DiskCacheStrategy.ALL);
			// Shows the placeholder until the portrait loads; with DiskCacheStrategy.ALL, Glide
			// keeps both the source and the decoded image on disk.
			Glide.with(mActivity).load(data.getPortrait()).apply(options).into(iv_newfriendinfo_head);
		}
		findViewById(R.id.iv_newfriendinfo_agree).setOnClickListener(this);
		findViewById(R.id.iv_newfriendinfo_refuse).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_layout:
				finish();
				break;
			case R.id.iv_newfriendinfo_agree:
				// A null bean means there is no user id to send, so the buttons are ignored.
				if(data!=null)
					acceptInvitation(data, msg);
				break;
			case R.id.iv_newfriendinfo_refuse:
				if(data!=null)
					refuseInvitation(data, msg);
				break;
			default:
				break;
		}
	}

	/**
	 * accept an application
	 */
	private void acceptInvitation(final NewXFriendsBean.DataBean data, final InviteMessage msg) {
		// The dialog cannot be dismissed by tapping outside, so it stays up until a callback
		// dismisses it.
		final ProgressDialog pd = new ProgressDialog(this);
		final String st = getResources().getString(R.string.Are_agree_with);
		getResources().getString(R.string.Has_agreed_to);
		final String agreeFailureMessage = getResources().getString(R.string.Agree_with_failure);
		pd.setMessage(st);
		pd.setCanceledOnTouchOutside(false);
		pd.show();

		onAgree(data.getUser_id(), new OnCallback() {
			@Override
			public void onCompleted() {
				// With no matching local invite, only the server is told; the SDK and the local
				// database are left as they are.
				if(msg==null){
					if(pd!=null)
						pd.dismiss();
					upNewFriendsData();
				}else {
					// The SDK and database calls run on a new thread, and every UI change is
					// posted back through runOnUiThread.
					new Thread(new Runnable() {
						public void run() {
							try {
								// 调用sdk的同意方法
								if (msg.getStatus() == InviteMessageStatus.BEINVITEED) {
									EMClient.getInstance().contactManager().acceptInvitation(msg.getFrom());
									try {
										// Builds a text message addressed to the new friend and
										// stores it locally as already sent. It is not sent over
										// the network. It has its own try block, so a failure here
										// does not stop the status update.
										final EMMessage msgNotification = EMMessage.createTxtSendMessage(
												"我们是好友了", data.getUser_id());
                        				//存入db
                        				msgNotification.setAttribute("em_recall", true);
                        				msgNotification.setMsgTime(System.currentTimeMillis());
                        				msgNotification.setLocalTime(System.currentTimeMillis());
                        				msgNotification.setStatus(EMMessage.Status.SUCCESS);
                        				EMClient.getInstance().chatManager().saveMessage(msgNotification);
									}catch (Exception e){
										e.printStackTrace();
									}
								} else if (msg.getStatus() == InviteMessageStatus.BEAPPLYED) { // 申请加入群聊
									EMClient.getInstance().groupManager()
											.acceptApplication(msg.getFrom(), msg.getGroupId());
								} else if (msg.getStatus() == InviteMessageStatus.GROUPINVITATION) {
									EMClient.getInstance().groupManager()
											.acceptInvitation(msg.getGroupId(), msg.getGroupInviter());
								}

								msg.setStatus(InviteMessage.InviteMessageStatus.AGREED);

								// 更新db
								ContentValues values = new ContentValues();
								// The status is stored as the enum ordinal, so reordering
								// InviteMessageStatus would change how existing rows are read.
								values.put("status", msg.getStatus().ordinal());
								messgeDao.updateMessage(msg.getId(), values);

								runOnUiThread(new Runnable() {
									public void run() {
										try {
											if (pd != null)
												pd.dismiss();
										} catch (Exception e) {
											e.printStackTrace();
										}
										upNewFriendsData();
									}
								});
							} catch (Exception e) {
								// If the SDK or database step throws, the local status keeps its
								// old value even though the server has already agreed; the screen
								// still closes, and a failure toast is shown.
								runOnUiThread(new Runnable() {
									public void run() {
										upNewFriendsData();
										try {
											if (pd != null)
												pd.dismiss();
										} catch (Exception e) {
											e.printStackTrace();
										}
										Toast.makeText(FriendsInfoActivity.this, agreeFailureMessage, Toast.LENGTH_LONG).show();
									}
								});
							}

						}
					}).start();
				}
			}
			/**
			 * 接受好友请求接口出错
			 */
			@Override
			public void onError() {
				// The server rejected or failed the request, so no SDK or database change is
				// attempted before the screen closes.
				try {
					if (pd != null)
						pd.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				upNewFriendsData();
			}
		});
	}


	/**
	 * reject an application
	 */
	private void refuseInvitation(final NewXFriendsBean.DataBean data, final InviteMessage msg) {
		final ProgressDialog pd = new ProgressDialog(this);
		final String st = getResources().getString(R.string.Are_refuse_with);
		getResources().getString(R.string.Has_refused_to);
		final String refuseFailureMessage = getResources().getString(R.string.Refuse_with_failure);
		
		pd.setMessage(st);
		pd.setCanceledOnTouchOutside(false);
		pd.show();

		onRefuse(data.getUser_id(), new OnCallback() {
			@Override
			public void onCompleted() {
				// Same flow as agreeing, except that every SDK decline call passes an empty
				// reason.
				if(msg==null){
					pd.dismiss();
					upNewFriendsData();
				}else {
					new Thread(new Runnable() {
						public void run() {
							try {
								if (msg.getStatus() == InviteMessageStatus.BEINVITEED) {//单聊友
									EMClient.getInstance().contactManager().declineInvitation(msg.getFrom());
								} else if (msg.getStatus() == InviteMessageStatus.BEAPPLYED) { // 申请加入群聊
									EMClient.getInstance().groupManager().declineApplication(msg.getFrom(), msg.getGroupId(), "");
								} else if (msg.getStatus() == InviteMessageStatus.GROUPINVITATION) {
									EMClient.getInstance().groupManager().declineInvitation(msg.getGroupId(), msg.getGroupInviter(), "");
								}
								// Reached after any of the decline calls, or directly for other
								// statuses, and stored as an ordinal in the same way as in the
								// agree path.
								msg.setStatus(InviteMessageStatus.REFUSED);
								// 更新db
								ContentValues values = new ContentValues();
								values.put("status", msg.getStatus().ordinal());
								messgeDao.updateMessage(msg.getId(), values);
			
								runOnUiThread(new Runnable() {
									public void run() {
										try {
											pd.dismiss();
										} catch (Exception e) {
											e.printStackTrace();
										}
										upNewFriendsData();
									}
								});
							} catch (Exception e) {
								// Unlike the agree path, a failure here keeps the screen open and
								// adds the exception message to the toast.
								runOnUiThread(new Runnable() {
									public void run() {
										try {
											pd.dismiss();
										} catch (Exception e1) {
											e1.printStackTrace();
										}
										Toast.makeText(FriendsInfoActivity.this, refuseFailureMessage + e.getMessage(), Toast.LENGTH_SHORT).show();
									}
								});
							}
			
						}
					}).start();
				}
			}
			/**
			 * onError 拒绝好友请求接口出错
			 */
			@Override
			public void onError() {
				// Dismisses and closes inside one try, so an exception from dismiss also skips
				// upNewFriendsData.
				try {
					pd.dismiss();
					upNewFriendsData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Nothing is sent when no token is stored, and in that case callback is never called.
	 */
	private void onAgree(String target_user_id,final OnCallback callback){
		String token = ShareTokenUtils.getToken(this);
		if (!TextUtils.isEmpty(token)) {
			RequestService.Request req = RequestBuilderUtil.requestAgree(token, target_user_id);
			RequestService.getInstance(this).requestData(req, new CacheCallback<String>() {
				@Override
				public boolean onCache(String result) {
					return false;
				}

				@Override
				public void onSuccess(String result) {
					LogUtils.e(TAG, result);
					if (!TextUtils.isEmpty(result)) {
						try {
							JSONObject jsonObject1 = new JSONObject(result);
							// Success is decided only by the "code" field's string form equalling
							// "200". An empty or unreadable body or other code goes to onError.
							if ("200".equals(jsonObject1.getString("code"))) {
								if (callback != null)
									callback.onCompleted();
							} else {
								// The callback runs before the server's message is shown as a
								// toast.
								if (callback != null)
									callback.onError();
								FriendsInfoActivity.this.showToast(jsonObject1.optString("message"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if (callback != null)
								callback.onError();
						}
					} else {
						if (callback != null)
							callback.onError();
					}
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					if (callback != null)
						callback.onError();
					if (ex!=null && !TextUtils.isEmpty(ex.getMessage())) {
						LogUtils.e(TAG, "异常 result:" + ex.getMessage());
					}
				}

				// A cancelled request calls neither callback method.
				@Override
				public void onCancelled(CancelledException cex) {

				}

				@Override
				public void onFinished() {

				}
			});
		}
	}
	/**
	 * Mirrors onAgree using the refuse request: only code "200" leads to onCompleted, and an empty
	 * token sends nothing.
	 */
	private void onRefuse(String target_user_id,final OnCallback callback){
		String token = ShareTokenUtils.getToken(this);
		if (!TextUtils.isEmpty(token)) {
			RequestService.Request req = RequestBuilderUtil.requestRefuse(token, target_user_id);
			RequestService.getInstance(this).requestData(req, new CacheCallback<String>() {
				@Override
				public boolean onCache(String result) {
					return false;
				}

				@Override
				public void onSuccess(String result) {
					LogUtils.e(TAG, result);
					if (!TextUtils.isEmpty(result)) {
						try {
							JSONObject jsonObject1 = new JSONObject(result);
							if ("200".equals(jsonObject1.getString("code"))) {
								if (callback != null)
									callback.onCompleted();
							} else {
								if (callback != null)
									callback.onError();
								FriendsInfoActivity.this.showToast(jsonObject1.optString("message"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if (callback != null)
								callback.onError();
						}
					} else {
						if (callback != null)
							callback.onError();
					}
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					if(callback!=null)
						callback.onError();
					if (ex!=null && !TextUtils.isEmpty(ex.getMessage())) {
						LogUtils.e(TAG, "异常 result:" + ex.getMessage());
					}
				}

				@Override
				public void onCancelled(CancelledException cex) {
				}

				@Override
				public void onFinished() {
				}
			});
		}
	}
	/**
	 * onCompleted means the server accepted the action; onError covers an empty body, unreadable
	 * JSON, any other code, and request failures.
	 */
	public interface OnCallback{
		void onCompleted();
		void onError();
	}
	/**
	 * Sets RESULT_CODE_FRIENDS with an empty intent, so the caller can tell that an action was
	 * taken, then closes this screen.
	 */
	private void upNewFriendsData() {
		Intent intent = new Intent();
		setResult(FriendsXActivity.RESULT_CODE_FRIENDS, intent);
		finish();
	}
}
