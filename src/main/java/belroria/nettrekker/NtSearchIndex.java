/*
 * Exports tab-separated listing files, one row per item, from the Lucene indexes named inmh,
 * activities and solutions and from the video sitemap. Each export first writes a header row of
 * column names, then for each item starts from the defaults of createTemplateRow, overrides the
 * item-specific columns, and writes the row through writeRow in the fixed fieldNames order. The
 * indexId field numbers rows consecutively across every export run on the same instance, so the
 * order in which the exports are called decides which ids each file gets.
 */
package belroria.nettrekker;

import belroria.BelroRiaProperties;
import belroria.sitemap.VideoSitemapDao;
import belroria.sitemap.xdto.Url;
import belroria.thinkwell.VideoGroup;
import belroria.thinkwell.VideoNavigatorServlet;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;

import sb.util.SbUtilities;

/**  NetTrekker Search Index
 * 
 */
public class NtSearchIndex {

    /**
     * Column order of every output line; writeRow walks this list, so header and data columns stay
     * aligned and a map key not listed here is never written.
     */
    List<String> fieldNames = Arrays.asList("fee_id",
            "unique_id",
            "title_prefix",
            "title",
            "URL",
            "K-2",
            "3-5",
            "6-8",
            "9-12",
            "authority",
            "depth",
            "overall",
            "subject",
            "english",
            "Other Content Language",
            "Controversial",
            "Assessment",
            "Audio",
            "Biographical Information",
            "Bibliography References",
            "charts/Maps",
            "Formulas/Examples",
            "Interactive Media",
            "Learning Exercises",
            "Lesson Plans",
            "Pictures",
            "Podcasts",
            "Primary Source",
            "Quotations",
            "Software (Download)",
            "Video",
            "Image Only",
            "Author/Publisher",
            "Author/Publisher Type",
            "Descriptions",
            "Keywords",
            "All Role",
            "Teacher Only");
    
    /**
     * Running counter for unique_id, never reset between exports: if the first export writes 3
     * rows they take ids 0 to 2, and the next export starts at 3.
     */
    int indexId = 0;
    
