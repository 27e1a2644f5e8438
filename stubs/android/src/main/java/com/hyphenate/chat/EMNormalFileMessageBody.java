// Stand-in for the chat SDK's com.hyphenate.chat.EMNormalFileMessageBody: a file message.
package com.hyphenate.chat;

import java.io.File;

public class EMNormalFileMessageBody extends EMFileMessageBody {

    EMNormalFileMessageBody() {
    }

    public EMNormalFileMessageBody(File file) {
        super(file);
    }

    @Override
    public String toString() {
        return "file:" + fileName;
    }
}
