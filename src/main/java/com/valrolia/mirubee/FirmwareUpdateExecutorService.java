/*
 * Runs firmware updates on a fixed pool of ten threads, one job per device. Each public method
 * reads the device currently held in SingletonMirubee's deviceToUpdate and keys jobs by its sid in
 * runningJobs. execute starts a FutureTask that calls the shared FirmwareUpdateManager and removes
 * its own entry when update returns. cancel and isRunningFirmwareUpdate inspect that same entry.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.util.Log;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.model.Device;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * This class has a thread pool to run firmware update jobs.
 * Each job is checked to prevent running two jobs over the same device at the same time.
 */
public class FirmwareUpdateExecutorService {

    private static final String TAG = "FirmwareUpdateExecutor";
    /* The thread pool size. */
    private static final int POOL_SIZE = 10;

    private final ExecutorService pool;
    private Map<String, FutureTask<Void>> runningJobs = new HashMap<>();
    /**
     * A single manager instance serves every job, including jobs for different devices running at
     * the same time.
     */
    private FirmwareUpdateManager manager;

    public FirmwareUpdateExecutorService() {
        pool = Executors.newFixedThreadPool(POOL_SIZE);
        manager = new FirmwareUpdateManager();
    }

    public void execute(final FirmwareUpdateProgressView.Step step, final Context context) {
        Log.d(TAG, "execute");
        final Device wibeee = SingletonMirubee.getInstance().deviceToUpdate;
        if (wibeee == null) return;

        final String id = wibeee.sid;

        FutureTask<Void> runningJobWithSameId = runningJobs.get(id);
        if (runningJobWithSameId != null) {
            Log.d(TAG, "execute: there is a job for this id");
        }

        // A finished entry gets replaced. If update throws, the removal below never runs, but the
        // task still counts as done, so a new job can start for that id.
        if (runningJobWithSameId == null || runningJobWithSameId.isDone()) {
            FutureTask<Void> job = new FutureTask<>(new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    manager.update(step, context);
                    runningJobs.remove(id);
                    return null;
                }
            });

            Log.v(TAG, "adding job with key " + id);
            runningJobs.put(id, job);
            pool.execute(job);
        } else {
            Log.d(TAG, "execute: there is a running job for this id");
        }
    }

    public void cancel() {
        final Device wibeee = SingletonMirubee.getInstance().deviceToUpdate;
        if (wibeee == null) return;

        FutureTask<Void> job = runningJobs.get(wibeee.sid);
        if (job != null) {
            // cancel(true) interrupts the thread running the update. The entry may stay in the
            // map, but it then reports isDone, so execute can start a new job.
            job.cancel(true);
        }
    }

    public boolean isRunningFirmwareUpdate() {
        // Reads deviceToUpdate again, so the answer concerns whichever device is current now, not
        // necessarily the one a job was started for.
        final Device wibeee = SingletonMirubee.getInstance().deviceToUpdate;
        if (wibeee == null) return false;

        FutureTask<Void> runningJob = runningJobs.get(wibeee.sid);
        return runningJob != null && !runningJob.isDone();
    }
}
