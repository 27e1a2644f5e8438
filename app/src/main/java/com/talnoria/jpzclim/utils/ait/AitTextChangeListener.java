package com.talnoria.jpzclim.utils.ait;

/**
 * Status callback of text content change  
 */

public interface AitTextChangeListener {
    /**
     * Some text has been added to the content
     *
     * @param wholeText Text content after the addition
     * @param start     the starting index of the additional text
     * @param len       length of additional text
     */
    void onTextAdd(String wholeText, int start, int len);

    /**
     * A text string has been removed from the contents
     *
     * @param start the starting index of the removed text
     * @param len   the length of the string removed
     */
    void onTextDelete(int start, int len);

    /**
     * The selected person is the same as the object that has previously been mentioned.
     */
    void onSameAitMember();
}
