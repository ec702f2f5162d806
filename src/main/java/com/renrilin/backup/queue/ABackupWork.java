/*
 * Base for queued backup work tied to a backup entity. It records the entity's session id when the
 * work is created, so the queue can later drop work whose entity has since moved to another
 * session. Subclasses supply the work itself in performWork and may raise getPriority.
 */
package com.renrilin.backup.queue;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.queue.ABackgroundWork;

public abstract class ABackupWork extends ABackgroundWork
{
    private final IBackupEntity backupEntity;
    private final long sessionId;

    public ABackupWork( final IBackupEntity backupEntity )
    {
        this( null, backupEntity );
    }

    public ABackupWork( final String workName, final IBackupEntity backupEntity )
    {
        super( workName );
        this.backupEntity = backupEntity;
        // -1 marks work without an entity. isValid treats any value of 0 or below as always valid.
        sessionId = this.backupEntity != null ? this.backupEntity.getSessionId() : -1;
    }

    public String getId()
    {
        // Without an entity the id falls back to the object's hash code, so two such works have
        // different ids even when they hold the same work.
        return backupEntity != null ? backupEntity.getIdPair() : hashCode() + "";
    }

    public IBackupEntity getBackupEntity()
    {
        return backupEntity;
    }

    /**
     * Valid when there is no entity, or when the captured session id is not positive. Otherwise
     * the entity must still be in the same session. For example, work captured with session 7
     * becomes invalid once the entity reports 8.
     */
    public boolean isValid()
    {
        boolean valid = true;
        if ( backupEntity != null && sessionId > 0 )
        {
            valid = backupEntity.getSessionId() == sessionId;
        }
        return valid;
    }

    public abstract void performWork();

    /**
     * Default for all work. Subclasses override to rank their work differently.
     */
    public int getPriority()
    {
        return 0;
    }


    @Override
    public String toString()
    {
        final StringBuffer buffer = new StringBuffer();
        buffer.append( getClass().getSimpleName() ).append( "@" ).append( hashCode() ).append( "[ " );
        buffer.append( "workName = " ).append( getWorkName() );
        buffer.append( ", enqueueTimestamp = " ).append( getEnqueueTimestamp() );
        buffer.append( ", priority = " ).append( getPriority() );
        buffer.append( ", sessionId = " ).append( sessionId );
        buffer.append( ", backupEntity = " ).append( backupEntity );
        buffer.append( "]" );
        return buffer.toString();
    }
}
