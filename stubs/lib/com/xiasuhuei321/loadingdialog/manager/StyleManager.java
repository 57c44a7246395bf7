/*
 * Stand-in for the LoadingDialog library's StyleManager (com.xiasuhuei321.loadingdialog), which no
 * registry here serves. The app only creates it with the default style; the stand-in dialog has
 * that one style, so there is nothing to hold.
 */
package com.xiasuhuei321.loadingdialog.manager;

public class StyleManager {

    public StyleManager() {
    }
}
