package app.bridge;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;

import androidx.work.impl.WorkDatabase;

import ir.cafebazaar.poolakey.Payment;
import ir.cafebazaar.poolakey.config.PaymentConfiguration;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import jobs.JobSchedulerProvider;
import jobs.SystemJobs;
import sqlite.CompiledStatement;
import sqlstatements.SharedStatement;
import workdao.WorkSpecStore;
import workimpl.PendingWork;
import workimpl.SchedulerHelper;
import workimpl.WorkManagerState;
import workrunner.WorkExecution;

public final class ActionDispatcher implements Function0<Object> {
    public final int kind;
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
                WorkManagerState workMetadata = (WorkManagerState) target;
                int sdkVersion = Build.VERSION.SDK_INT;
                String tag = SystemJobs.TAG;
                Context context = workMetadata.context;
                if (sdkVersion >= 34) {
                    JobSchedulerProvider.get(context).cancelAll();
                }
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService("jobscheduler");
                ArrayList pendingJobs = SystemJobs.getPendingJobs(context, jobScheduler);
                if (pendingJobs != null && !pendingJobs.isEmpty()) {
                    for (JobInfo info : (ArrayList<JobInfo>) pendingJobs) {
                        SystemJobs.cancelJob(jobScheduler, info.getId());
                    }
                }
                WorkDatabase workDatabaseU = workMetadata.database;
                WorkSpecStore workSpecDao = new WorkSpecStore(workDatabaseU);
                WorkDatabase workDatabase = workSpecDao.database;
                workDatabase.assertNotSuspendingTransaction();
                SharedStatement resetStatement = workSpecDao.resetScheduledStatement;
                CompiledStatement statement = resetStatement.acquire();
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
                SchedulerHelper.schedule(workMetadata.configuration, workDatabaseU, workMetadata.schedulers);
                return done;
        }
    }
}
