/*
 * Queues five periodic manager notices in a fixed order and logs any Throwable instead of letting
 * it leave run, so an exception skips the remaining queue calls only for that run.
 */
package io.imply.cloud.manager;

import io.imply.cloud.util.Logger;

public class ManagerRunnable implements Runnable
{
    private static final Logger log = new Logger(ManagerRunnable.class);

    private final NoticeManager noticeManager;

    public ManagerRunnable(NoticeManager noticeManager)
    {
        this.noticeManager = noticeManager;
    }

    @Override
    public void run()
    {
        try {
            noticeManager.queueScheduledProcessNotice();

            noticeManager.queueCheckInstanceHealthNotice();

            noticeManager.queueCheckGroveAgentsNotice();

            noticeManager.queueHandleFailingInstancesNotice();

            noticeManager.queueBulkUpdateNotice();
        }
        catch (Throwable e) {
            log.error(e, "Caught exception, ignoring so that schedule keeps going.");
        }
    }
}
