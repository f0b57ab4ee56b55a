/*
 * Wraps several unrelated deferred actions behind one Function0, and the integer kind fixed at
 * construction chooses which one runs. invoke casts the stored target to the type that kind
 * expects and calls into it. Most kinds return Unit, but kind 4 returns a newly built Payment, so
 * callers must know which kind they created. The default branch resets background work: it cancels
 * the pending system jobs, runs the work store's reset statement inside a transaction, and then
 * hands the work back to the schedulers.
 */
package app.bridge;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;

import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;

import ir.cafebazaar.poolakey.Payment;
import ir.cafebazaar.poolakey.config.PaymentConfiguration;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import jobs.JobSchedulerProvider;
import jobs.SystemJobs;
import workdao.WorkSpecStore;
import workimpl.PendingWork;
import workrunner.WorkExecution;

public final class ActionDispatcher implements Function0<Object> {
    /**
     * Chooses the branch in invoke; any value outside 0 to 6 falls through to the default
     * work-reset branch.
     */
    public final int kind;
    /**
     * Held as Object; its runtime type must match the cast in the branch that kind selects, or
     * invoke fails on that cast.
     */
    public final Object target;

    public ActionDispatcher(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final Object invoke() {
        Unit done = Unit.INSTANCE;
        Object target = this.target;
        switch (this.kind) {
            case 0:
                ((PostActionTask) target).invoke();
                return done;
            case 1:
                ((ActivityValueSupplier) target).invoke();
                return done;
            case 2:
                ((ActivityValueSupplier) target).invoke();
                return done;
            case 3:
                ((Function0<?>) target).invoke();
                return done;
            case 4:
                PaymentManager purchaseManager = (PaymentManager) target;
                // Builds the payment client from the manager's activity and the value held by its
                // connector, cast to PaymentConfiguration; this object, not Unit, is the result of
                // invoke.
                return new Payment(purchaseManager.getActivity(),
                        (PaymentConfiguration) purchaseManager.getConnector().getValue());
            case 5:
                ((PostActionTask) target).invoke();
                return done;
            case 6:
                PendingWork workRunner = (PendingWork) target;
                WorkExecution.run(workRunner);
                return done;
            default:
                WorkManagerImpl workManager = (WorkManagerImpl) target;
                int sdkVersion = Build.VERSION.SDK_INT;
                Context context = workManager.getApplicationContext();
                // On API 34 and later, cancelAll is first called on whatever JobSchedulerProvider
                // returns for this context, and only then is the pending list below walked.
                if (sdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    JobSchedulerProvider.get(context).cancelAll();
                }
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService("jobscheduler");
                ArrayList<JobInfo> pendingJobs = SystemJobs.getPendingJobs(context, jobScheduler);
                // A null or empty pending list skips cancellation; otherwise each listed job is
                // cancelled by its id.
                if (pendingJobs != null && !pendingJobs.isEmpty()) {
                    for (JobInfo info : pendingJobs) {
                        SystemJobs.cancelJob(jobScheduler, info.getId());
                    }
                }
                WorkDatabase database = workManager.getWorkDatabase();
                WorkSpecStore workSpecDao = new WorkSpecStore(database);
                WorkDatabase workDatabase = workSpecDao.database;
                // Room's guard against running this blocking update from inside a suspending
                // transaction; it runs before the statement is acquired.
                workDatabase.assertNotSuspendingTransaction();
                SharedSQLiteStatement resetStatement = workSpecDao.resetScheduledStatement;
                SupportSQLiteStatement statement = resetStatement.acquire();
                // The outer finally returns the shared statement to its owner even if the
                // transaction throws. The inner finally ends the transaction, which commits only
                // if setTransactionSuccessful was reached.
                try {
                    workDatabase.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        workDatabase.setTransactionSuccessful();
                    } finally {
                        workDatabase.endTransaction();
                    }
                } finally {
                    resetStatement.release(statement);
                }
                // Rescheduling happens only after the reset transaction has ended, so the
                // schedulers work from the updated database.
                Schedulers.schedule(workManager.getConfiguration(), database, workManager.getSchedulers());
                return done;
        }
    }
}
