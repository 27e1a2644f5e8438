// Stand-in for com.xheng.country.PyEntity (private xheng library): an item that a PyAdapter
// sorts and groups by the first letter of its spelling (pinyin for Chinese text). Entities are
// Serializable, so a screen can hand one to another in an Intent extra.
package com.xheng.country;

import java.io.Serializable;

public interface PyEntity extends Serializable {
    String getPinyin();
}
