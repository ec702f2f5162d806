/*
 * Resolves PathSet entries whose compare path begins with the ":" indicator into real directories
 * on disk. replaceVariables walks the set's paths and removes each variable entry. It passes that
 * entry's compare path to replace, which tries the variables from MAIN to ALL_MOVIES in a fixed
 * order and stops at the first that yields a result. Single-home variables map through the get*Dir
 * helpers and one home, while the ALL_* variables fan out over every home from
 * SystemProperties.getUserHomes(). Candidates survive only if File.exists is true, and survivors
 * are added back with the selection state of the entry they replaced.
 */
package com.renrilin.io.path;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Methods to help replace PathSet variables into real values.
 */
public class PathSetVariables {

   // PathSet variables start with INDICATOR and are matched case-insensitively

   private static final Logger log = LoggerFactory.getLogger(PathSetVariables.class.getName());

   /**
    * Prefix shared by every Variables constant and by the checks in isPathSetVariable and
    * replaceVariables, so changing it renames every variable at once.
    */
   public static final String INDICATOR = ":";

   /**
    * Inline regex flag put in front of the variable in replaceAll, so that ":Desktop/" is
    * substituted just like ":desktop/".
    */
   private static final String CI = "(?i)";

   /**
    * Read once at class load, and nothing in this class reassigns them; the get*Dir methods branch
    * on these flags.
    */
   private static boolean win = SystemProperties.isOs(Os.Windows);
   private static boolean winVista = SystemProperties.isOsVersion(OsVersion.WindowsVista);
   private static boolean mac = SystemProperties.isOs(Os.Macintosh);

   /**
    * Each constant is the indicator plus a lower-case word, which matters because replace and
    * replaceWithAll search for it in the lower-cased path.
    */
   public interface Variables {
      public static final String MAIN = INDICATOR + "main";
      public static final String OS = INDICATOR + "os";
      public static final String APPLICATIONS = INDICATOR + "applications";
      public static final String USER = INDICATOR + "user";
      public static final String DESKTOP = INDICATOR + "desktop";
      public static final String DOCUMENTS = INDICATOR + "documents";
      public static final String MUSIC = INDICATOR + "music";
      public static final String PICTURES = INDICATOR + "pictures";
      public static final String MOVIES = INDICATOR + "movies";
      public static final String ALL_USERS = INDICATOR + "allusers";
      public static final String ALL_DESKTOPS = INDICATOR + "alldesktops";
      public static final String ALL_DOCUMENTS = INDICATOR + "alldocuments";
      public static final String ALL_MUSIC = INDICATOR + "allmusic";
      public static final String ALL_PICTURES = INDICATOR + "allpictures";
      public static final String ALL_MOVIES = INDICATOR + "allmovies";
   }

   /**
    * Returns true if the compare path of the given Path starts with the variable indicator.
    */
   public static boolean isPathSetVariable(Path p) {
      boolean variable = p.getComparePath().startsWith(INDICATOR);
      return variable;
   }

   /**
    * Finds the PathSetVariables and replaces them with actual paths, using the user home from the system properties.
    */
   public static void replaceVariables(PathSet pathSet) {
      String userHome = SystemProperties.getUserHome();
      replaceVariables(pathSet, userHome);
   }

