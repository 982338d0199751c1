/*
 * WorkManager worker that shows one scheduled local notification from its input Data. When
 * intervalSeconds is positive, it enqueues a copy of itself with the same input, that delay and
 * the same tag. The notice id string serves as both the notification id, parsed as an int, and the
 * work tag. It therefore has to be a decimal int.
 */
package org.obsatix.notifies;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Shows the notification PushHelper scheduled. With a repeat interval it schedules itself again
 * under the same tag, so cancelling the tag stops the repeats.
 */
public class NotificationWorker extends Worker {

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        String noticeId = input.getString(LocalNotificationManager.NOTIFY_ID);
        // Integer.parseInt throws on a null or non-numeric id before anything is shown, and a
        // missing vibrate flag counts as false.
        new LocalNotificationManager(getApplicationContext()).show(Integer.parseInt(noticeId), noticeId,
                input.getString(LocalNotificationManager.NOTIFY_TYPE), input.getString(LocalNotificationManager.NOTIFY_TITLE),
                input.getString(LocalNotificationManager.NOTIFY_MSG), input.getBoolean(LocalNotificationManager.NOTIFY_VIBRATE, false));

        // A missing interval falls back to PushHelper.NOTICE_ONLY_ONCE. Only a value above 0
        // repeats: 3600 runs the worker again an hour later with the input unchanged.
        int interval = input.getInt("intervalSeconds", PushHelper.NOTICE_ONLY_ONCE);
        if (interval > 0) {
            WorkManager.getInstance(getApplicationContext()).enqueue(new OneTimeWorkRequest.Builder(NotificationWorker.class)
                    .setInitialDelay(interval, TimeUnit.SECONDS)
                    .setInputData(input)
                    .addTag(noticeId)
                    .build());
        }
        // Success is returned whether or not a repeat was enqueued, so WorkManager does not retry
        // this run.
        return Result.success();
    }
}
