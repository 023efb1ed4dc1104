/*
 * Selects which listener and statistics the thread pool executor uses.
 */
package net.jalrevan.security.framework.concurrent;

enum ThreadPoolStyle{
DirectHandover,
Queued,
FixedSize
}
