/*
 * Message identifiers that this package passes to its info and warn log calls.
 */
package net.jalrevan.security.framework.concurrent;

enum LogMessageId
{
	ThreadDied,
	ScheduledTaskFailed,
	ThreadPoolCreated,
	ThreadPoolTerminated,
	ThreadPoolConfigUpdated,
	TaskScheduled,
}