   /**
    * Finds the PathSetVariables and replaces them with actual paths using the provided userHome. Only replacements
    * that exist on disk are kept. Replacement paths are added to the original PathSet. Selected and Undetermined state
    * of the variable paths are applied to their replacements.
    * Returns true if any PathSet variables were found.
    */
   public static boolean replaceVariables(PathSet pathSet, String userHome) {
      boolean variableReplaced = false;
      // Separators are normalised only for a home with a value; otherwise the value passes on as
      // is, and the home-based getters return null through isValidHome, leaving those variables
      // unresolved.
      if (LangUtils.hasValue(userHome)) {
         userHome = FileUtility.fixSeparators(userHome);
      }
      // Used only by the ALL_* variables, which produce one candidate per home.
      List<String> userHomes = SystemProperties.getUserHomes();
      // replacements are collected in reverse path order
      Collection<Path> replacedPaths = new TreeSet<Path>(new PathSet.ReversePathComparator());

      Collection<Path> paths = pathSet.getAllPaths();
      for (Path path : paths) {
         String comparePath = path.getComparePath();
         if (comparePath.startsWith(INDICATOR)) {
            variableReplaced = true;
            // The variable entry is removed whether or not it resolves, so if nothing exists on
            // disk it simply disappears from the set.
            pathSet.removeEntry(path);

            if (!path.isDirectory()) {
               // variables denote directories, so add the trailing "/" when missing
               comparePath = comparePath + "/";
            }

            // the replacement paths are added to the PathSet after the loop
            List<String> newPaths = replace(comparePath, userHome, userHomes);
            // An empty list comes from an ALL_* variable whose candidates all failed the existence
            // check; like null, it adds nothing.
            if (newPaths != null && newPaths.size() > 0) {
               for (String newPath : newPaths) {
                  // Each result ends with "/" because of the separator appended above, so
                  // replacements are created as directories; ":user" with home "/home/x" becomes
                  // "/home/x/".
                  Path replacedPath = new Path(newPath, newPath.endsWith("/"));
                  replacedPath.setSelected(path.isSelected());
                  replacedPath.setUndetermined(path.isUndetermined());
                  // TreeSet.add ignores a path the comparator considers equal to one already held.
                  // When two variables resolve to the same directory, it is added once, keeping
                  // the selected and undetermined flags of the first variable processed.
                  replacedPaths.add(replacedPath);
               }
            }
         }
      }

      // add the replacements in forward path order
      List<Path> reversed = new ArrayList<Path>(replacedPaths);
      Collections.reverse(reversed);
      for (Path replacedPath : reversed) {
         pathSet.addPath(replacedPath);
      }

      // This happens when the set held only variables and none resolved; the set is then flagged
      // as cleared.
      if (pathSet.isEmpty()) {
         pathSet.setCleared(true);
      }
      // True when at least one variable entry was seen, even if none of them resolved.
      return variableReplaced;
   }

   /**
    * Replaces the PathSetVariable with actual paths if possible. The variables are tried in order and the first one
    * that gives a result is used. Only replaced paths that exist are returned; null is returned if no variable could
    * be replaced. The results are in List form as the substitution may result in multiple paths e.g.:
    * 
    * Path str=":allusers/Documents/" userHomes="/Users/alice, /Users/bob" returns
    * List("/Users/alice/Documents/", "/Users/bob/Documents/")
    */
   private static List<String> replace(String path, String userHome, List<String> userHomes) {

      List<String> newPaths = null;

      // The order decides the winner when a path could match more than one variable. A single-home
      // variable whose result does not exist returns null, so the next variable is tried.
      if ((newPaths = replace(path, Variables.MAIN, getMainDir())) != null) {
         // the main dir ends with "/", so collapse the doubled separators
         List<String> newPathsFixed = new ArrayList<String>(newPaths.size());
         for (String newPath : newPaths) {
            // On non-Windows, ":main/tmp/" becomes "//tmp/" after substitution and "/tmp/" here.
            // Every "//" in the path is collapsed, not only the one at the join.
            String newPathFixed = newPath.replaceAll("//", "/");
            newPathsFixed.add(newPathFixed);
         }
         newPaths = newPathsFixed;

         return newPaths;
      }

      if ((newPaths = replace(path, Variables.APPLICATIONS, getApplicationsDir())) != null) {
         return newPaths;
      }

      if ((newPaths = replace(path, Variables.USER, userHome)) != null) {
         return newPaths;
      }

      if ((newPaths = replace(path, Variables.DESKTOP, getDesktopDir(userHome))) != null) {
         return newPaths;
      }

      if ((newPaths = replace(path, Variables.DOCUMENTS, getDocumentsDir(userHome))) != null) {
         return newPaths;
      }

      if ((newPaths = replace(path, Variables.MUSIC, getMusicDir(userHome))) != null) {
         return newPaths;
      }

      if ((newPaths = replace(path, Variables.PICTURES, getPicturesDir(userHome))) != null) {
         return newPaths;
      }

      if ((newPaths = replace(path, Variables.MOVIES, getMoviesDir(userHome))) != null) {
         return newPaths;
      }

      // Unlike the single-home branches, replaceWithAll returns an empty list rather than null
      // when no candidate exists. A matched ALL_* variable therefore ends the search here even
      // without results.
      if ((newPaths = replaceWithAll(path, Variables.ALL_USERS, userHomes)) != null) {
         return newPaths;
      }

      if ((newPaths = replaceWithAll(path, Variables.ALL_DESKTOPS, getDesktopDirs(userHomes))) != null) {
         return newPaths;
      }

      if ((newPaths = replaceWithAll(path, Variables.ALL_DOCUMENTS, getDocumentsDirs(userHomes))) != null) {
         return newPaths;
      }

      if ((newPaths = replaceWithAll(path, Variables.ALL_MUSIC, getMusicDirs(userHomes))) != null) {
         return newPaths;
      }

      if ((newPaths = replaceWithAll(path, Variables.ALL_PICTURES, getPicturesDirs(userHomes))) != null) {
         return newPaths;
      }

      if ((newPaths = replaceWithAll(path, Variables.ALL_MOVIES, getMoviesDirs(userHomes))) != null) {
         return newPaths;
      }

      // Every branch above returns as soon as it gets a result, so this is reached only with null.
      return newPaths;

   }

