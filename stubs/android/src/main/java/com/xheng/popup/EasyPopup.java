// Stand-in for com.xheng.popup.EasyPopup (private xheng library): a PopupWindow shown above or
// below an anchor view. The app only declares a field of this type.
package com.xheng.popup;

import android.widget.PopupWindow;

public class EasyPopup extends PopupWindow {
}
