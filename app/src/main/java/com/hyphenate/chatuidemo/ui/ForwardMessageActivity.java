/*
 * Forwards one stored chat message to a contact or group picked from the inherited contact picker.
 * The message id arrives as an intent extra. A click on a list item resolves a display name and,
 * for groups, checks the sender's permission against a list loaded from the server. It then opens
 * a confirmation dialog whose confirm button runs forwardMessage on a worker thread.
 * forwardMessage rebuilds the message by its type and sends it through sendMessage, which adds
 * push data, sends, toasts and finishes the activity on the UI thread. The permission list is
 * fetched once in onCreate and fetched again whenever one of two group broadcasts arrives. Both
 * dialogs reset their fields to null on dismiss, so each field guards against opening a second
 * copy.
 */
package com.hyphenate.chatuidemo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMNormalFileMessageBody;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.chatuidemo.cache.GroupListCacheInfo;
import com.hyphenate.chatuidemo.cache.GroupListManager;
import com.hyphenate.chatuidemo.cache.UserCacheInfo;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.easeui.utils.AesUtils;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.util.PathUtil;
import com.talnoria.jpzclim.activity.PickContactNewXActivity;
import com.talnoria.jpzclim.bean.GroupAuthBean;
import com.talnoria.jpzclim.bean.PickContactXBean;
import com.talnoria.jpzclim.dialog.DownLoadDialog;
import com.talnoria.jpzclim.dialog.PublicDialog;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.ThreadTool;
import com.talnoria.jpzclim.fragment.ChatclFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class ForwardMessageActivity extends PickContactNewXActivity {
	private static final String TAG = "ForwardMessageActivity";
	/**
	 * Read once in onCreate; when it is empty, confirming the dialog sends nothing.
	 */
	private String forward_msg_id;
	/**
	 * Last picked item; the confirm handler checks it again at confirm time, not only at click
	 * time.
	 */
	private PickContactXBean dataBean = null;

	private BroadcastReceiver groupReceiver;

	/**
	 * Stays null until the first successful "200" response arrives, and until then isAuth reports
	 * 0 for every group.
	 */
	private List<GroupAuthBean.DataBean> dataBeanList = null;
	private PublicDialog confirmDialog = null;
	private DownLoadDialog downDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		forward_msg_id = getIntent().getStringExtra("forward_msg_id");
		registerMessageReceiver();// 群聊
		loadGroupAuth();
	}

	private void registerMessageReceiver() {
		try {
			groupReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						LogUtils.e(TAG, intent.getAction());
						// Both actions trigger the same full reload of the permission list; the
						// extras read here do not change what is fetched.
						if ("GroupChat.MSG".equals(intent.getAction())) {
							intent.getStringExtra("type");
							loadGroupAuth();
						} else if ("GroupChat.SHIELD".equals(intent.getAction())) {
							intent.getStringExtra("groupid");
							intent.getStringExtra("userid");
							intent.getStringExtra("qun_shield");
							loadGroupAuth();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("GroupChat.MSG");
			intentFilter.addAction("GroupChat.SHIELD");
			// Passing a permission means only senders that hold ChatclFragment.chatPermission can
			// deliver these broadcasts to this receiver.
			registerReceiver(groupReceiver, intentFilter, ChatclFragment.chatPermission, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onListItemClick(PickContactXBean bean) {
		String user;
		boolean isGroup = false;// 默认false 单聊 true群聊
		dataBean = bean;
		if (dataBean != null) {
			// A uitype of "1" marks a one-to-one chat, and any other value, including null, is
			// treated as a group.
			if ("1".equals(dataBean.getUitype())) {
				user = dataBean.getTarget_user_nickname();
				isGroup = false;
				// When the item has no nickname, the name falls back to the user cache, or to the
				// group cache in the branch below; if both are empty the dialog shows "null".
				if (TextUtils.isEmpty(user)) {
					UserCacheInfo userCacheInfo = UserCacheManager.get(dataBean.getUserid());
					if (userCacheInfo != null) {
						user = userCacheInfo.getNickName();
					}
				}
			} else {
				user = dataBean.getTarget_user_nickname();
				isGroup = true;
				if (TextUtils.isEmpty(user)) {
					GroupListCacheInfo groupCacheInfo = GroupListManager.getGroupInfo(dataBean.getUserid());
					if (groupCacheInfo != null) {
						user = groupCacheInfo.getGroup_name();
					}
				}
			}
			if (isGroup) {
				// For example, if the list is not loaded yet, or has no entry for this group,
				// isAuth returns 0 and the user sees the slow-network toast instead of the dialog.
				int istype = isAuth(dataBean.getUserid());
				if (istype == 1 || istype == 2) {
					setDialog(user, isGroup, dataBean.getUserid());
				} else if (istype== 0) {
					showToast("网络缓慢,不能转发到群!");
				} else{
					showToast("您被禁言,不能转发!");
				}
			} else {
				setDialog(user, isGroup, dataBean.getUserid());
			}
		}
	}

	private void setDialog(String user, boolean isGroup, String userid) {
		// While a confirmation dialog is open, further clicks do nothing, since a new dialog is
		// built only after onDismiss has cleared this field.
		if (confirmDialog == null) {
			confirmDialog = new PublicDialog(this, "温馨提示", "确定转发到:" + user + "?");
			confirmDialog.setClicklistener(new PublicDialog.OnListener() {

				@Override
				public void doConfirm() {
					if (dataBean != null) {
						if (!TextUtils.isEmpty(forward_msg_id)) {
							// The forward runs off the UI thread; its own send path switches back
							// to the UI thread for the toast and finish.
							ThreadTool.I().executeSafe(new Runnable() {

								@Override
								public void run() {
									try {
										forwardMessage(forward_msg_id, isGroup, userid);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});

						}
					}
				}

				@Override
				public void doCancel() {
				}
			});
			confirmDialog.show();
			confirmDialog.setCanceledOnTouchOutside(false);
			// Not cancelable, so only the two buttons close it, and either one leads to the
			// onDismiss reset below.
			confirmDialog.setCancelable(false);
			confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					confirmDialog = null;
				}
			});
		}
	}

	/**
	 * Runs on the worker thread started from the confirm dialog. Every case that builds a message
	 * ends in showSentAndFinish, through sendMessage or directly. A case that builds nothing, such
	 * as a null local path or unknown type, leaves the activity open without any toast.
	 */
	private void forwardMessage(String forward_msg_id, boolean isgroup, String userid) {
		EMMessage forward_msg = EMClient.getInstance().chatManager().getMessage(forward_msg_id);
		EMMessage.Type type = forward_msg.getType();
		switch (type) {
		case TXT:
			// 大表情消息
			if (forward_msg.getBooleanAttribute("em_is_big_expression", false)) {
				// Both big expression kinds keep the text as the display name; the custom kind is
				// sent with its stored file path, and the other kind with its expression id.
				boolean isxx = forward_msg.getBooleanAttribute("jpzim_is_big_expression", false);
				if (isxx) {
					sendBigExprXMessage(((EMTextMessageBody) forward_msg.getBody()).getMessage(), forward_msg.getStringAttribute("jpzim_big_expression_path", null), isgroup, userid);
				} else {
					sendBigExpressionMessage(((EMTextMessageBody) forward_msg.getBody()).getMessage(), forward_msg.getStringAttribute("em_expression_id", null), isgroup, userid);
				}

			} else if ("person".equals(forward_msg.getStringAttribute("type", ""))) {
				// 名片消息
				final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
				EMTextMessageBody txtBody = new EMTextMessageBody("[名片]");
				message.addBody(txtBody);
				if (isgroup) {
					message.setChatType(EMMessage.ChatType.GroupChat);
				}
				message.setAttribute("type", "person");
				message.setAttribute("id", forward_msg.getStringAttribute("id", ""));
				// 设置要发给谁,用户username或者群聊groupid
				message.setTo(userid);
				// 设置消息attribute
				JSONObject extObject = null;
				try {
					extObject = new JSONObject();
					extObject.put("em_oppo_push_channel_id", "chuangliao_notification");
					message.setAttribute("em_apns_ext", extObject);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				EMClient.getInstance().chatManager().sendMessage(message);
				showSentAndFinish();
			} else {

				String content = ((EMTextMessageBody) forward_msg.getBody()).getMessage();

				// 解密
				if (!TextUtils.isEmpty(content)) {
					// Stored text bodies are kept encrypted, so the body is decrypted here and
					// sendTextMessage encrypts it again for the new message.
					content = AesUtils.I().decryptI(content);
				}

				sendTextMessage(content, isgroup, userid);
			}
			break;
		case IMAGE:
			String filePath = ((EMImageMessageBody) forward_msg.getBody()).getLocalUrl();
			if (filePath != null) {
				// When the full image file is gone, the thumbnail path is sent instead, so the
				// forward may arrive at lower quality.
				if (!new File(filePath).exists()) {
					filePath = ((EMImageMessageBody) forward_msg.getBody()).thumbnailLocalPath();
				}
				sendImageMessage(filePath, isgroup, userid);
			}
			break;
		case FILE:
			String strfile = ((EMNormalFileMessageBody) forward_msg.getBody()).getLocalUrl();
			if (strfile != null) {
				sendFileMessage(strfile, isgroup, userid);
			}
			break;
		case VIDEO:
			String strVideo = ((EMVideoMessageBody) forward_msg.getBody()).getLocalUrl();
			if (strVideo != null && new File(strVideo).exists()) {
				long dura = ((EMVideoMessageBody) forward_msg.getBody()).getDuration();
				// The current time in milliseconds in the name keeps each forward from overwriting
				// an earlier thumbnail file.
				File file = new File(PathUtil.getInstance().getImagePath(), "thvideo" + System.currentTimeMillis());
				try {
					FileOutputStream fos = new FileOutputStream(file);

					try {
						Bitmap ThumbBitmap = ThumbnailUtils.createVideoThumbnail(strVideo, 3);
						// A video with no extractable frame is still forwarded, with an empty thumbnail.
						if (ThumbBitmap != null) {
							ThumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						}
					} finally {
						fos.close();
					}
					// Duration is a long narrowed to int for the video message API.
					sendVideoMessage(strVideo, file.getAbsolutePath(), (int) dura, isgroup, userid);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// 本地没有视频文件时先下载
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						downDialog(forward_msg, isgroup, userid);
					}
				});
			}
			break;
		case LOCATION:

			String address = ((EMLocationMessageBody) forward_msg.getBody()).getAddress();
			double latitude = ((EMLocationMessageBody) forward_msg.getBody()).getLatitude();
			double longitude = ((EMLocationMessageBody) forward_msg.getBody()).getLongitude();

			sendLocationMessage(latitude, longitude, address, isgroup, userid);
			break;
		default:
			break;
		}
		// After a message from a chat room is forwarded, the room it was addressed to is left;
		// this runs even when the switch above sent nothing.
		if (forward_msg.getChatType() == EMMessage.ChatType.ChatRoom) {

			EMClient.getInstance().chatroomManager().leaveChatRoom(forward_msg.getTo());
		}
	}

	private void downDialog(EMMessage forward_msg, boolean isgroup, String userid) {
		// Only one download dialog exists at a time; onDismiss and onDestroy reset the field so a
		// later call can open a new one.
		if (downDialog == null) {
			downDialog = new DownLoadDialog(this, forward_msg);
			downDialog.setClicklistener(new DownLoadDialog.OnListener() {

				@Override
				public void doConfirm(String strVideo) {
					// doConfirm gets the path of the downloaded video and repeats the thumbnail
					// and send steps of the VIDEO case on a worker thread. A null or missing file
					// sends nothing.
					ThreadTool.I().executeSafe(new Runnable() {

						@Override
						public void run() {
							try {
								if (strVideo != null) {
									if (new File(strVideo).exists()) {
										long dura = ((EMVideoMessageBody) forward_msg.getBody()).getDuration();
										File file = new File(PathUtil.getInstance().getImagePath(), "thvideo" + System.currentTimeMillis());
										try {
											FileOutputStream fos = new FileOutputStream(file);

											try {
												Bitmap ThumbBitmap = ThumbnailUtils.createVideoThumbnail(strVideo, 3);
												if (ThumbBitmap != null) {
													ThumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
												}
											} finally {
												fos.close();
											}
											sendVideoMessage(strVideo, file.getAbsolutePath(), (int) dura, isgroup, userid);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}

				@Override
				public void doCancel() {

				}
			});
			downDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					downDialog = null;
				}
			});
			downDialog.show();
		}
	}

	private void sendBigExprXMessage(String name, String identityCode, boolean isgroup, String userid) {
		EMMessage message = EaseCommonUtils.createExprXMessage(userid, name, identityCode);
		sendMessage(message, isgroup);
	}

	private void sendBigExpressionMessage(String name, String identityCode, boolean isgroup, String userid) {
		EMMessage message = EaseCommonUtils.createExpressionMessage(userid, name, identityCode);
		sendMessage(message, isgroup);
	}

	/**
	 * Common send path for every rebuilt message except contact cards. A null message skips the
	 * send and leaves the activity open. The "em_apns_ext" attribute is attached before sending,
	 * and the success toast follows the send call at once, without waiting for any delivery
	 * callback.
	 */
	private void sendMessage(EMMessage message, boolean isgroup) {
		if (message != null) {
			if (isgroup) {
				message.setChatType(EMMessage.ChatType.GroupChat);
			}
			// 设置消息attribute
			JSONObject extObject = null;
			try {
				extObject = new JSONObject();
				extObject.put("em_oppo_push_channel_id", "chuangliao_notification");
				message.setAttribute("em_apns_ext", extObject);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			EMClient.getInstance().chatManager().sendMessage(message);
			showSentAndFinish();
		}
	}

	private void sendTextMessage(String content, boolean isgroup, String userid) {
		try {
			// A null content throws here and is caught, and the empty check below then skips
			// sending; text that is only whitespace also ends up empty and sends nothing.
			content = content.trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!TextUtils.isEmpty(content)) {
			content = AesUtils.I().encryptI(content);
			EMMessage message = EMMessage.createTxtSendMessage(content, userid);
			sendMessage(message, isgroup);
		}
	}

	/**
	 * send image
	 * 
	 * @param imagePath
	 */
	protected void sendImageMessage(String imagePath, boolean isgroup, String userid) {
		try {
			EMMessage message = EMMessage.createImageSendMessage(imagePath, false, userid);
			sendMessage(message, isgroup);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showSentAndFinish() {
		// Callers run on a worker thread, and both the toast and finish must happen on the UI
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showToast("发送成功");
				finish();
			}
		});
	}

	private void loadGroupAuth() {
		// Without a stored token no request is made, so dataBeanList stays as it was, null on
		// first load.
		String token = ShareTokenUtils.getToken(mActivity);
		if (TextUtils.isEmpty(token)) {
			return;
		}
		RequestService.Request req = RequestBuilderUtil.requestForward(token);
		RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {

			@Override
			public boolean onCache(String result) {
				return false;
			}

			@Override
			public void onSuccess(String result) {
				LogUtils.e(TAG, result);
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String code = jsonObject.getString("code");
						// The code field is read as a string, so a missing field throws
						// JSONException and is only logged. Any code other than "200", or a
						// response with null data, leaves the previous list in place.
						if ("200".equals(code)) {

							Gson gson = new Gson();
							GroupAuthBean groupAuthBean = gson.fromJson(result, GroupAuthBean.class);
							if (groupAuthBean != null && groupAuthBean.getData() != null) {
								dataBeanList = groupAuthBean.getData();
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				if (ex != null) {
					if (!TextUtils.isEmpty(ex.getMessage())) {
						LogUtils.e(TAG, "异常 result:" + ex.getMessage());
					}
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});
	}

	/**
	 * Returns 1 for an owner or admin, 2 for a member who may speak, -1 for a member flagged by
	 * getIsSpeak, and 0 when there is no list or no matching group. Only the first entry with a
	 * matching group id counts, and admin is checked before the speak flag, so an admin gets 1
	 * even when that flag is set.
	 */
	private int isAuth(String groupid) {
		int isAuth = 0;
		try {
			if (dataBeanList != null && dataBeanList.size() > 0) {
				for (GroupAuthBean.DataBean dataBean : dataBeanList) {
					if (groupid.equals(dataBean.getGroup_id())) {
						
						if (dataBean.getAdmin()) {
							// 群主或管理员
							isAuth = 1;
						}else  if(dataBean.getIsSpeak()){
							isAuth = -1;
						} else {
							isAuth = 2;
						}
						break;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAuth;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Wrapped in try because the receiver may be unregistered or never registered, when
			// setup failed in registerMessageReceiver; that exception is ignored.
			unregisterReceiver(groupReceiver);
		} catch (Exception e) {
		}
		downDialog = null;
	}

	private void sendLocationMessage(double latitude, double longitude, String locationAddress, boolean isgroup, String userid) {
		EMMessage message = EMMessage.createLocationSendMessage(latitude, longitude, locationAddress, userid);
		sendMessage(message, isgroup);
	}

	private void sendVideoMessage(String videoPath, String thumbPath, int videoLength, boolean isgroup, String userid) {
		EMMessage message = EMMessage.createVideoSendMessage(videoPath, thumbPath, videoLength, userid);
		sendMessage(message, isgroup);
	}

	private void sendFileMessage(String filePath, boolean isgroup, String userid) {
		EMMessage message = EMMessage.createFileSendMessage(filePath, userid);
		sendMessage(message, isgroup);
	}
}
