/*
 * Application subclass holding one static flag shared across the whole process.
 */
package com.torvirex;

import android.app.Application;

public class App extends Application {
    //极光推送是否已初始化
    public static boolean JPushInit = false;
}
