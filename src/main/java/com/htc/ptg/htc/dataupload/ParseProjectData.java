/*
 * Walks the XML with a pull parser and keeps the current project's URL and count, which are reset
 * at each project start tag and stored when that project's end tag is reached. The sum is stored
 * last, after the whole document.
 */
package com.htc.ptg.htc.dataupload;

import android.util.Xml;

import com.htc.ptg.htc.Utils.ProjectInformation;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Reads the client's client_state.xml for the tasks each project has done.
 */
public class ParseProjectData {

    /**
     * Stores each project's njobs_success under its master_url, and their sum under "total". A
     * project without njobs_success counts 0.
     */
    public static void parseAndUpdateTaskCount(InputStream inputStream) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect it from the stream.
        parser.setInput(inputStream, null);
        String url = null;
        int done = 0;
        int total = 0;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                if ("project".equals(parser.getName())) {
                    // Without this reset, a project with no njobs_success would inherit the
                    // previous project's count; the URL stays null if a project has no master_url.
                    url = null;
                    done = 0;
                } else if ("master_url".equals(parser.getName())) {
                    url = parser.nextText().trim();
                } else if ("njobs_success".equals(parser.getName())) {
                    // Text that is not an integer throws NumberFormatException out of the method,
                    // and "total" is then never stored.
                    done = Integer.parseInt(parser.nextText().trim());
                }
            } else if (event == XmlPullParser.END_TAG && "project".equals(parser.getName())) {
                ProjectInformation.setProjectTaskDoneCount(url, done);
                // With counts 3 and 4, "total" is stored as 7.
                total += done;
            }
        }
        ProjectInformation.setProjectTaskDoneCount("total", total);
    }
}
