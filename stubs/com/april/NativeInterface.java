// Stand-in for the game engine's Java side (com.april), which is not in this repository: the engine's
// shared state and its message box.
package com.april;

import android.app.AlertDialog;

public class NativeInterface {
    public static android.app.Activity activity;
    public static Activity aprilActivity;
    public static String apkPath;

    public static void showMessageBox(String title, String text, String button1, String button2, String button3, String type, int options) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(text);
        if (!button1.isEmpty())
            builder.setPositiveButton(button1, null);
        if (!button2.isEmpty())
            builder.setNegativeButton(button2, null);
        if (!button3.isEmpty())
            builder.setNeutralButton(button3, null);
        builder.show();
    }
}
