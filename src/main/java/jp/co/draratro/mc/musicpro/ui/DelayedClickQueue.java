/*
 * Collapses bursts of clicks into one. enqueue pushes each click onto a shared stack and, unless a
 * dispatch message is already waiting, schedules one 200 ms later. When that message is handled,
 * the top click's listener runs with its view and the stack is emptied. Callers share one stack
 * and timer through a lazily built singleton.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.Stack;

public final class DelayedClickQueue {
    private Handler handler;
    private Stack<PendingClick> pending;
    private static final int MSG_DISPATCH = 1000;
    private static final int DISPATCH_DELAY_MS = 200;

    /**
     * Class initialization runs once, on the first getInstance call, so the instance is built
     * lazily and only once.
     */
    private static class InstanceHolder {
        private static final DelayedClickQueue INSTANCE = new DelayedClickQueue();
        static DelayedClickQueue get() {
            return INSTANCE;
        }
    }

    private DelayedClickQueue() {
        // The handler binds to the looper of the thread that first calls getInstance, and every
        // dispatch runs there.
        handler = new ClickHandler(this);
        pending = new Stack<PendingClick>();
    }

    public static DelayedClickQueue getInstance() {
        return InstanceHolder.get();
    }

    public void enqueue(PendingClick pendingClick) {
        // Only the first click of a burst schedules a message, and later ones just join the stack.
        // Clicks at 0, 50 and 150 ms share the one message due at 200 ms.
        if (!handler.hasMessages(MSG_DISPATCH)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_DISPATCH), DISPATCH_DELAY_MS);
        }
        pending.add(pendingClick);
    }

    public static class PendingClick {
        private View.OnClickListener listener;
        private View view;

        public PendingClick(View view, View.OnClickListener listener) {
            this.view = view;
            this.listener = listener;
        }

        public View.OnClickListener getListener() {
            return listener;
        }

        public View getView() {
            return view;
        }
    }

    private static class ClickHandler extends Handler {
        private WeakReference<DelayedClickQueue> owner;

        public ClickHandler(DelayedClickQueue aOwner) {
            super(Looper.myLooper());
            owner = new WeakReference<DelayedClickQueue>(aOwner);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Only the most recent click is dispatched; earlier queued ones are dropped.
            if (!owner.get().pending.empty()) {
                PendingClick pendingClick = owner.get().pending.pop();
                if (pendingClick.getListener() != null) {
                    pendingClick.getListener().onClick(pendingClick.getView());
                }
                owner.get().pending.clear();
            }
            owner.get().handler.removeMessages(MSG_DISPATCH);
        }
    }
}