   private static List<String> replace(String path, String variable, String replacement) {
      if (path.toLowerCase().contains(variable)) {
         if (replacement != null) {
            // Every occurrence of the variable in the path is replaced, not just a leading one.
            String result = path.replaceAll(CI + variable, replacement);
            if (exists(result)) {
               log.trace("Found PathSet variable for path=" + path + ", result=" + result);
               return Arrays.asList(new String[] { result });
            } else {
               // The null return lets the caller move on to the next variable.
               log.trace("Found PathSet variable but path does not exists for " + result);
               return null;
            }
         } else {
            log.trace("PathSet variable found but no replacement - variable=" + variable + ", path=" + path);
         }
      }
      return null;
   }

   private static List<String> replaceWithAll(String path, String variable, List<String> replacements) {
      if (path.toLowerCase().contains(variable)) {
         // A null list comes from the get*Dirs helpers when there are no homes, and an empty list
         // when every home lacked a value.
         if (replacements != null && replacements.size() > 0) {
            List<String> results = new ArrayList<String>();
            for (String replacement : replacements) {
               String result = path.replaceAll(CI + variable, replacement);
               // Each home is checked on its own: homes "/a" and "/b" with only "/a/Desktop" on
               // disk give just "/a/Desktop/" for ":alldesktops/".
               if (exists(result)) {
                  log.trace("Found PathSet variable for path=" + path + ", result=" + result);
                  results.add(result);
               } else {
                  log.trace("Found PathSet variable but path does not exists for " + result);
               }
            }

            return results;
         } else {
            log.trace("PathSet variable found but no replacement - variable=" + variable + ", path=" + path);
         }
      }
      return null;
   }

   private static boolean exists(String s) {
      // Null or empty candidates count as missing, so a blank substitution never yields a result.
      return LangUtils.hasValue(s) ? new File(s).exists() : false;
   }

   public static String getMainDir() {
      // Ends with "/" unlike the other getters, which is why replace collapses doubled separators
      // for MAIN.
      return win ? SystemProperties.getWinOSRoot() + "/" : "/";
   }

   public static String getApplicationsDir() {
      if (win) {
         return SystemProperties.getWinOSRoot() + "/Program Files";
      } else if (mac) {
         return "/Applications";
      }
      // There is no applications directory outside Windows and macOS, so ":applications" stays
      // unresolved there.
      return null;
   }

