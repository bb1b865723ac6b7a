package com.selbetor.roundoctor;

import android.app.Activity;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Stack of the screens that are alive. BaseActivity adds each screen in onCreate and removes it in
 * onDestroy; finishAllActivity closes every screen still on the stack (logout, IM conflict, back
 * from the main screen). Used only from the main thread.
 */
public class AppManager {

    private static AppManager instance;
    private final Stack<Activity> activityStack = new Stack<Activity>();

    private AppManager() {
    }

    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * 添加Activity到堆栈
     */
    public void addActivity(Activity activity) {
        if (activity != null && !activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    /**
     * 结束指定的Activity: removes it from the stack and finishes it unless it is already finishing
     * or destroyed (the case when BaseActivity.onDestroy calls this, also when the screen is only
     * being recreated).
     */
    public void finishActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        activityStack.remove(activity);
        if (isAlive(activity)) {
            activity.finish();
        }
    }

    /**
     * 结束所有Activity. The stack is emptied first, so the onDestroy calls that follow find nothing
     * left to remove.
     */
    public void finishAllActivity() {
        List<Activity> activities = new ArrayList<Activity>(activityStack);
        activityStack.clear();
        for (Activity activity : activities) {
            if (activity != null && isAlive(activity)) {
                activity.finish();
            }
        }
    }

    private static boolean isAlive(Activity activity) {
        if (activity.isFinishing()) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
    }
}
