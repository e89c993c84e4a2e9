/*
 * Accepts a posted callback, logs its body as UTF-8 text between separator lines, and answers with
 * the fixed text TALLARA_EVENT_ACCEPTED.
 */
package com.tallara.online.web.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class TestApiCallbackServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(TestApiCallbackServlet.class);

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        InputStream is = null;
        PrintWriter writer = null;
        try {
            is = req.getInputStream();
            final String content = IOUtils.toString(is, "UTF-8");
            logger.info("==============================================================");
            logger.info("Got JSON:");
            logger.info(content);
            logger.info("==============================================================");

            // The acknowledgement goes into a PrintWriter buffer over the response stream and
            // reaches the client only when the writer is closed in the finally block.
            writer = new PrintWriter(resp.getOutputStream());
            writer.write("TALLARA_EVENT_ACCEPTED");
        } catch (Exception ex) {
            logger.error("Failed to process callback", ex);
        } finally {
            if (is != null) {
                is.close();
            }
            if (writer != null) {
                writer.close();
            }
        }
    }
}
