/*
 * Checks the static bookkeeping in ProjectInformation without a running Monitor. The first test
 * covers computation time, built up across calcualteComputationTime calls. The second covers
 * per-project and total done-task counts, which ParseProjectData fills from client-state XML. The
 * broken-file check depends on the counts left by the earlier good parse.
 */
package com.htc.ptg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.htc.ptg.htc.Utils.ProjectInformation;
import com.htc.ptg.htc.dataupload.ParseProjectData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.time.Duration;

/** The rules the Monitor's status update rests on, with no Monitor running. */
@RunWith(RobolectricTestRunner.class)
public class ClientDataTest {
    @Test
    public void computationTimeCountsFromFirstStartToEnd() throws Exception {
        // A false call before any true call must leave the total at zero.
        ProjectInformation.calcualteComputationTime(false);
        assertEquals(0, ProjectInformation.getComputationTime());
        ProjectInformation.calcualteComputationTime(true);
        AppHost.pass(Duration.ofSeconds(2));
        // A second true call while already running does not restart the clock, so time counts from
        // the first start.
        ProjectInformation.calcualteComputationTime(true);
        AppHost.pass(Duration.ofSeconds(2));
        ProjectInformation.calcualteComputationTime(false);
        // Two 2-second passes should give 4000 ms, and the 1100 ms delta allows for timing slack.
        assertEquals(4000, ProjectInformation.getComputationTime(), 1100);
    }

    @Test
    public void parserCountsProjectsAndStopsOnBrokenFile() throws Exception {
        ParseProjectData.parseAndUpdateTaskCount(new ByteArrayInputStream(("<client_state>"
                + "<project><master_url>http://a/</master_url><njobs_success>5</njobs_success></project>"
                + "<project><master_url>http://b/</master_url></project></client_state>").getBytes()));
        assertEquals(5, ProjectInformation.getProjectTaskDoneCount("http://a/"));
        // A project with no njobs_success counts as zero, so the total of 5 comes from the first
        // project alone.
        assertEquals(0, ProjectInformation.getProjectTaskDoneCount("http://b/"));
        assertEquals(5, ProjectInformation.getTotalTaskDoneCount());
        try {
            ParseProjectData.parseAndUpdateTaskCount(new ByteArrayInputStream(
                    "<client_state><project><master_url>http://a/</master_url><njobs_success>9</njobs".getBytes()));
            fail("a broken file is refused");
        } catch (Exception expected) {
            // The truncated file must throw, and the total must stay at 5, so the 9 from the
            // partial parse is never applied.
            assertEquals(5, ProjectInformation.getTotalTaskDoneCount());
        }
    }

}