   public static String getDesktopDir(String userHome) {
      if (!isValidHome(userHome)) {
         return null;
      }
      if (win) {
         return userHome + "/Desktop";
      } else if (mac) {
         return userHome + "/Desktop";
      }

      return userHome + "/Desktop";
   }

   public static String getDocumentsDir(String userHome) {
      if (!isValidHome(userHome)) {
         return null;
      }
      if (win) {
         // The Vista flag picks between folders directly under the home and folders under "My
         // Documents"; the music, pictures and movies getters follow the same split.
         return userHome + (winVista ? "/Documents" : "/My Documents");
      } else if (mac) {
         return userHome + "/Documents";
      }
      return userHome + "/Documents";
   }

   public static String getMusicDir(String userHome) {
      if (!isValidHome(userHome)) {
         return null;
      }
      if (win) {
         return userHome + (winVista ? "/Music" : "/My Documents/My Music");
      } else if (mac) {
         return userHome + "/Music";
      }
      return userHome + "/Music";
   }

   public static String getPicturesDir(String userHome) {
      if (!isValidHome(userHome)) {
         return null;
      }
      if (win) {
         return userHome + (winVista ? "/Pictures" : "/My Documents/My Pictures");
      } else if (mac) {
         return userHome + "/Pictures";
      }
      return userHome + "/Pictures";
   }

   public static String getMoviesDir(String userHome) {
      if (!isValidHome(userHome)) {
         return null;
      }
      if (win) {
         return userHome + (winVista ? "/Videos" : "/My Documents/My Videos");
      } else if (mac) {
         return userHome + "/Movies";
      }
      // Systems that are neither Windows nor macOS use "Videos", while macOS uses "Movies".
      return userHome + "/Videos";
   }

   /**
    * Null homes give null, which replaceWithAll treats as no replacement. Homes for which
    * getDesktopDir returns null are dropped rather than kept as null entries.
    */
   public static List<String> getDesktopDirs(List<String> userHomes) {
      if (userHomes == null) {
         return null;
      }
      List<String> results = new ArrayList<String>(userHomes.size());
      for (String userHome : userHomes) {
         String result = getDesktopDir(userHome);
         if (result != null) {
            results.add(result);
         }
      }
      return results;
   }

   /**
    * Same null handling and filtering as getDesktopDirs, using getDocumentsDir for each home.
    */
   public static List<String> getDocumentsDirs(List<String> userHomes) {
      if (userHomes == null) {
         return null;
      }
      List<String> results = new ArrayList<String>(userHomes.size());
      for (String userHome : userHomes) {
         String result = getDocumentsDir(userHome);
         if (result != null) {
            results.add(result);
         }
      }
      return results;
   }

   public static List<String> getMusicDirs(List<String> userHomes) {
      if (userHomes == null) {
         return null;
      }
      List<String> results = new ArrayList<String>(userHomes.size());
      for (String userHome : userHomes) {
         String result = getMusicDir(userHome);
         if (result != null) {
            results.add(result);
         }
      }
      return results;
   }

   public static List<String> getPicturesDirs(List<String> userHomes) {
      if (userHomes == null) {
         return null;
      }
      List<String> results = new ArrayList<String>(userHomes.size());
      for (String userHome : userHomes) {
         String result = getPicturesDir(userHome);
         if (result != null) {
            results.add(result);
         }
      }
      return results;
   }

   public static List<String> getMoviesDirs(List<String> userHomes) {
      if (userHomes == null) {
         return null;
      }
      List<String> results = new ArrayList<String>(userHomes.size());
      for (String userHome : userHomes) {
         String result = getMoviesDir(userHome);
         if (result != null) {
            results.add(result);
         }
      }
      return results;
   }

   /**
    * Single check that every get*Dir method uses to decide whether a home is usable.
    */
   private static boolean isValidHome(String userHome) {
      return LangUtils.hasValue(userHome);
   }
}
