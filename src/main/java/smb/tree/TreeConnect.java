/*
 * Holds one tree connect on a session: its id, share name, session, store, dispatcher, and the
 * encryptor taken from the given encryption state. The constructor can also change that shared
 * EncryptionState by calling enforce on it.
 */
package smb.tree;

import dispatch.Dispatcher;

import encryption.EncryptionState;
import encryption.Encryptor;

import flags.ShareFlag;

import java.util.Set;

import session.Session;

import share.ShareName;

import store.ConnectionStore;

/**
 * A way to access a share on a session.
 */
public final class TreeConnect
{
    public final long treeId;
    public final Session session;
    public final ConnectionStore store;
    public final Dispatcher dispatcher;

    public TreeConnect(long treeId, ShareName share, Session session, ConnectionStore store,
            EncryptionState blocks, Dispatcher dispatcher,
            Set shareFlags) {
        this.treeId = treeId;
        this.share = share;
        this.session = session;
        this.encryptor = blocks.encryptor;
        this.store = store;
        this.dispatcher = dispatcher;
        // Both conditions are needed: a share flagged for encrypted data has no effect while the
        // encryptor's settings are disabled. shareFlags and blocks must not be null, since both
        // are dereferenced here.
        if (shareFlags.contains(ShareFlag.SMB2_SHAREFLAG_ENCRYPT_DATA) && encryptor.settings.isEnabled()) {
            blocks.enforce();
        }
    }

    public final ShareName share;
    public final Encryptor encryptor;

    @Override
    public final String toString() {
        // For treeId 5 the text begins "TreeConnect[5](", then the share name, then ")".
        return "TreeConnect[" + treeId + "]" + "(" + share + ")";
    }
}
