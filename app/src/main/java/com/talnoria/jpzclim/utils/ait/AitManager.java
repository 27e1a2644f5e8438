package com.talnoria.jpzclim.utils.ait;

import android.support.v4.app.Fragment;
import android.text.Editable;

import com.hyphenate.chatuidemo.cache.GroupWebBean;
import com.talnoria.jpzclim.activity.PickAtUserXActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * "@" mentions in a group chat's input field. Fed the field's TextWatcher events: typing "@" opens
 * the member picker; a picked member is written into the text through the listener and then kept
 * as one block ("@name") whose position follows later edits; deleting into a block removes the
 * whole block.
 */
public class AitManager {
    private final Fragment fragment;
    private final String groupId;
    private final GroupWebBean.DataBean groupBean;
    private final List<Segment> segments = new ArrayList<>();
    private AitTextChangeListener listener;
    private Segment pendingCut;
    private Editable lastText;

    /** Cursor position after the last edit: where a picked member is inserted. */
    public int curPos;

    private static class Segment {
        final String userId;
        final String text;
        int start;

        Segment(String userId, String text, int start) {
            this.userId = userId;
            this.text = text;
            this.start = start;
        }

        int end() {
            return start + text.length();
        }
    }

    /** robotId/robotEnabled: "@" of chat robots, which this app keeps off. */
    public AitManager(Fragment fragment, String groupId, GroupWebBean.DataBean groupBean, String robotId, boolean robotEnabled) {
        this.fragment = fragment;
        this.groupId = groupId;
        this.groupBean = groupBean;
    }

    public void setTextChangeListener(AitTextChangeListener listener) {
        this.listener = listener;
    }

    /** count characters from start are about to be replaced: blocks they touch are given up. */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (count > 0) {
            onDelete(start, count);
        }
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        curPos = start + count;
        if (count > 0) {
            onInsert(start, count);
            if (count == 1 && s.length() > start && s.charAt(start) == '@') {
                PickAtUserXActivity.start(fragment, groupId, groupBean);
            }
        }
    }

    /** Removes what is left of a block that an edit cut into (the field may be changed only here). */
    public void afterTextChanged(Editable s) {
        lastText = s;
        Segment cut = pendingCut;
        if (cut != null && listener != null) {
            pendingCut = null;
            // The listener removes length - 1 characters from start: what is left of the block.
            listener.onTextDelete(cut.start, cut.text.length() + 1);
            curPos = cut.start;
        }
        pendingCut = null;
    }

    private void onDelete(int start, int len) {
        int end = start + len;
        for (Iterator<Segment> it = segments.iterator(); it.hasNext(); ) {
            Segment seg = it.next();
            if (seg.end() <= start) {
                continue;
            }
            if (seg.start >= end) {
                seg.start -= len;
            } else {
                it.remove();
                if (seg.start < start && pendingCut == null) {
                    // Keep the part before the deletion: [seg.start, start).
                    pendingCut = new Segment(seg.userId, seg.text.substring(0, start - seg.start), seg.start);
                }
            }
        }
    }

    private void onInsert(int start, int len) {
        for (Iterator<Segment> it = segments.iterator(); it.hasNext(); ) {
            Segment seg = it.next();
            if (seg.start >= start) {
                seg.start += len;
            } else if (seg.end() > start) {
                it.remove();
            }
        }
    }

    /**
     * Writes the picked member into the text at start (through the listener) and remembers the
     * block. A member already mentioned is not added twice (the listener is told instead).
     */
    public void insertAitMemberInner(String userId, String name, int type, int start, boolean needInsertAitInText) {
        for (Segment seg : segments) {
            if (seg.userId.equals(userId)) {
                if (listener != null) {
                    listener.onSameAitMember();
                }
                return;
            }
        }
        String content = needInsertAitInText ? "@" + name : name;
        if (listener != null) {
            listener.onTextAdd(content, start, content.length());
        }
        String block = "@" + name;
        int at = lastText == null ? -1 : lastText.toString().lastIndexOf(block);
        if (at >= 0) {
            segments.add(new Segment(userId, block, at));
        }
    }

    /** Forgets all blocks (after the message was sent). */
    public void reset() {
        segments.clear();
        pendingCut = null;
        curPos = 0;
        lastText = null;
    }
}
