/*
 * Scans each classpath element, whether a directory tree or a .jar/.zip archive, for .class files
 * and collects the names of classes assignable to a given type that are not interfaces. getClasses
 * passes each element to processFile, which either recurses through directories or hands archives
 * to processArchive. Both turn relative paths into dotted names with getClassName and feed them to
 * addClassName, which filters them into the shared classes set. Repeated calls add to the same set
 * rather than starting over.
 */
package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.exception.IDebugException;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ImplementationFinder<T extends Class>
{

   protected T      interfaceClass = null;
   protected String pathFilter     = null;
   /**
    * A HashSet, so a class found in two classpath elements is listed once.
    */
   protected Set<String> classes    = new HashSet<String>();

   public ImplementationFinder(T interfaceClass)
   {
      if (interfaceClass == null)
         throw new DebugRuntimeException("Invalid parameter; interfaceClass" + "=" + interfaceClass);
      this.interfaceClass = interfaceClass;
   }

   public ImplementationFinder(T interfaceClass, String pathFilter)
   {
      this(interfaceClass);
      this.pathFilter = pathFilter;
   }

   @SuppressWarnings("unchecked")
   protected void addClassName(String className)
   {
      // The filter is a plain substring test on the dotted name, and a null filter accepts every
      // class.
      if (this.pathFilter == null || className.indexOf(this.pathFilter) >= 0)
      {
         try
         {
            // Passing false loads the class without running its static initializers. Any loading
            // failure is swallowed and that class is skipped.
            Class c = Class.forName(className, false, getClass().getClassLoader());
            // Only interfaces are excluded, so abstract classes still pass.
            if (interfaceClass.isAssignableFrom(c) && !c.isInterface())
            {
               this.classes.add(className);
            }
         }
         catch (Throwable t)
         {
         }
      }
   }

   public Set<String> getClasses()
   {
      String classpath = System.getProperty("java.class.path");
      String pathSeparator = System.getProperty("path.separator");
      StringTokenizer pathElements = new StringTokenizer(classpath, pathSeparator);
      while (pathElements.hasMoreTokens())
      {
         File pathDir = new File(pathElements.nextToken());
         // The walk starts with an empty relative path, so a .jar element is recognised by its own
         // name and opened as an archive.
         processFile(pathDir.getAbsolutePath(), "");
      }
      return this.classes;
   }

   private void processFile(String rootPath, String currPath)
   {
      File currDir = new File(rootPath + File.separatorChar + currPath);
      if (isArchive(currDir.getName()))
      {
         try
         {
            processArchive(new ZipFile(currDir));
         }
         catch (Exception e)
         {
         }
         // An archive that cannot be opened is skipped silently.
         return;
      }

      Set<File> directories = new HashSet<File>();
      File children[] = currDir.listFiles();
      // listFiles yields null for plain files and unreadable directories, which ends the
      // recursion.
      if (children == null || children.length == 0)
      {
         return;
      }

      for (int i = 0; i < children.length; i++)
      {
         File fChild = children[i];
         // Builds the path relative to the classpath root, for example com/renrilin/Foo.class,
         // which getClassName converts to a dotted name.
         String childPath = currPath + (currPath == "" ? "" : File.separator) + fChild.getName();
         if (fChild.isDirectory())
         {
            directories.add(fChild);
         }
         else
         {
            if (fChild.getName().endsWith(".class"))
            {
               String className = getClassName(childPath);
               addClassName(className);
            }
         }

      }

      // iterate now over the directories to drill into
      for (File dChild : directories)
      {
         String childPath = currPath + (currPath == "" ? "" : File.separator) + dChild.getName();
         processFile(rootPath, childPath);
      }
   }

   private boolean isArchive(String name)
   {
      if (!name.endsWith(".jar") && !name.endsWith(".zip"))
      {
         return false;
      }
      return true;
   }

   protected String getClassName(String fileName)
   {
      String newName = fileName.replace(File.separatorChar, '.');
      // Zip entries use '/' on every platform, so both separators are mapped to dots.
      newName = newName.replace('/', '.');
      // Drops the six-character ".class" suffix. The replacements keep the length, so fileName's
      // length still applies: "com/renrilin/Foo.class" becomes "com.renrilin.Foo".
      return newName.substring(0, fileName.length() - 6);
   }

   protected void processArchive(ZipFile file)
   {
      Enumeration files = file.entries();
      while (files.hasMoreElements())
      {
         ZipEntry child = (ZipEntry) files.nextElement();
         if (child.getName().endsWith(".class"))
         {
            addClassName(getClassName(child.getName()));
         }
      }
   }

   public static void main(String[] args)
   {
      @SuppressWarnings("unchecked")
      ImplementationFinder cf = new ImplementationFinder(IDebugException.class, "com.renrilin");
      for (Object c : cf.getClasses())
      {
         System.out.println(c.toString());
      }
   }

}
