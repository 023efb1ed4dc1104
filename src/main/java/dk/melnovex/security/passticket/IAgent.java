/*
 * Declares an agent as a plain IPTServer that adds no members of its own.
 */
package dk.melnovex.security.passticket;

public interface IAgent extends IPTServer
{
}
