/*
 * Tags for messages logged by this package's registry.
 */
package net.jalrevan.security.framework.configuration;

enum LogMessageId
{
    InitFailed, ValueNotValid, ConfigurationRecieved, ValueChanged, InitialValue;
}
