/*
 * Ids printed in brackets at the start of each formatted log line.
 */
package net.jalrevan.security.framework.logging;

public enum LogMessageId
{
	InboundMinimal, OutboundMinimal, InboundField, OutboundField, InboundComplete, OuboundComplete, FaultComplete, HandlerError
}
