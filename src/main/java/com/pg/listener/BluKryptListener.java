/*
 * Clears the temporary chunk directory when the web application starts, and only logs when it
 * stops. On start it takes the path from PCHelperConstant, then deletes that directory with its
 * contents if it exists, or creates it if it does not.
 */
package com.pg.listener;

import com.pg.helper.constant.PCHelperConstant;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluKryptListener implements ServletContextListener
{
    private static Logger logger = LoggerFactory.getLogger(BluKryptListener.class);

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent)
    {
        logger.debug("Starting up ... !");
        // A null path makes the File constructor below throw NullPointerException, which this
        // method does not catch.
        String path = PCHelperConstant.getMntTempChunkPath();
        logger.debug(" ................. " + path);
        File deletePath = new File(path);
        if (deletePath.exists())
        {
            try
            {
                // forceDelete removes the directory itself along with its files; a failed delete
                // is only logged, and startup goes on.
                FileUtils.forceDelete(deletePath);
            }
            catch (IOException e1)
            {

                logger.debug(" unable to delete ... " + path + e1);
                logger.error(" unable to delete ... " + e1.getMessage());
            }
        }
        else
            deletePath.mkdirs();
        logger.debug("end of deleting chunks ... !");
           
        
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent)
    {
        logger.debug("Shutting down..... !");
    }
}
