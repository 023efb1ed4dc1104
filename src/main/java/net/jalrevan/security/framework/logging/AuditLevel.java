package net.jalrevan.security.framework.logging;

// Audit log contains:
// Date Time {Request ID} [Level] {Webservice} {Operation} {User} - [LogMessageId] - Field1 ¤ Value1 ¤ Field2 ¤ Value2
public enum AuditLevel
{
    /**
     * Off logs nothing, Minimal one line, Fields selected values, Complete the whole envelope.
     */
    Off, Minimal, Fields, Complete
}
