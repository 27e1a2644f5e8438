// Stand-in for com.xheng.country.Cn2Spell (private xheng library): spells Chinese text in
// lower-case toneless pinyin (through pinyin4j); other characters are kept, letters lower-cased.
package com.xheng.country;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class Cn2Spell {

    private static Cn2Spell instance;

    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private Cn2Spell() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static synchronized Cn2Spell getInstance() {
        if (instance == null) instance = new Cn2Spell();
        return instance;
    }

    /** "张三" gives "zhangsan", "Tom" gives "tom"; null gives "". */
    public String getSelling(String chs) {
        if (chs == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chs.length(); i++) {
            char c = chs.charAt(i);
            String[] spellings = null;
            if (c > 127) {
                try {
                    spellings = PinyinHelper.toHanyuPinyinStringArray(c, format);
                } catch (Exception e) {
                    spellings = null;
                }
            }
            if (spellings != null && spellings.length > 0) {
                sb.append(spellings[0]);
            } else {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }
}
