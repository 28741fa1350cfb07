// Stand-in for the runtime's IPolicyDelegate, which the legacy init takes.
package com.tridium.nre.security.policy;

public interface IPolicyDelegate
{
}
