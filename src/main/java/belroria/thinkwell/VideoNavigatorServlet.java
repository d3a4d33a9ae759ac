/*
 * Turns a request into a VideoGroup and forwards it to a JSP for display. doPost picks a request
 * type from the /video-help servlet path, the type parameter, or a default. It builds the group
 * from the TOC tables, the search index, a single video or the samples table. It stores the group
 * as the videoGroup request attribute and forwards to the popup or full navigator page. doGet is
 * handled the same way as doPost.
 */
package belroria.thinkwell;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.search.HMIndexSearcher;
import belroria.search.Hit;
import belroria.search.HitImplVideo;
import belroria.sitemap.VideoUrlMap;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.logger.SbLogger;
import sb.util.SbUtilities;

/**
 * This servlet is used to display a video_group set from the thinkwell videos
 * for a given subject and section
 * 
 */
public class VideoNavigatorServlet extends HttpServlet {
    private static final long serialVersionUID = 5546341901282309797L;
    Logger _logger = LoggerFactory.getLogger(VideoNavigatorServlet.class);

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {

        try {
            String videoNumber = null;
            String type = null;

            String path = request.getServletPath();

            // Maps the path info to a video number; if the map has no entry, the video parameter
            // is tried below.
            if ("/video-help".equals(path)) {
                /*
                 * If in the Belroria system, use appropriate URL maps and just return the appropriate video clip
                 */
                type = "view";
                String pathInfo = request.getPathInfo();
                videoNumber = VideoUrlMap.getVideoUrlMap().get(pathInfo);
            } else {
                /*
                 * If not /video-help use the params to build the videoGroup
                 */
                type = request.getParameter("type");

                // With no type, a non-blank search parameter selects search and anything else
                // selects level_2. For example, search=slope gives search, while a search of only
                // spaces gives level_2.
                if (type == null || type.length() == 0) {
                    String search = request.getParameter("search");
                    if (search == null || search.trim().length() == 0)
                        type = "level_2";
                    else
                        type = "search";
                }
            }

            VideoGroup vGroup = null;
            // Each branch checks that its own parameters are present and throws
            // InvalidParameterException for a missing one; a present but empty value is passed on
            // unchanged.
            if (type.equals("level_2")) {
                String subject = request.getParameter("subject");
                if (subject == null)
                    throw new InvalidParameterException("'subject' must be specified");

                String section = request.getParameter("section");
                if (section == null)
                    throw new InvalidParameterException("'section' must be specified");

                String group = request.getParameter("group");
                if(group == null)
                    throw new InvalidParameterException("'group' must be specified");
                
                vGroup = new VideoGroup(subject, section, group);
            } else if (type.equals("search")) {
                String search = request.getParameter("search");
                if (search == null)
                    throw new InvalidParameterException("'search' must be specified");
                vGroup = createVideoGroupFromSearch(search);
            } else if (type.equals("view")) {
                if (videoNumber == null)
                    videoNumber = request.getParameter("video");
                if (videoNumber == null)
                    throw new InvalidParameterException("'video' must be specified");
                vGroup = createVideoGroupForVideo(videoNumber);
            } else if (type.equals("samples")) {
                vGroup = createVideoGroupSamples();

            } else {
                throw new InvalidParameterException("'" + type + "' is an unknown request");
            }

            request.setAttribute("videoGroup", vGroup);

            // Only the exact value "true" selects the popup page, which also gets play set to "0".
            if (request.getParameter("popup") != null && request.getParameter("popup").equals("true")) {
                request.setAttribute("play", "0");
                request.getRequestDispatcher("/videos/video_navigator_popup.jsp").forward(request, response);
            } else {
                request.getRequestDispatcher("/videos/video_navigator.jsp").forward(request, response);
            }
        } catch (Exception exe) {
            LoggerFactory.getLogger(getClass()).info("Error processing Video Navigator command", exe);
            // Every failure, including missing parameters, is logged and rethrown as a
            // ServletException.
            throw new ServletException(exe);
        }
    }

    // key used to skip duplicate search hits with the same subject, title and setNumber
    private String VIDEO_HIT_KEY_FMT = "%s.%s.%d";

