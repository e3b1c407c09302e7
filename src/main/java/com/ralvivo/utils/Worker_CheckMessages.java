/*
 * WorkManager worker that starts the message check and reports success at once.
 * CreateWebViewAndCheckMessages only posts work to the main thread, so success is returned before
 * any page loads.
 */
package com.ralvivo.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class Worker_CheckMessages extends Worker {

    public Worker_CheckMessages(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        // CREATE WEBVIEW AND GET NUMBER OF MESSAGES //
        BG_Function_CheckMsg.CreateWebViewAndCheckMessages();

        return Result.success();
    }

}
