/*
 * WorkManager worker that calls BG_Function_TrackOrders.getCodes and reports success once that
 * call returns, so WorkManager does not retry it.
 */
package com.ralvivo.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralvivo.track.BG_Function_TrackOrders;

public class Worker_TrackOrders extends Worker {

    public Worker_TrackOrders(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        // GET TRACK CODES
        BG_Function_TrackOrders.getCodes();

        return Result.success();
    }

}
