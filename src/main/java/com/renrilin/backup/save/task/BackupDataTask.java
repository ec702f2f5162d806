package com.renrilin.backup.save.task;

import com.renrilin.backup.handler.BackupHandler;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.nio.shared.SharedMemoryBuffer;

public class BackupDataTask extends Task {
    private final SharedMemoryBuffer sharedMem;
    private final SourceBlock sourceBlock;
    private final boolean specialData;

    /**
     * The arguments are stored as given, with no null checks, so a null sharedMem or sourceBlock
     * reaches the getters unchanged.
     */
    public BackupDataTask(BackupHandler backupHandler, FileTodo fileTodo, SharedMemoryBuffer sharedMem, SourceBlock sourceBlock, boolean specialData) {
        super(backupHandler, fileTodo);
        this.sharedMem = sharedMem;
        this.sourceBlock = sourceBlock;
        this.specialData = specialData;
    }

    public SharedMemoryBuffer getSharedMem() {
        return sharedMem;
    }

    public SourceBlock getSourceBlock() {
        return sourceBlock;
    }

    public boolean isSpecialData() {
        return specialData;
    }

    @Override
    public String toString() {
        // sourceBlock may be null, so the length is printed only when a block is present.
        return "BackupDataTask{" +
                super.toString() +
                ", sourceLength=" + (sourceBlock == null ? "null" : sourceBlock.getSourceLength()) +
                ", specialData=" + specialData +
                '}';
    }
}
