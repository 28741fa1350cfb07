/*
 * Holds the Java permissions that one module jar declares at the top level of its
 * META-INF/module.xml, offered as a permission group of type MODULE. The constructor only keeps
 * the file. parsePermissions opens the jar, parses the manifest and hands its permissions elements
 * to WebLauncherXmlPolicyParser.parsePermissions, so it must run before getImpliedPermissions
 * returns anything but the empty set.
 */
import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.security.BasePermissionGroup;
import com.tridium.util.jar.ModuleEntry;
import com.tridium.util.jar.ModuleFile;

import java.io.File;
import java.io.IOException;
import java.security.Permission;
import java.util.EnumSet;
import java.util.Set;

import javax.baja.xml.XParser;

/**
 * The Java permissions that a module jar declares for itself in its META-INF/module.xml.
 */
class WebLauncherModulePermissionGroup extends BasePermissionGroup
{
  WebLauncherModulePermissionGroup(File moduleFile)
  {
    super(NiagaraPermissionGroup.RiskLevel.SEVERE, EnumSet.noneOf(NiagaraPermissionGroup.Flags.class),
          "Grants the module its own permissions.");
    this.moduleFile = moduleFile;
  }

  /**
   * Read the permission elements directly under the manifest's permissions element.
   */
  void parsePermissions() throws Exception
  {
    try (ModuleFile jar = new ModuleFile(moduleFile))
    {
      ModuleEntry entry = jar.getJarEntry("META-INF/module.xml");
      if (entry == null) throw new IOException("No META-INF/module.xml in " + moduleFile.getName());
      // Only permission elements directly under permissions are read, so those inside group
      // elements are left out; a manifest without a permissions element gives an empty set.
      permissions = WebLauncherXmlPolicyParser.parsePermissions(XParser.make(entry.getInputStream()).parse().elems("permissions"));
    }
  }

  @Override
  public String getType()
  {
    return "MODULE";
  }

  @Override
  public Set<Permission> getImpliedPermissions()
  {
    return permissions;
  }

  private final File moduleFile;
  private Set<Permission> permissions = Set.of();
}
