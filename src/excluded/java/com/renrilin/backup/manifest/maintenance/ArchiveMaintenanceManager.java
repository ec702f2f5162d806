/*
 * Holds two maintenance queues for a target backup manager, one for system jobs and one for
 * user-requested jobs. Both get the same throttler instance, and add, interrupt and cancel calls
 * are routed to them. init must run before start or any add call. Each queue gets a loader that
 * lists the sources used for backup whose archive properties' user-requested flag matches that
 * queue.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupSource;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.utils.Throttler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ArchiveMaintenanceManager
{
   static final Logger log = Logger.getLogger(ArchiveMaintenanceManager.class.getName());
   
   protected ArchiveMaintenanceQueue systemQueue;
   protected ArchiveMaintenanceQueue userQueue;
   protected TargetBackupManager backupManager;
   
   public void init(final TargetBackupManager backupManager)
   {
      this.backupManager = backupManager;
      // The same throttler instance is passed to both queues.
      Throttler.ThrottlerInstance throttlerInstance = backupManager.getThrottler().getInstance();
      
      //make a system queue
      ArchiveMaintenanceQueue.MaintJobLoader jobLoader = new SystemMaintJobLoader();
      systemQueue = new ArchiveMaintenanceQueue(this, false, backupManager, throttlerInstance, jobLoader);   
      
      //make a user queue
      jobLoader = new UserMaintJobLoader();
      userQueue = new ArchiveMaintenanceQueue(this, true, backupManager, throttlerInstance, jobLoader);
   }
   
   protected TargetBackupManager getBackupManager()
   {
      return backupManager;
   }
   
   public ArchiveMaintenanceQueue getSystemQueue()
   {
      return systemQueue;    
   }
   
   public ArchiveMaintenanceQueue getUserQueue()
   {
      return userQueue;    
   }
   
   public void start()
   {
      systemQueue.start();
      userQueue.start();
   }
   
   public void stop()
   {
      systemQueue.stop();
      userQueue.stop();
   }
   
   /**
    * User requests always go through as requested and priority.
    */
   public void addUserRequestedMaintJob(long guid)
   {
      addMaintJob(guid, true, true);
   }
   
   public void addMaintJob(final long guid, final boolean requested, final boolean priority)
   {
      // The guard only checks the user queue: a guid already queued there is ignored, whether the
      // call is a user request or a system one.
      if (userQueue.containsJob(guid) == false) 
      {
         if (requested) 
         {
            // Remove from systemQueue if existing
            systemQueue.removePendingJob(guid);
         
            // Just add a UserMaintJob if NOT already running in systemQueue
            if (!systemQueue.isRunningJob(guid)) {
               userQueue.addJob(guid, priority);
            }
         }
         else 
         {
            systemQueue.addJob(guid, priority);
         }
      }
   }
   

   /**
    * Both queues are told, since the guid may be in either one.
    */
   public void interruptMaintJob(final long guid)
   {
      systemQueue.interruptJob(guid);     
      userQueue.interruptJob(guid);
   }

   public void cancelMaintJob(final long guid)
   {
      systemQueue.cancelJob(guid);     
      userQueue.cancelJob(guid);
   }
    
   public void log()
   {
      log.config("ArchiveMaintenanceManager.systemQueue: ---- ");
      systemQueue.log();
      log.config("ArchiveMaintenanceManager.userQueue: ---- ");
      userQueue.log();
   }

   private abstract class BackupSourceMaintJobLoader implements ArchiveMaintenanceQueue.MaintJobLoader 
   {
      private final boolean user;
      public BackupSourceMaintJobLoader(final boolean user) { this.user = user; }
      
      /**
       * Sources not used for backup are left out. A source whose properties cannot be read is
       * logged and skipped, so it does not stop the rest. The result is empty when no source
       * matches.
       */
      public List<ArchiveMaintenanceQueue.MaintJob> getMaintJobs() {
         List<ArchiveMaintenanceQueue.MaintJob> todos = new ArrayList<ArchiveMaintenanceQueue.MaintJob>(); 
         List<BackupSource> sources = backupManager.getBackupSources();
         for (BackupSource backupSource : sources) {
            if (backupSource.isUsingForBackup()) {
               try {
                  BackupArchiveProperties props = backupSource.getManifestMgr().getProperties();
                  boolean userRequested = props.isUserRequested();
                     if (user == userRequested)
                     {
                        todos.add(new ArchiveMaintenanceQueue.MaintJob(backupSource.getSourceId()));
                     }
               } catch (IOException e) {
                  log.info("BackupSourceMaintJobLoader: Backup properties not available for " + backupSource);  
               }
            }
         }
         return todos;
      }
   }

   /**
    * The two loaders differ only in the user flag they pass, which picks the sources whose
    * user-requested flag matches.
    */
   private class SystemMaintJobLoader extends BackupSourceMaintJobLoader 
   {
      public SystemMaintJobLoader() { super(false); }
   }

   private class UserMaintJobLoader extends BackupSourceMaintJobLoader 
   {
      public UserMaintJobLoader() { super(true); }
   }
   
}
