/*
 * Builds Permission objects from a module manifest by reflection. parsePermissions reads the
 * permission elements directly under each given parent, loads the named class and calls its public
 * (String, String) constructor with the name and actions attributes. parseNiagaraPermissionGroups
 * calls it once for each group element and wraps the result in an XmlPermissionGroup that carries
 * the group's type attribute. Permissions placed directly under permissions, outside any group,
 * are not part of these groups.
 */
import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.security.BasePermissionGroup;
import com.tridium.sys.module.ManagedModuleFile;

import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.baja.xml.XElem;

/**
 * Reads the permissions that a module declares in its manifest, META-INF/module.xml.
 */
class WebLauncherXmlPolicyParser
{
  /**
   * One permission group for each group element under the manifest's permissions element.
   */
  static Set<NiagaraPermissionGroup> parseNiagaraPermissionGroups(ManagedModuleFile moduleFile) throws Exception
  {
    Set<NiagaraPermissionGroup> groups = new HashSet<>();
    for (XElem permissions : moduleFile.getManifest().elems("permissions"))
    {
      for (XElem group : permissions.elems("group"))
      {
        // A group element without a type attribute gets a null type, which the summary then shows
        // as the word null.
        groups.add(new XmlPermissionGroup(group.get("type"), parsePermissions(List.of(group))));
      }
    }
    return groups;
  }

  /**
   * The permissions of the permission elements directly under the given elements, each made by
   * its class's (String name, String actions) constructor.
   */
  static Set<Permission> parsePermissions(List<XElem> parents) throws Exception
  {
    Set<Permission> permissions = new HashSet<>();
    for (XElem parent : parents)
    {
      for (XElem permission : parent.elems("permission"))
      {
        // An unknown class name throws ClassNotFoundException, and a class whose instance is no
        // Permission throws ClassCastException; either one ends the whole parse. A missing name or
        // actions attribute is passed as null.
        Class<?> permissionClass = Class.forName(permission.get("class"));
        permissions.add((Permission) permissionClass.getConstructor(String.class, String.class)
          .newInstance(permission.get("name"), permission.get("actions")));
      }
    }
    return permissions;
  }

////////////////////////////////////////////////////////////////////////////
// Inner Class
////////////////////////////////////////////////////////////////////////////
  private static class XmlPermissionGroup extends BasePermissionGroup
  {
    XmlPermissionGroup(String type, Set<Permission> permissions)
    {
      super(NiagaraPermissionGroup.RiskLevel.SEVERE, EnumSet.noneOf(NiagaraPermissionGroup.Flags.class),
            "Grants the module's " + type + " permissions.");
      this.type = type;
      this.permissions = permissions;
    }

    @Override
    public String getType()
    {
      return type;
    }

    @Override
    public Set<Permission> getImpliedPermissions()
    {
      return permissions;
    }

    private final String type;
    private final Set<Permission> permissions;
  }
}
