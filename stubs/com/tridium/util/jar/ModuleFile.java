// Stand-in for the runtime's ModuleFile: a module jar, read through java.util.jar.
package com.tridium.util.jar;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ModuleFile implements AutoCloseable
{
  public ModuleFile(File file) throws IOException
  {
    jar = new JarFile(file);
  }

  /**
   * The named entry, or null where the jar has none.
   */
  public ModuleEntry getJarEntry(String name)
  {
    JarEntry entry = jar.getJarEntry(name);
    return entry == null ? null : new ModuleEntry(jar, entry);
  }

  @Override
  public void close() throws IOException
  {
    jar.close();
  }

  private final JarFile jar;
}
