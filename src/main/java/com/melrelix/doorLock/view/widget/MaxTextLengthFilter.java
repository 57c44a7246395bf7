/*
 * Caps input at max characters using the platform's length filter unchanged.
 */
package com.melrelix.doorLock.view.widget;

import android.text.InputFilter;

/**
 * 限制输入的最大字符数
 */
public class MaxTextLengthFilter extends InputFilter.LengthFilter {

    public MaxTextLengthFilter(int max) {
        super(max);
    }
}
