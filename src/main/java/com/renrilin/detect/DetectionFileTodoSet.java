package com.renrilin.detect;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.save.FileTodoIndex;
import com.renrilin.backup.save.FileTodoSet;
import com.renrilin.indexfile.IndexFileClearedException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Thread-safe FileTodoSet for detection monitoring
 */
public class DetectionFileTodoSet
{
    private static final Logger log = LoggerFactory.getLogger(DetectionFileTodoSet.class);

    private final FileTodoSet fileTodoSet;
    
    /**
     * 
     * @param todoSetPath full path to the todo set file
     */
    public DetectionFileTodoSet(String todoSetPath) throws IllegalArgumentException
    {
        // A null path throws here. Only an IOException from open is caught; any other exception
        // propagates out of the constructor.
        Preconditions.checkArgument(todoSetPath != null, "todoSetPath is null");
        fileTodoSet = new FileTodoSet(todoSetPath);
        
        try 
        {
            open();
        } catch (IOException e) 
        {
            log.warn("Unable to open file todo set", e);
        }
    }

    public void open() throws IOException
    {
        synchronized(fileTodoSet)
        {
            try 
            {
                fileTodoSet.open();
            } catch (IndexFileClearedException e) 
            {
                // When the index was cleared, the first open throws, so open is tried once more.
                // If the second attempt fails, its exception propagates.
                log.warn("The detection file todo set was cleared", e);
                fileTodoSet.open();
            }
        }
    }
    
    public void close()
    {
        synchronized(fileTodoSet)
        {
            fileTodoSet.close();
        }
    }
    
    public void clear() throws IOException
    {
        synchronized (fileTodoSet)
        {
            fileTodoSet.clear();
        }
    }
    
    public int getNumTodos()
    {
        synchronized(fileTodoSet)
        {
            return fileTodoSet.getNumTodos();
        }
    }
    
    public void addFileTodo(BackupFile backupFile, FileStat fileStat) throws IOException, IllegalArgumentException
    {
        Preconditions.checkArgument(backupFile != null, "backupFile is null");
        Preconditions.checkArgument(fileStat != null, "fileStat is null");
        
        // The index is built outside the lock because it uses only the arguments.
        FileTodoIndex fileTodoIndex = FileTodoIndex.newIndex(backupFile, false, fileStat.length(), fileStat.lastModified());
        log.debug("Adding fileTodoIndex: {}", fileTodoIndex);
    
        synchronized(fileTodoSet)
        {
            fileTodoSet.addFileTodoIndex(fileTodoIndex);
        }
        // This runs after the set's lock is released and notifies on this object, which is a
        // different monitor from the one guarding the set.
        wakeup();
    }
    
    public FileTodoIndex getNextFileTodo()
    {
        synchronized(fileTodoSet)
        {
            try 
            {
                return fileTodoSet.getNextFileTodo(null);
            } catch (IOException e) 
            {
                log.warn("Unable to retrieve next fileTodo", e);
                return null;
            }
        }
    }
    
    public void removeFileTodo(FileTodoIndex fileTodo)
    {
        synchronized(fileTodoSet)
        {
            try
            {
                // Only the file id is used, so a null fileTodo throws NullPointerException. IO
                // errors are logged, not thrown.
                fileTodoSet.removeFileTodoIndex(fileTodo.getFileId());
                
            } catch (IOException e)
            {
                log.warn("Unable to remove fileTodo: {}", fileTodo, e);
            }
        }
    }
    
    private void wakeup()
    {
        synchronized(this)
        {
            this.notifyAll();
        }
    }
}
