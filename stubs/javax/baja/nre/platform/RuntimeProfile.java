// Stand-in for the runtime's RuntimeProfile, only named as a return type.
package javax.baja.nre.platform;

public class RuntimeProfile
{
}
