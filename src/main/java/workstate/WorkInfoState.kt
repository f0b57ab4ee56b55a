package workstate

/** The real WorkManager work state. */
typealias WorkInfoState = androidx.work.WorkInfo.State
