/*
 * Supplies the movie file path, relative to the download folder.
 */
package com.pelsavia;

public class ProjectActivity extends VR360Activity
{
    public String getMovieSubPath()
    {
        return "Oculus/cds_portal/cds_portal.mp4";
    }
}
