// Stand-in for the runtime's Version, only named as a return type.
package javax.baja.util;

public class Version
{
}
