/*
 * Contract for the persisted file activity queue: events are enqueued with their forensics event,
 * read one at a time through getNextFileEvent and removed explicitly, with flipQueues, dump, init
 * and clearing of the related forensics data alongside.
 */
package com.renrilin.engine.v3.forensics.localstorage;

import com.renrilin.archive.Archive42File;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.forensics.ForensicsEvent;
import com.renrilin.engine.v3.forensics.ForensicsFileActivityEvent;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;

import java.io.File;
import java.io.IOException;

public interface IForensicsFileActivityQueue
{
    boolean enqueueFileEventForFuture(FileActivityEvent event, ForensicsEvent forensicsEvent);

    boolean removeEvent(ForensicsFileActivityEvent event);

    LocalStorageResult<ForensicsFileActivityEvent> getNextFileEvent();

    void flipQueues();

    void dump(File targetDir, Archive42File.DumpLevel dumpLevel) throws IOException;

    void init() throws IOException;

    boolean clearForensicsData();
}
