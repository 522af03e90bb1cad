/*
 * Serves parsed template documents from two directories under the client home, backed by a weak
 * in-memory map. On construction, the single lazily created instance copies bundled .tpl files
 * from the packaged "templates" resource (a jar or a plain directory) into the resident directory,
 * skipping files already there. Reads look for a resident unitId_cmdSet.tpl first, then a cached
 * file that may carry a timestamp suffix. The file is parsed with TemplateConverter and the result
 * is memoized per name and user level. Writes go only to the cache directory and evict the
 * matching memoized entries.
 */
package com.dallerio.controlapplet.rollcall.template;

import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.JarResources;
import com.dallerio.controlapplet.exception.ParseException;
import com.dallerio.library.io.ExtendedFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.jar.JarFile;

/*
 * Template Caching functionality.
 */
public class TemplateCacher
{
    /**
     * Created lazily by getInstance; nothing else in this class assigns it.
     */
    private static TemplateCacher instance;
    
    /**
     * Paths are built by appending names straight to these strings, so they rely on the trailing
     * separator the default-directory methods add.
     */
    private String cacheDirName;
    private File cacheDir;

    private String residentDirName;
    private File residentDir;

    /**
     * Keys are the template name plus "#" and the user level. Because this is a WeakHashMap, an
     * entry can vanish once its key string is no longer strongly reachable, so a lookup may miss
     * and force a re-parse.
     */
    private WeakHashMap<String, TemplateDocument> inMemoryTemplates;
    
