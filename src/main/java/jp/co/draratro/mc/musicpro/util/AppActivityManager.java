/*
 * Tracks the app's activities in a stack held by a lazily created singleton. pushActivity creates
 * the stack on first use and moves an activity to its top. The finish methods take activities off
 * the stack and call finish on them, and exitApp finishes all of them before ending the process.
 * Most other methods read the stack without a null check, so pushActivity must have run first.
 */
package jp.co.draratro.mc.musicpro.util;

import android.annotation.SuppressLint;
import android.app.Activity;

import java.util.Iterator;
import java.util.Stack;

/**
 * 应用程序Activity管理类：用于Activity管理和应用程序退出
 *
 */
public final class AppActivityManager
{
    private static final String TAG = "AppManager";
    /**
     * The singleton reaches activities through its stack, which lint reports as a static leak; an
     * activity stays referenced until finishActivity, finishAllOf, finishAllActivities or
     * removeActivity drops it.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile AppActivityManager instance;
    private Stack<Activity> activityStack;

    /**
     * 单例模式
     */
    private AppActivityManager()
    {
    }

    /**
     * 单一实例
     */
    public static AppActivityManager getInstance()
    {
        // Double-checked locking: volatile makes any thread that reads a non-null instance also
        // see it fully built, and the second check inside the lock stops two threads that both
        // passed the first check from each creating one.
        if (instance == null) {
            synchronized (AppActivityManager.class) {
                if (instance == null) {
                    instance = new AppActivityManager();
                }
            }
        }
        return instance;
    }

    /**
     * Moves the activity to the top of the stack.
     **/
    public void pushActivity(Activity activity)
    {
        if (activityStack == null) {
            activityStack = new Stack<>();
        }
        // Removing first keeps each activity in the stack at most once, so pushing one that is
        // already present moves it to the top instead of adding a duplicate.
        if (activityStack.contains(activity)) {
            activityStack.remove(activity);
        }
        activityStack.add(activity);
    }

    /**
     * 获取栈顶Activity（堆栈中最后一个压入的）
     */
    public Activity getTopActivity()
    {
        // On an empty stack lastElement throws NoSuchElementException.
        return activityStack.lastElement();
    }

    /**
     * 结束指定的Activity
     */
    public void finishActivity(Activity activity)
    {
        if (activity != null) {
            activityStack.remove(activity);
            activity.finish();
        }
    }

    /**
     * 结束最上层Activity
     */
    public void finishTopActivity()
    {
        this.finishActivity(this.activityStack.lastElement());
    }

    /**
     * 结束指定类名的Activity
     */
    public void finishAllOf(Class<?> cls)
    {
        Iterator<Activity> activityIterator = this.activityStack.iterator();
        while (activityIterator.hasNext()) {
            Activity activity = activityIterator.next();
            if (activity.getClass().equals(cls)) {
                // Removing through the iterator avoids a ConcurrentModificationException; only the
                // exact class matches, not subclasses.
                activityIterator.remove();
                activity.finish();
            }
        }
    }

    /**
     * Get the activity you want to use.<br/>
     * 获取要使用的activity
     *
     * @param cls activity class name
     * @return return activity object
     */
    public Activity getActivityOf(Class<?> cls)
    {
        for (Activity activity : activityStack) {
            if (activity.getClass().equals(cls)) {
                return activity;
            }
        }
        return null;
    }

    public Stack<Activity> getActivityStack()
    {
        return this.activityStack;
    }

    /**
     * 结束所有Activity
     */
    public void finishAllActivities()
    {
        // Finishes in push order, bottom first; the stack is emptied only after the loop so the
        // indices stay valid while it runs.
        for (int i = 0, size = this.activityStack.size(); i < size; i++) {
            if (null != this.activityStack.get(i)) {
                this.activityStack.get(i).finish();
            }
        }
        this.activityStack.clear();
    }

    /**
     * 退出应用程序
     */
    public void exitApp()
    {
        try {
            this.finishAllActivities();
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        catch (Exception e) {
            LogUtils.errorWithTag(TAG, "exit App error:" + e.getMessage());
        }
    }

    /**
     * 移除
     *
     * @param activity activity
     */
    public void removeActivity(Activity activity)
    {
        if (activity != null) {
            synchronized (activity) {
                activityStack.remove(activity);
            }
        }
    }
}
