/*
 * A deprecated request that carries a sync timestamp and a starting entry number. It has the same
 * layout as GetBackupFileHistoriesMessage2 but a different serialization constant, so the two
 * report different remote ids.
 */
package com.renrilin.backup.message.manifest.sync;

@Deprecated
public final class GetBackupFileHistoriesMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {

    private static final long serialVersionUID = 1708879187683921489L;
    private static final int ENTRY_NUM = 1;

    public GetBackupFileHistoriesMessage() {

    }

    @Deprecated
    public GetBackupFileHistoriesMessage(long syncTimestamp, int fmfEntryNumber) {
        super(new Object[]{syncTimestamp, fmfEntryNumber});
    }

    public int getFmfEntryNumber() {
        return (Integer) super.get(ENTRY_NUM);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