    /**
     * Writes nettrekker_video.txt under web/help in the home directory from the video sitemap
     * URLs; exceptions are printed rather than rethrown.
     */
    public void createIndexesVideo() throws Exception {
        FileWriter fileWriterOut = null;
        try {
            
            File fileOut = new File(
                    BelroRiaProperties.getInstance().getBelroRiaHome() + "/web/help/nettrekker_video.txt");
            fileWriterOut = new FileWriter(fileOut);
            
            // A null row makes writeRow emit the header line of column names.
            writeRow(fileWriterOut, null);
            
            VideoSitemapDao vsd = new VideoSitemapDao();
            List<Url> list = vsd.getSitemapUrls();
            
            int ct = list.size();            
            try {
                for (Url url : list) {
                    
                    // A fresh template per URL means columns set for one video never carry into
                    // the next row.
                    Map<String,String> row = createTemplateRow();
                    
                    // only videos numbered 10000 and up are indexed
                    int videoNumber = url.getVideo().getNumber();
                    // Skipped videos consume no unique_id, so ids stay consecutive within the
                    // file.
                    if(videoNumber < 10000)
                        continue;
                    
                    row.put("unique_id", Integer.toString(indexId++));
                    row.put("title_prefix", "Math Video Lessons:");
                    
                    String title  = url.getVideo().getTitle();
                    row.put("title",title);
                    
                    // The URL column joins a fixed site prefix, the sitemap location and a play=0
                    // query parameter.
                    row.put("URL", "http://learn.example/video-help/" + url.getLoc() + "?play=0");
                    
                    row.put("Audio", "Y");
                    row.put("Video", "Y");
                    row.put("Image Only","N");
                    
                    // The group is looked up by video number to supply the subject and group title
                    // used below.
                    VideoGroup group = VideoNavigatorServlet.createVideoGroupForVideo(Integer.toString(url.getVideo().getNumber()));
                    
                    String profName = "";
                    String profColl = "";
                    // Lower-casing lets "Algebra 1" or "Pre-Algebra" in any case pick the first
                    // presenter; every other subject gets the second.
                    String subject = group.getSubject().toLowerCase();
                    if(subject.equals("algebra 1") || subject.equals("pre-algebra")) {
                        profName="Casey Brandt, Ph.D.";
                        profColl="American River College";
                    }
                    else {
                        profName="Jordan Ellis, Ph.D.";
                        profColl="Santa Clara University";
                    }
                    
                    String description = String.format("View an engaging review lesson on %s.  This video is presented by Professor %s of %s.",
                            title,profName,profColl);
                    row.put("Descriptions",description);
                    
                    String keywords = "";
                    // Slash-separated keywords, e.g. subject Algebra 1 and group Linear Equations
                    // give Belroria/Algebra 1 video/Linear Equations video/math lessons.
                    keywords = String.format("Belroria/%s video/%s video/math lessons",group.getSubject(),group.getGroupTitle());
                    row.put("Keywords",keywords);
                    
                    writeRow(fileWriterOut, row);
                }
            }
            finally {
                // Closes the writer once the loop ends or fails, before the outer catch and
                // finally run.
                fileWriterOut.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (fileWriterOut != null)
                fileWriterOut.close();
        }
    }  
    
    /**
     * Writes nettrekker_inmh.txt under web/help from every non-deleted document in the inmh index.
     * Exceptions are printed and the method returns; the finally block closes both the writer and
     * the reader.
     */
    public void createIndexesInmh() throws Exception {
        FileWriter fileWriterOut = null;
        IndexReader r = null;
        try {
            
            File fileOut = new File(
                    BelroRiaProperties.getInstance().getBelroRiaHome() + "/web/help/nettrekker_inmh.txt");
            fileWriterOut = new FileWriter(fileOut);
            
            writeRow(fileWriterOut, null);
            
            r = IndexReader.open(new File(BelroRiaProperties.getInstance().getTextIndexDirectory(), "inmh").getPath());
            // maxDoc also counts deleted document slots, which is why the loop checks isDeleted
            // for each index.
            int num = r.maxDoc();
            
            // One map is reused for every document; each pass overwrites the same item-specific
            // keys, so the other columns keep their template values.
            Map<String,String> row = createTemplateRow();
            
            for (int i = 0; i < num; i++) {
                if (!r.isDeleted(i)) {
                    
                    row.put("unique_id", Integer.toString(indexId++));
                    
                    Document d = r.document(i);
                    
                    String title = d.get("title");
                    row.put("title",title);
                    
                    // The stored name field serves as the URL path appended to the site prefix.
                    String file = d.get("name");
                    
                    String url = file;
                    
                    row.put("title_prefix", "Math Review Topics:");
                    row.put("title", title);
                    row.put("URL", "http://learn.example" + url);
                    row.put("Audio", "N");
                    row.put("Video", "N");
                    row.put("Image Only","N");
                    
                    String description = String.format("Read an engaging review lesson on:  %s.",title);
                    row.put("Descriptions",description);
                    
                    // Stored keywords are comma-separated and become slash-separated, e.g.
                    // "slope,lines" turns into "slope/lines"; when the result is null or empty, a
                    // default list built from the title is used and the file name is printed.
                    String keywords = d.get("keywords");
                    keywords = SbUtilities.replaceSubString(keywords,",","/");
                    if(keywords == null || keywords.length() == 0) {
                        keywords = String.format("Belroria/%s review lesson/%s review/math lessons",title,title);
                        System.out.println(file + ": no keywords");
                    }
                    row.put("Keywords",keywords);
                    
                    writeRow(fileWriterOut, row);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        finally {
            if (fileWriterOut != null)
                fileWriterOut.close();
            if (r != null)
                r.close();
        }
    }
    
    /**
     * Same layout as the review export, but read from the activities index.
     */
    public void createIndexesActivities() throws Exception {
        FileWriter fileWriterOut = null;
        IndexReader r = null;
        try {
            
            File fileOut = new File(
                    BelroRiaProperties.getInstance().getBelroRiaHome() + "/web/help/nettrekker_activities.txt");
            fileWriterOut = new FileWriter(fileOut);
            
            writeRow(fileWriterOut, null);
            
            // Same flow as the review export, but the reader opens the activities index and rows
            // go to nettrekker_activities.txt.
            r = IndexReader.open(new File(BelroRiaProperties.getInstance().getTextIndexDirectory(), "activities").getPath());
            int num = r.maxDoc();
            
            Map<String,String> row = createTemplateRow();
            
            for (int i = 0; i < num; i++) {
                if (!r.isDeleted(i)) {
                    
                    row.put("unique_id", Integer.toString(indexId++));
                    
                    Document d = r.document(i);
                    
                    String title = d.get("title");
                    row.put("title",title);
                    
                    String file = d.get("name");
                    
                    String url = file;
                    
                    row.put("title_prefix", "Math Activities:");
                    row.put("title", title);
                    row.put("URL", "http://learn.example" + url);
                    row.put("Audio", "N");
                    row.put("Video", "N");
                    row.put("Image Only","N");
                    
                    String description = String.format("Try a hands-on math learning activity on: %s.",title);
                    row.put("Descriptions",description);
                    
                    String keywords = d.get("keywords");
                    keywords = SbUtilities.replaceSubString(keywords,",","/");
                    // Default list: a title of "Fractions" gives "Belroria/Fractions math
                    // activity/Fractions activity/math activity".
                    if(keywords == null || keywords.length() == 0) {
                        keywords = String.format("Belroria/%s math activity/%s activity/math activity",title,title);
                        System.out.println(file + ": no keywords, using default");
                    }
                    else {
                        // Stored keywords get the Belroria/ prefix that the default list already
                        // starts with.
                        keywords = "Belroria/" + keywords;
                    }
                    // Stored keywords, by contrast, are written as "Belroria/" plus their slash
                    // form, e.g. "area,perimeter" becomes "Belroria/area/perimeter".
                    row.put("Keywords",keywords);
                    
                    writeRow(fileWriterOut, row);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        finally {
            if (fileWriterOut != null)
                fileWriterOut.close();
            if (r != null)
                r.close();
        }
    }
    
    /**
     * Writes nettrekker_solutions.txt directly in the home directory, not under web/help, from the
     * solutions index, using the same row flow as the other index exports.
     */
    public void createIndexesSolutions() throws Exception {
        FileWriter fileWriterOut = null;
        IndexReader r = null;
        try {
            
            File fileOut = new File(
                    BelroRiaProperties.getInstance().getBelroRiaHome() + "/nettrekker_solutions.txt");
            fileWriterOut = new FileWriter(fileOut);
            
            writeRow(fileWriterOut, null);
            
            r = IndexReader.open(new File(BelroRiaProperties.getInstance().getTextIndexDirectory(), "solutions").getPath());
            int num = r.maxDoc();
            
            Map<String,String> row = createTemplateRow();
            
            for (int i = 0; i < num; i++) {
                if (!r.isDeleted(i)) {
                    
                    row.put("unique_id", Integer.toString(indexId++));
                    
                    Document d = r.document(i);
                    
                    String title = d.get("title");
                    String bookTitle = d.get("book_title");
                    
                    // The book title leads the row title, e.g. book "Algebra 1" and title "Section
                    // 2.3" give "Algebra 1, Section 2.3"; the description and default keywords
                    // reuse this combined form.
                    title = bookTitle + ", " + title;

                    row.put("title",title);
                    
                    String file = d.get("name");
                    
                    String url = file;
                    
                    row.put("title_prefix", "Math Step-by-step Answers:");
                    row.put("title", title);
                    // The stored name is passed as the pid query parameter, the same "pid=" form
                    // that LWLContextSolution reads back into a problem id.
                    row.put("URL", "http://learn.example/tutor/?pid=" + url);
                    row.put("Audio", "N");
                    row.put("Video", "N");
                    row.put("Image Only","N");
                    
                    String description = String.format("Math solutions from:  %s.",title);
                    row.put("Descriptions",description);
                    
                    String keywords = d.get("keywords");
                    keywords = SbUtilities.replaceSubString(keywords,",","/");
                    // Unlike the other index exports, a missing keyword list here prints no
                    // message.
                    if(keywords == null || keywords.length() == 0) {
                        keywords = String.format("Belroria/%s Step-by-step answers/%s review/math lessons",
                                title,title);
                    }
                    row.put("Keywords",keywords);
                    
                    writeRow(fileWriterOut, row);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        finally {
            if (fileWriterOut != null)
                fileWriterOut.close();
            if (r != null)
                r.close();
        }
    }

    /**
     * Writes one tab-separated line: column names when row is null, otherwise each column's value
     * in fieldNames order with missing values as empty fields. Since createTemplateRow fills every
     * listed column, a null value only appears when an export stored one, e.g. a document without
     * a title field.
     */
    private void writeRow(FileWriter fileOut, Map<String,String> row) throws Exception {
        for (int i = 0; i < fieldNames.size(); i++) {
            if (i > 0)
                fileOut.write("\t");
            String n = fieldNames.get(i);
            
            if (row == null)
                fileOut.write(n);
            else {
                String v = row.get(n);
                // Prints NULL to flag a column that has no entry in the row, and leaves it empty.
                if (v == null)
                    System.out.println("NULL");
                fileOut.write(v == null ? "" : v);
            }
        }
        fileOut.write("\n");
        // Flushing after each line puts every finished row in the file even if a later row throws.
        fileOut.flush();
    }

    /**
     * Runs the review, activities and video exports on one instance, so unique_id numbering
     * continues across the three files; exits with status 0 only if none of them throws.
     */
    public static void main(String args[]) {
        try {
            NtSearchIndex nsi = new NtSearchIndex();
            nsi.createIndexesInmh();
            nsi.createIndexesActivities();
            nsi.createIndexesVideo();
            System.out.println("Complete");
            System.exit(0);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the default row with an entry for each of the 38 columns in fieldNames: grades 6-8
     * and 9-12 marked Y, K-2 and 3-5 N, and fixed ratings and publisher values. Each export
     * overwrites the id, title, URL, media flags, description and keywords, including setting
     * Image Only to N.
     */
    private Map<String,String> createTemplateRow() {
        Map<String,String> row = new HashMap<String, String>();
        row.put("fee_id", "0");
        row.put("unique_id", "0");
        row.put("title_prefix", "");
        row.put("title", "");
        row.put("URL", "");
        row.put("K-2", "N");
        row.put("3-5","N");
        row.put("6-8","Y");
        row.put("9-12","Y");
        row.put("authority","5");
        row.put("depth","4");
        row.put("overall","4");
        row.put("subject","Mathmatics");
        row.put("english","english");
        row.put("Other Content Language","");
        row.put("Controversial","N");
        row.put("Assessment","N");
        row.put("Audio","N");
        row.put("Biographical Information","N");
        row.put("Bibliography References","N");
        row.put("charts/Maps","N");
        row.put("Formulas/Examples","Y");
        row.put("Interactive Media","N");
        row.put("Learning Exercises","N");
        row.put("Lesson Plans","N");
        row.put("Pictures","Y");
        row.put("Podcasts","N");
        row.put("Primary Source","N");
        row.put("Quotations","N");
        row.put("Software (Download)","N");
        row.put("Video","N");
        row.put("Image Only","Y");
        row.put("Author/Publisher", "learn.example");
        row.put("Author/Publisher Type","Business");
        row.put("Descriptions","");
        row.put("Keywords","");
        row.put("All Role","Y");
        row.put("Teacher Only","N");
        
        return row;
        
    }
}
