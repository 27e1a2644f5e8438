// Stand-in for the chat SDK's com.hyphenate.chat.EMChatRoomManager: leaving a chat room (the stub
// chat server drops the user from the room; the local room conversation goes away).
package com.hyphenate.chat;

public class EMChatRoomManager {
    private final EMClient client;

    EMChatRoomManager(EMClient client) {
        this.client = client;
    }

    public void leaveChatRoom(String roomId) {
        if (roomId == null) return;
        client.chatManager().dropConversation(roomId);
        client.enqueue("/im/room/leave", EMJson.of("roomId", roomId));
    }
}
