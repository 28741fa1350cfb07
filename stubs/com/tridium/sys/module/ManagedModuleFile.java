// Stand-in for the runtime's ManagedModuleFile: a module jar's names and manifest.
package com.tridium.sys.module;

import javax.baja.xml.XElem;

public interface ManagedModuleFile
{
  String getModuleName();

  String getModulePartName();

  XElem getManifest();
}
