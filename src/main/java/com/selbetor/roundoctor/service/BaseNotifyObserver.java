/*
 * Acts as one shared broadcast point for the process. getInstance lazily creates a single
 * instance. Each setter stores its value, marks the Observable as changed and pushes that value to
 * every registered observer. Observers tell the three payload kinds apart by the runtime type of
 * the argument they receive, and the getters return the latest value of each kind. Notification
 * messages are also saved through the message DAO, keyed by the current ID card number, before
 * observers are told.
 */
package com.selbetor.roundoctor.service;

import com.selbetor.model.domain.model.AppNotificationMessage;
import com.selbetor.model.domain.model.HHResult;
import com.selbetor.model.domain.model.ResultPassHelper;
import com.selbetor.roundoctor.dao.AppNotificationMessageDao;
import com.selbetor.roundoctor.utils.PreferUtils;

import java.util.Observable;

/**
 * 观察者基类
 *
 */
public class BaseNotifyObserver extends Observable {
    private static BaseNotifyObserver instance;

    private AppNotificationMessage appNotifyMessage;
    private ResultPassHelper resultPassHelper;
    private HHResult hhResult;

    /**
     * 获取实例
     *
     * @return 通知观察者
     */
    public static BaseNotifyObserver getInstance() {
        // The instance is created on the first call and the same object is returned on every later
        // call.
        if (instance == null) {
            instance = new BaseNotifyObserver();
        }
        return instance;
    }

    /**
     * 发送消息
     *
     * @param message 推送消息
     */
    public void setAppNotifyMsg(AppNotificationMessage message) {
        appNotifyMessage = message;
        // The message is saved before observers are notified, so an observer that reads the store
        // on notification already finds it there.
        AppNotificationMessageDao.getAppInstance(PreferUtils.getIntance().getIdCardNo()).saveMessage(appNotifyMessage);
        // java.util.Observable delivers nothing unless setChanged is called first, so each setter
        // calls it before notifyObservers.
        setChanged();
        notifyObservers(appNotifyMessage);
    }

    /**
     * 获取app通知
     *
     * @return app通知
     */
    public AppNotificationMessage getAppNotifyMsg() {
        return appNotifyMessage;
    }

    /**
     * 设置通过检查
     *
     * @param helper 检查助手
     */
    public void setAppResultPassHelper(ResultPassHelper helper) {
        resultPassHelper = helper;
        setChanged();
        notifyObservers(resultPassHelper);
    }

    /**
     * 获取app通过检查助手
     *
     * @return app通过检查助手
     */
    public ResultPassHelper getAppResultPassHelper() {
        return resultPassHelper;
    }

    /**
     * 设置hh结果
     *
     * @param result 结果
     */
    public void setHhResult(HHResult result) {
        this.hhResult = result;
        setChanged();
        notifyObservers(hhResult);
    }

    /**
     * 获取hh结果
     *
     * @return hh结果
     */
    public HHResult getHhResult() {
        return hhResult;
    }

}
