/*
 * Adds a like button to the chat extension bar. Each tap picks a random phrase from likeTexts and
 * sends it as a plain text message to the current conversation. The target id and conversation
 * type are read from the extension on every click and stored in fields. The send callback ignores
 * attach, success and error alike, so a failed send gives the user no feedback.
 */
package com.welvitor.push;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.qianqi.fs.R;

import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.util.Random;

/**
 * 点赞plugin
 *
 */
public class InteractionPlugin implements IPluginModule {
    String targetId;
    Conversation.ConversationType conversationType;
    Random random = new Random();
    String[] likeTexts = new String[]{"您真的很优秀👍", "棒棒哒😘", "加油加油加油~","美美哒😘", "为您打call📞","您真让我刮目相看😉", "双击666👆","给您我的小心心💝",
            "那您加油哦💪","元气满满的一天呦😚", "厉害了👍", "看好您哦😜", "爱心攻击💝💝💝", "给您一个大大的拥抱😘", "超厉害的👏", "不得了😝"
            ,"您最机智😁","您最闪亮🌟"};
    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.message_icon_like_select);
    }

    @Override
    public String obtainTitle(Context context) {
        return "点赞";
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        conversationType = extension.getConversationType();
        targetId = extension.getTargetId();
        // nextInt(length) returns 0 to length minus 1, so with the 18 phrases any index from 0 to
        // 17 can be picked and every phrase can come up.
        String randomStr = likeTexts[random.nextInt(likeTexts.length)];
        Message message = Message.obtain(targetId, conversationType, TextMessage.obtain(randomStr));
        RongIM.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {

            }

            @Override
            public void onSuccess(Message message) {

            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {

            }
        });
    }

    /**
     * onClick starts no activity, so there is no result to handle.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
