/*
 * Message identifiers for LruCache's log entries about its purge task.
 */
package dk.melnovex.caching.lru;

enum LogMessageId
{
    // LRU Cache
    PurgeFailed,
    TaskCancelled,
    TaskScheduled;
}
