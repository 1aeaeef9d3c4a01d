package org.android.tvprogram.appreceiver;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Простейший обработчик результатов, передающий их всем подписанным обработчикам.
 */

public class AppResultsReceiver extends ResultReceiver {

    /**
     * Receivers are called in subscription order. Adding the same receiver twice makes it get
     * every result twice.
     */
    private List<Receiver> mReceivers = new ArrayList<>();

    public AppResultsReceiver(Handler handler) {
        super(handler);
    }

    /**
     * Подписывает обработчик на получение результатов
     * @param receiver обработчик, который надо подписать
     */
    public void addReceiver(Receiver receiver) {
        mReceivers.add(receiver);
    }

    /**
     * Удаляет ранее поданную заявку на подписку
     * @param receiver обработчик, который надо отписать
     */
    public void removeReceiver(Receiver receiver) {
        // Removes only the first matching occurrence.
        mReceivers.remove(receiver);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceivers != null) {
            // A receiver must not add or remove receivers from inside its callback. The list is
            // iterated directly, so that throws ConcurrentModificationException.
            for (Receiver receiver : mReceivers) {
                receiver.onReceiveResult(resultCode, resultData);
            }
        }
    }

    /**
     * Интерфейс обработчика результатов работы
     */
    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
