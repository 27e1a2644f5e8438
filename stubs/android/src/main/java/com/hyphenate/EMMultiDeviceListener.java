// Stand-in for the chat SDK's com.hyphenate.EMMultiDeviceListener: changes the same account made
// elsewhere (here: through the app backend): a group it is no longer in.
package com.hyphenate;

import java.util.List;

public interface EMMultiDeviceListener {
    int GROUP_LEAVE = 13;

    void onContactEvent(int event, String target, String ext);

    void onGroupEvent(int event, String target, List<String> usernames);
}
