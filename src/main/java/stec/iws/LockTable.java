package stec.iws;

import java.util.Hashtable;

/**
 * Locks by key (a session's cookie id). lock(key) returns the one lock object of the key and
 * counts its holders; callers synchronize on it. unlock(lock) drops a hold and forgets the key
 * when none is left, so a thread holding a key may lock it again.
 */
class LockTable {

    private static final String COPYRIGHT="Copyright (c) 1998-2001 Example Software. All rights reserved.";

    private Hashtable locks = new Hashtable();   // key -> Lock

    private static class Lock {
        String key;
        int count;   // holders

        Lock(String key) {
            this.key = key;
        }
    }

    public synchronized Object lock(String key) {
        Lock lock = (Lock)locks.get(key);
        if (lock == null) {
            lock = new Lock(key);
            locks.put(key, lock);
        }
        // The count, not the map entry, decides when the key is forgotten. Threads waiting on one
        // key therefore get the same object until all of them have unlocked.
        ++lock.count;
        return lock;
    }

    public synchronized void unlock(Object lock) {
        Lock l = (Lock)lock;
        // Call once for each lock call, with the object that lock returned.
        if (--l.count == 0) locks.remove(l.key);
    }
}
