package com.dallerio.library.util;

import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.io.ExtendedFileInputStream;
import com.dallerio.library.io.ExtendedFileOutputStream;

import java.awt.Color;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import javax.swing.UIManager;

public class Utils
{
    public enum OS_TYPE { WINDOWS, LINUX, MAC, UNKNOWN }
    
    /**
     * Restart the application.
     * Adds shutdown hook to start new process of application after previous
     * instance has terminated. If application is running under debugger, then
     * new instance will not be launched in debugger.
     * @param applicationClass Application main class.
     * @param appArgs Command line arguments to start application with.
     */
    public static void restartApplication(final String applicationClass, final String[] appArgs)
    {
      final ArrayList<String> command = new ArrayList<String>();
      // Starts the new instance with the same Java runtime as this one.
      command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");

      for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
      {
        // Remove JDWP agent
        if (arg.contains("agentlib"))
          continue;

        command.add(arg);
      }
      // ExtendedFileChooser needs these; a -jar start takes them from the manifest, not as input arguments.
      command.add("--add-exports=java.desktop/sun.swing.plaf.synth=ALL-UNNAMED");
      command.add("--add-opens=java.desktop/sun.swing.plaf.synth=ALL-UNNAMED");
      command.add("--add-opens=java.desktop/javax.swing.plaf.basic=ALL-UNNAMED");

      command.add("-cp");
      // Passes the current classpath on, so the same classes are found.
      command.add(ManagementFactory.getRuntimeMXBean().getClassPath());

      command.add(applicationClass);

      if (appArgs != null)
      {
        for (String arg : appArgs)
          command.add(arg);
      }
      
      // The hook runs while the JVM shuts down, so the new process starts only as this one exits.
      Runtime.getRuntime().addShutdownHook(new Thread()
      {
        @Override
        public void run()
        {
          try
          {
            final ProcessBuilder builder = new ProcessBuilder(command);
            builder.start();
          }
          catch(IOException e)
          {
            e.printStackTrace();
          }
        }
      });
      
      // Never returns; the restart happens in the shutdown hook.
      System.exit(0);
    }
    
    public static String getHTMLColorString(Color color)
    {
        // A null colour gives mid grey.
        if(color == null) return "#777777";
         
        String red = Integer.toHexString(color.getRed());
        String green = Integer.toHexString(color.getGreen());
        String blue = Integer.toHexString(color.getBlue());
     
        // Pads each channel to two digits; for example a red of 10 becomes "0a".
        red = red.length() == 1 ? "0" + red : red;
        green = green.length() == 1 ? "0" + green : green;
        blue = blue.length() == 1 ? "0" + blue : blue;
     
        return "#" + red + green + blue;
    }
    
    public static void openURLInBrowser(URI url) throws Exception
    {
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        
        // Does nothing when browsing is not supported.
        if(desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) desktop.browse(url);
    }
    public static void openURLInBrowser(URL url) throws Exception
    {
        openURLInBrowser(url.toURI());
    }
    public static void openURLInBrowser(String url) throws Exception
    {
        openURLInBrowser(new URI(url));
    }
    
    public static void openFileInApplication(String filePath) throws Exception
    {
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        
        if(desktop != null && desktop.isSupported(Desktop.Action.OPEN)) desktop.open(new File(filePath));
    }

    public static OS_TYPE getOSType()
    {
        String os = System.getProperty("os.name").toLowerCase();
        
        // Windows is checked first, and "nux" matches "linux".
        if(os.contains("windows")) return OS_TYPE.WINDOWS;
        if(os.contains("mac") || os.contains("os x")) return OS_TYPE.MAC;
        if(os.contains("nux")) return OS_TYPE.LINUX;
        
        return OS_TYPE.UNKNOWN;
    }
    
    public static boolean isSnellLookAndFeel()
    {
        return javax.swing.UIManager.getLookAndFeel().getName().toLowerCase().contains("snell");
    }
    
    /**
     * Converts a standard path to the local OS standard
     * 
     * @param path File path
     * @return Converted path
     */
    public static String convertPathForOS(String path)
    {
        String separator = File.separator; 
        // Swaps the other separator for the local one; on Windows "a/b" becomes "a\b".
        String target = separator.equals("/") ? "\\" : "/";
        
        return path.replace(target, separator);
    }
    
    /**
     * Gets the parent section of a given file or directory path.
     * If the path given is a file name without any separator, this method returns null.
     * 
     * @param path Absolute or relative file path
     * @return Parent path, empty string if there is none, or null if the string is not a path
     */
    public static String getParentPath(String path)
    {
        if(!isPath(path)) return null;
        
        int lastChar = convertPathForOS(path).lastIndexOf(File.separator);
        
        // Indices from the converted path apply to the original, since each replacement keeps the
        // length. For example, "dir/f.txt" gives "dir", and "/f.txt" gives "".
        return lastChar > 0 ? path.substring(0, lastChar) : "";
    }
    
    /**
     * Gets the last section of a given file or directory path.
     * If the path given is a file name, this method will return the same file name 
     * @param path Absolute or relative file path
     * @return Last section of the path
     */
    public static String getLastPathPart(String path)
    {
        if(!isPath(path)) return path;
        
        int lastChar = convertPathForOS(path).lastIndexOf(File.separator);
        
        // A path ending in a separator gives an empty string.
        return lastChar + 1 < path.length() ? path.substring(lastChar + 1) : "";
    }
    
    /**
     * Checks if a given string is a valid path, not a filename
     * 
     * @param path Absolute or relative file path
     * @return TRUE if the string is a path
     */
    public static boolean isPath(String path)
    {
        path = convertPathForOS(path);
        // Either separator counts, since it is converted first.
        return path.contains(File.separator);
    }

    
    /**
     * Copies a file to a diffrent location
     * 
     * @param source
     *            Absolute file path of a directory or a single file
     * @param destination
     *            Absolute file path of a directory or a single file
     * @throws IOException
     */
    public static void copyFiles(String source, String destination) throws IOException
    {
        copyFiles(source, destination, false);
    }

    public static void copyFiles(String source, String destination, boolean copyLastModified) throws IOException
    {
        File src = new ExtendedFile(source);
        File dest = new ExtendedFile(destination);
        String seperator = File.separator;

        // A missing source is silently skipped.
        if (!src.exists()) // Source does not exist
            return;

        if (src.isDirectory()) // Source is a directory
        {
            if (!dest.exists()) // Make directory if directory is missing
                dest.mkdirs();

            String[] files = src.list(); // Get a list of all files in the directory

            for (int i = 0; i < files.length; i++)
            {
                // Construct new paths for the sub-file
                String dest_fileAbsolutePath = dest.getAbsolutePath() + seperator + files[i];
                String src_fileAbsolutePath = src.getAbsolutePath() + seperator + files[i];

                copyFiles(src_fileAbsolutePath, dest_fileAbsolutePath, copyLastModified); // Recursively copy sub-files
            }
        }
        else // Source is a file
        {
            dest.createNewFile();
            
            FileChannel inChannel = new ExtendedFileInputStream(src).getChannel();
            FileChannel outChannel = null;
            try
            {
                outChannel = new ExtendedFileOutputStream(dest).getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            }
            finally
            {
                try
                {
                    inChannel.close();
                }
                finally
                {
                    if (outChannel != null)
                        outChannel.close();
                }
            }
            
            // Set after the channels are closed, so the copy keeps the source's time.
            if(copyLastModified)
                dest.setLastModified(src.lastModified());
        }
    }
    
}
