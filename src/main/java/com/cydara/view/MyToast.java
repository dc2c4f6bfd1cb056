package com.cydara.view;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

/**
 * 屏幕下方的短提示，新消息替换旧消息。
 */
public class MyToast {
    private Toast toast;
    private TextView messageView;

    public MyToast(MainActivity activity) {
        messageView = (TextView) LayoutInflater.from(activity).inflate(R.layout.layout_my_toast, null);
        toast = new Toast(activity.getApplicationContext());
        toast.setView(messageView);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) (100 * activity.getSizeRatio()));
    }

    public void showMessage(String message) {
        messageView.setText(message);
        toast.show();
    }
}
