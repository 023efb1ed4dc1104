package com.fennotro.security.dataauth;

import dk.melnovex.security.passticket.IAgent;
import dk.melnovex.security.sessionctrl.IExtendedAgent;

/**
 * Highlevel interface combining <a>dk.melnovex.security.passticket.IAgent</a> and
 * <a>dk.melnovex.security.sessionctrl.IExtendedAgent</a> providing functionalities
 * from both
 *
 */
public interface ICompoundAgent extends IAgent, IExtendedAgent {
}