    private VideoGroup createVideoGroupFromSearch(String searchFor) throws Exception {
        try {
            // Uses the one-argument constructor, so the group starts empty and is flagged as
            // search results; the section title mirrors the group title.
            VideoGroup videoGroup = new VideoGroup("Math Video Search Results");
            videoGroup.setGroupTitle("Videos matching search: " + searchFor);
            videoGroup.setParentTitle(videoGroup.getGroupTitle());

            try {
                Hit[] hits = HMIndexSearcher.getInstance().searchFor("video", searchFor);
                if (hits.length > 0) {
                    Map<String, String> hitMap = new HashMap<String, String>();

                    for (Hit hit : hits) {
                        // Hits of other types are ignored, and for each key the first hit wins
                        // while later duplicates are dropped.
                        if (hit instanceof HitImplVideo) {
                            HitImplVideo hiv = (HitImplVideo) hit;

                            String title = hiv.getTitle();
                            int setNumber = hiv.getSetNumber();
                            int parentId = hiv.getParentId();
                            String subject = hiv.getSubject();
                            String key = String.format(VIDEO_HIT_KEY_FMT, subject, title, setNumber);
                            if (!hitMap.containsKey(key)) {
                                hitMap.put(key, key);
                                String runTime = hiv.getRunTime();
                                videoGroup.addVideoSet(subject, title, parentId, setNumber, runTime);
                            }
                        }
                    }
                }
            } catch (BelroRiaException hme) {
                _logger.info("Error searching for term", hme);
            }

            return videoGroup;
        } catch (Exception e) {
            SbLogger.postMessage(e);
            throw e;
        }
    }

    /**
     * Looks up a video by video_number, joined to its parent TOC row for the subject. Only the
     * first matching row is used, and no match throws "No such video". The group's subject and
     * title are then replaced by the video's, while the section title stays "Video matching
     * search".
     */
    public static VideoGroup createVideoGroupForVideo(String videoNumber) throws Exception {
        try {
            VideoGroup videoGroup = new VideoGroup("Search Results");
            videoGroup.setGroupTitle("Video matching search");
            videoGroup.setParentTitle(videoGroup.getGroupTitle());

            String sql = "select p.subject, v.* "
                    + " from  TW_VIDEOS v, TW_TOC p " + 
                    " where p.id = v.parent_id " + 
                    " and video_number = ?";
            Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection()
                    .getConnection();
            PreparedStatement ps = null;
            try {
                ps = conn.prepareStatement(sql);
                ps.setString(1, videoNumber);
                ResultSet rs = ps.executeQuery();

                if(!rs.next()) {
                    throw new Exception("No such video");
                }

                int parentId = SbUtilities.getInt(rs.getString("parent_id"));
                int setNumber = SbUtilities.getInt(rs.getString("set_number"));
                String subject = rs.getString("subject");
                String title = rs.getString("title");
                videoGroup.addVideoSet(subject, title, parentId, setNumber,
                        rs.getString("runtime"));
                videoGroup.setSubject(subject);
                videoGroup.setGroupTitle(title);
            } finally {
                if (ps != null)
                    ps.close();
            }
            
            return videoGroup;
        } catch (Exception e) {
            SbLogger.postMessage(e);
            throw e;
        }

    }

    /**
     * Builds the fixed samples group from TW_SAMPLES joined to its videos and their parent TOC
     * rows, in sid order; each title is also posted to the log.
     */
    private VideoGroup createVideoGroupSamples() throws Exception {
        try {

            VideoGroup videoGroup = new VideoGroup("Free Sample Math Videos");
            videoGroup.setGroupTitle("Free Video Samples");
            videoGroup.setParentTitle("Belroria Sample Math Videos");
            String sql = "select p.subject, t.* from TW_VIDEOS t,TW_SAMPLES s, TW_TOC p "
                    + "where t.vkey = s.vkey and p.id = t.parent_id order by s.sid";
            SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection()
                    .createRecordSet("", sql);

            for (int i = 0; i < rs.getTotalRowCount(); i++) {
                SbRecordSetRow sr = rs.getRow(i);
                videoGroup.addVideoSet(sr.getString("subject"), sr.getString("title"),
                        SbUtilities.getInt(sr.getString("parent_id")), SbUtilities.getInt(sr.getString("set_number")),
                        sr.getString("runtime"));

                SbLogger.postMessage("+++ sample video title: " + sr.getString("title"));
            }
            return videoGroup;
        } catch (Exception e) {
            SbLogger.postMessage(e);
            throw e;
        }
    }
}
