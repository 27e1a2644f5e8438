/*
 * A process-wide singleton that collects the image messages of one chat conversation for browsing.
 * Callers first call initEnv with the peer and chat type, then optionally setTop and
 * setFocusBeans, then init. init loads the conversation through the EMClient chat manager and
 * rebuilds emMessageList. getImageNum maps one image to its position in that list, and getImages
 * returns the list itself. When isTop is set and focus beans are present, init keeps only images
 * whose sender is a focus target.
 */
package com.talnoria.jpzclim.cache;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.cache.GroupWebBean;
import com.hyphenate.easeui.utils.EaseCommonUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatImageCacheUtil {
    private String toChatUsername = "";
    private int chatType;
    private EMConversation conversation;
    /**
     * Created lazily by I() while holding the OBJ lock.
     */
    private static ChatImageCacheUtil instance = null;
    private static final Object OBJ = new Object();
    /**
     * Holds the caller's list reference, not a copy, so clearing it also empties the caller's
     * list.
     */
    private List<GroupWebBean.FocusBean> focusBeans = null;
    private List<EMMessage> emMessages ;
    private List<EMMessage> emMessageList ;
    /**
     * Read by init to choose between keeping every image and keeping only images from focus
     * senders.
     */
    private volatile boolean isTop = false;

    private ChatImageCacheUtil() {
    }

    /**
     * Creation runs under OBJ so that concurrent first calls share one instance.
     */
    public static ChatImageCacheUtil I() {
        synchronized (OBJ) {
            if (instance == null) {
                instance = new ChatImageCacheUtil();
            }
        }
        return instance;
    }

    public void initEnv(String toChatUsername, int chatType) {
        this.toChatUsername = toChatUsername;
        this.chatType = chatType;
        // This clears the list object given to setFocusBeans, so focus beans must be set after
        // initEnv, or they are lost.
        if(focusBeans !=null){
            focusBeans.clear();
        }
    }

    public synchronized void setTop(boolean top) {
        isTop = top;
    }

    public void setFocusBeans(List<GroupWebBean.FocusBean> focusBeans) {
        this.focusBeans = focusBeans;
    }

    public void init(){
        conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername, EaseCommonUtils.getConversationType(chatType), true);

        if (conversation != null) {
            emMessages = conversation.getAllMessages();
            if (emMessages != null) {
                // The same list object is reused across calls, so a reference obtained from
                // getImages sees each rebuild.
                if (emMessageList == null) {
                    emMessageList = new ArrayList<>();
                }
                // Emptied first so that repeated init calls do not pile up duplicate entries.
                emMessageList.clear();
                for (EMMessage emMessage : emMessages) {
                    // Filter mode needs isTop set and a non-empty focus list; otherwise every
                    // image message is kept.
                    if (isTop && focusBeans != null && focusBeans.size() > 0) {
                        if (emMessage.getType() == EMMessage.Type.IMAGE) {
                            for (GroupWebBean.FocusBean focusBean : focusBeans) {
                                if (emMessage.getFrom().equals(focusBean.getTarget_user_id())) {
                                    // Guards against adding one message twice when several focus
                                    // beans name the same sender.
                                    if (!emMessageList.contains(emMessage)) {
                                        emMessageList.add(emMessage);
                                    }
                                }
                            }
                        }
                    } else {
                        if (emMessage.getType() == EMMessage.Type.IMAGE) {
                            emMessageList.add(emMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the image whose local file path equals path. If no path matches, it
     * returns the first index whose local time equals time; if neither matches, or the list was
     * never built, it returns 0. For example, with three images where only the third has a
     * matching path, the result is 2.
     */
    public int getImageNum(long time, String path) {
        int imageIndex = 0;
        int i;
        if (emMessageList != null) {
            boolean isTime = true;
            for (i = 0; i < emMessageList.size(); i++) {
                EMMessage emMessage =emMessageList.get(i);
                if(emMessage != null){
                EMImageMessageBody imgBody ;
                // The cast relies on init having stored only IMAGE messages.
                imgBody=((EMImageMessageBody) emMessage.getBody());
                if(imgBody.getLocalUrl().equals(path)){
                    imageIndex=i;
                    isTime=false;
                    break;
                }
                }

            }
            // Falls back to time matching only when the path search found nothing.
            if (isTime) {
                for (i = 0; i < emMessageList.size(); i++) {
                    EMMessage emMessage =emMessageList.get(i);
                    if (emMessage != null) {
                        if (emMessage.localTime() == time) {
                            imageIndex = i;
                            break;
                        }
                    }

                }
            }
        }
        return imageIndex;
    }

    public List<EMMessage> getImages() {
        return emMessageList;
    }
}
