/*
 * Writes a byte array to a file at the given path through a shared instance created on first use,
 * and returns the file's absolute path, or null if opening or writing fails.
 */
package com.tellenix.eldorado;

import java.io.File;
import java.io.FileOutputStream;

import org.slf4j.LoggerFactory;

public class IGDocsFolder
{
    final static private org.slf4j.Logger logger = LoggerFactory.getLogger(IGDocsFolder.class);
    private static IGDocsFolder singletonObject = null;

    static public synchronized IGDocsFolder sharedManager()
    {
        if (IGDocsFolder.singletonObject == null)
        {
            IGDocsFolder.singletonObject = new IGDocsFolder();
        }
 
        return IGDocsFolder.singletonObject;
    }

    public String writeFile(String absoluteFileName, byte[] data)
    {
        FileOutputStream fos = null;
        String absoluteFilePath = null;
        
        try                                                                                         
        {
            File f = new File(absoluteFileName);
            
            // FileOutputStream replaces any existing file; a relative name resolves against the
            // process working directory.
            fos = new FileOutputStream(f);
            fos.write(data);
            
            // Set only after the write succeeds, so a null return marks failure; HttpTask turns
            // that into kErr_FileStorageError.
            absoluteFilePath = f.getAbsolutePath();
        }                                                                                               
        catch(Exception e)                                                                          
        {
            logger.warn("Error writing file in IGTempFolder.writeFile: {}", e.toString());
        }
        finally
        {
            // The stream is closed whether or not the write failed; a close error is only logged,
            // and the path is still returned.
            if (fos != null)                                                                            
            {
                try                                                                                         
                {
                    fos.close();                                                                                
                }
                catch (Exception e)                                                                         
                {
                    logger.debug("Exception closing {} e={}", absoluteFileName, e.toString());
                }
            }
        }
        
        return absoluteFilePath;
    }  
}