    private TemplateCacher()
    {
        inMemoryTemplates = new WeakHashMap<String, TemplateDocument>();

        cacheDirName = getDefaultTemplateDirectory();
        residentDirName = getDefaultResidentDirectory();

        // Runs the copy with this class's own permissions, so file access can succeed when the
        // caller is less privileged; the action's return value is ignored.
        AccessController.doPrivileged(
            new PrivilegedAction<String>()
            {
                public String run() 
                {
                    copyResidentTemplates();

                    return null;
                }
            });
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances, each of which would
     * repeat the resident copy.
     */
    public synchronized static TemplateCacher getInstance()
    {
        if(instance == null)
        {
            instance = new TemplateCacher();
        }

        return instance;
    }

    /**
     * Refuses cloning so the singleton stays the only instance.
     */
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    public File getCacheDir()
    {
        return cacheDir;
    }

    /**
     * Creates both directories if they are absent, then copies each bundled .tpl into the resident
     * directory unless a file of that name already exists, so edits made there survive restarts.
     * Any URL, URI or I/O failure ends the copy quietly, leaving files already copied in place.
     */
    private void copyResidentTemplates()
    {
        cacheDir = new ExtendedFile(cacheDirName);
        if(!cacheDir.exists())
        {
            cacheDir.mkdirs();
        }

        residentDir = new ExtendedFile(residentDirName);
        if(!residentDir.exists())
        {
            residentDir.mkdirs();
        }

        URL templates = getClass().getResource("templates");

        // A URL with the jar protocol is treated as a packaged jar; anything else as a plain
        // directory.
        if("jar".equalsIgnoreCase(templates.getProtocol()))
        {
            // Keeps everything up to and including the first "!/", which addresses the root of the
            // jar rather than the templates folder.
            String jarURLPath = templates.toString();
            int jarIndex = jarURLPath.indexOf("!/");
            jarURLPath = jarURLPath.substring(0, jarIndex + 2);

            URL jarURL = null;
            try
            {
                jarURL = new URL(jarURLPath);
            }
            catch(MalformedURLException mue)
            {
                return;
            }

            try
            {
                JarURLConnection connection = (JarURLConnection)jarURL.openConnection();
                // Without this, getJarFile may return a shared cached JarFile, which the close
                // below would then shut for other users.
                connection.setUseCaches(false);
                JarFile jarFile = connection.getJarFile();
                JarResources jarResources = new JarResources(jarFile);

                String[] xtpl = jarResources.getResourceNames(".tpl").toArray(new String[0]);
                for(String tpl : xtpl)
                {
                    // Trimming the entry name so it starts at "templates/" gives a name relative
                    // to this class's package, which is how getResourceAsStream resolves names
                    // without a leading slash.
                    InputStream source = getClass().getResourceAsStream(tpl.substring(tpl.indexOf("templates/")));

                    // Keeps only the part after the last slash, so nested entries land flat in the
                    // resident directory.
                    String fileName = tpl.substring(tpl.lastIndexOf("/") + 1);
                    File target = new ExtendedFile(residentDirName + File.separator + fileName);

                    //  If there isn't a matching template file in the resident
                    //  directory, copy the file over
                    if(!target.exists())
                    {
                        copyFile(source, target);
                    }
                }
                jarFile.close();
            }
            catch(IOException ioe) {
                return;
            }
        }
        else
        {
            File templateDir = null;

            try
            {
                templateDir = new ExtendedFile(templates.toURI());
            }
            catch(URISyntaxException e)
            {
                return;
            }

            String[] xtpl = templateDir.list();
            for(String file : xtpl)
            {
                File target = new ExtendedFile(residentDirName + File.separator + file);
                if(!target.exists())
                {
                    File source = null;

                            // Obtain the template resource
                    URL resource = getClass().getResource("templates" + File.separator + file);

                            // convert the URL of the resource to a File object
                    try  
                    {
                        source = new ExtendedFile(resource.toURI());
                    }
                    catch(URISyntaxException e) {
                        continue;
                    }

                    copyFile(source, target);
                }
            }
        }
    }

    /**
     * Copies character by character through the platform default charset; an IOException stops the
     * copy silently and may leave the target partly written.
     */
    private void copyFile(File source, File target)
    {
        try
        {
            FileReader in = new FileReader(source);
            FileWriter out = new FileWriter(target);
            int c;

            while ((c = in.read()) != -1)
            {
                out.write(c);
            }

            in.close();
            out.close();
        }
        catch(IOException ioe)
        {
            return;
        }
    }

    /**
     * Same copy as above, for a jar resource stream; closing the reader also closes the stream.
     */
    private void copyFile(InputStream source, File target)
    {
        try
        {
            InputStreamReader in = new InputStreamReader(source);
            FileWriter out = new FileWriter(target);
            int c;

            while ((c = in.read()) != -1)
            {
                out.write(c);
            }

            in.close();
            out.close();
        }
        catch(IOException ioe)
        {
            return;
        }
    }

    /**
     * A resident template matches whatever the timestamp is.
     */
    public synchronized boolean hasTemplate(String unitId, String cmdSet, String timestamp)
    {
        return (hasResidentTemplate(unitId, cmdSet) || hasCachedTemplate(unitId, cmdSet, timestamp));
    }

    /**
     * Resident names never include a timestamp, so every version of unitId_cmdSet resolves here.
     */
    private boolean hasResidentTemplate(String unitId, String cmdSet)
    {
        String templateName = unitId + "_" + cmdSet;
        boolean retval = false;

        if(residentDir.exists())
        {
            File xtpl = new ExtendedFile(residentDirName + templateName + ".tpl");
            // Rejects names that resolve outside the directory, such as a unit id holding "../".
            retval = isWithin(residentDir, xtpl) && xtpl.exists();
        }

        return retval;
    }

    /**
     * Unit id "5", command set "2" and a null or empty timestamp check templatecache/5_2.tpl.
     */
    private boolean hasCachedTemplate(String unitId, String cmdSet, String timestamp)
    {
        String templateName = unitId + "_" + cmdSet;
        // A null timestamp and an empty timestamp both mean no timestamp suffix.
        if(timestamp != null)
        {
            if(!timestamp.equals(""))
            {
                templateName += "_" + timestamp;
            }
        }

        boolean retval = false;

        if(cacheDir.exists())
        {
            File xtpl = new ExtendedFile(cacheDirName + templateName + ".tpl");
            retval = isWithin(cacheDir, xtpl) && xtpl.exists();
        }

        return retval;
    }

    public synchronized TemplateDocument readTemplate(String unitId, String cmdSet, int userLevel)
    {
        return readTemplate(unitId, cmdSet, userLevel, null);
    }

    /**
     * Returns null when neither directory has the file, when the file cannot be read, or when
     * TemplateConverter raises a ParseException. Failures are not memoized, so the next call
     * retries from disk.
     */
    public synchronized TemplateDocument readTemplate(String unitId, String cmdSet, int userLevel, String timestamp)
    {
        // Unit id "27", command set "1" and timestamp "3" give the key "27_1_3".
        String templateName = unitId + "_" + cmdSet;
        if(timestamp != null)
        {
            if(!timestamp.equals(""))
            {
                templateName += "_" + timestamp;
            }
        }

        // The key includes the timestamp even when the document came from an unversioned resident
        // file, and the user level the document was parsed for.
        String cacheKey = templateName + "#" + userLevel;
        TemplateDocument cached = inMemoryTemplates.get(cacheKey);
        if(cached != null)
        {
            return cached;
        }
        else
        {
            String templateContents = null;

            // Resident files take precedence, so a cached version with the same unit id and
            // command set is never read while a resident file exists.
            if(hasResidentTemplate(unitId, cmdSet))
            {
                // Resident templates are named without a timestamp
                File xtpl = new ExtendedFile(residentDirName + unitId + "_" + cmdSet + ".tpl");
                templateContents = readTemplateFile(xtpl);
            } 
            else if(hasCachedTemplate(unitId, cmdSet, timestamp))
            {
                File xtpl = new ExtendedFile(cacheDirName + templateName + ".tpl");
                templateContents = readTemplateFile(xtpl);
            }
            else
            {
                return null;
            }

            if(templateContents == null)
            {
                return null;
            }

            TemplateConverter converter = new TemplateConverter();
            try
            {
                converter.process(templateContents, unitId, cmdSet, userLevel);
            }
            catch(ParseException e)
            {
                return null;
            }

            // Memoized per user level because the converter receives the level, and one file may
            // yield a different document at each level.
            inMemoryTemplates.put(cacheKey, converter.getXTPLDocument());

            return converter.getXTPLDocument();            
        }

    }

    /**
     * Stores the document's source text without a timestamp; template must not be null, since
     * getSource is called on it.
     */
    public synchronized void writeTemplate(String unitId, String cmdSet, TemplateDocument template) throws IOException
    {
        writeTemplate(unitId, cmdSet, template.getSource(), null);
    } 

    public synchronized void writeTemplate(String unitId, String cmdSet, TemplateDocument template, String timestamp) throws IOException
    {
        writeTemplate(unitId, cmdSet, template.getSource(), timestamp);
    }

    /**
     * Overwrites any existing cached file of the same name, then evicts the memoized parses of
     * that name at every user level.
     */
    public synchronized void writeTemplate(String unitId, String cmdSet, String templateContents, String timestamp) throws IOException
    {
        // Recreate the cache directory if it is missing.
        if(!cacheDir.exists())
        {
            cacheDir.mkdirs();
        }

        String templateName = unitId + "_" + cmdSet;
        if(timestamp != null)
        {
            if(!timestamp.equals(""))
            {
                templateName += "_" + timestamp;
            }
        }

        File xtpl = new ExtendedFile(cacheDirName + templateName + ".tpl");
        // Refuses unit ids or command sets that lead out of the cache directory; nothing is
        // written in that case.
        if(!isWithin(cacheDir, xtpl))
        {
            throw new IOException("Invalid template name: " + templateName);
        }
        writeTemplateFile(xtpl, templateContents);

        // Drops the stale parsed copy so the next read re-parses. A resident template of the same
        // unit id and command set still shadows this file on read.
        Iterator<String> keys = inMemoryTemplates.keySet().iterator();
        while(keys.hasNext())
        {
            // Matching on the "#" keeps other versions apart: writing 27_1 evicts 27_1#0 and
            // 27_1#5, but not 27_1_3#0.
            if(keys.next().startsWith(templateName + "#"))
            {
                keys.remove();
            }
        }
    }

    /**
     * Public so callers can locate the cache; the trailing separator lets file names be appended
     * directly.
     */
    public String getDefaultTemplateDirectory()
    {
        return IOHandler.getClientHome() + "templatecache" + File.separator;
    }

    private String getDefaultResidentDirectory()
    {
        return IOHandler.getClientHome() + "templates" + File.separator;
    }

    /**
     * Applies the same naming rule as reads and writes, without a directory: ("27", "1", "") gives
     * 27_1.tpl.
     */
    public synchronized String getDefaultTemplateName(String unitId, String cmdSet, String timestamp)
    {
        if(timestamp != null)
        {
            if(!timestamp.equals(""))
            {
                return unitId + "_" + cmdSet + "_" + timestamp + ".tpl";
            }
        }

        return unitId + "_" + cmdSet + ".tpl";
    }

    /**
     * Reads the whole file through the platform default charset; a missing or unreadable file
     * yields null, which readTemplate treats as no template.
     */
    private String readTemplateFile(File xtpl)
    {
        try
        {
            FileReader in = new FileReader(xtpl);
            StringBuilder cbuff = new StringBuilder();
            int c;
            while((c = in.read()) != -1)
            {
                cbuff.append((char)c);
            }
            in.close();
            
            return String.valueOf(cbuff);
        }
        catch(FileNotFoundException e)
        {
            return null;
        }
        catch(IOException ioex)
        {
            return null;
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator appended to base stops a sibling directory such as templatecache2 from passing as
     * inside templatecache. If either path cannot be resolved, the file counts as outside.
     */
    private boolean isWithin(File dir, File file)
    {
        try
        {
            String base = dir.getCanonicalPath();
            if(!base.endsWith(File.separator))
            {
                base += File.separator;
            }

            return file.getCanonicalPath().startsWith(base);
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Unlike the copy helpers, this lets an IOException reach the writeTemplate caller.
     */
    private void writeTemplateFile(File file, String templateContents) throws IOException
    {
        FileWriter out;

        out = new FileWriter(file);
        out.write(templateContents);
        out.close();
    }
}
