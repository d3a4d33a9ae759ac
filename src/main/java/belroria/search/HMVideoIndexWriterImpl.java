/*
 * Builds the video index from the database rather than from files. Every online row of TW_VIDEOS
 * joined to its TW_TOC parent becomes one Lucene document holding the subject, group title, title,
 * set, parent and video numbers, and run time. Rows are deduplicated on set number, parent id and
 * video number, so a video reached twice through the join is indexed once. writeIndex() gets the
 * writer, fills it and optimizes it, and closes it in a finally block when one exists.
 */
package belroria.search;

import belroria.BelroRiaProperties;
import belroria.search.index.Search;
import belroria.search.index.SearchProcess;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.snowball.SnowballAnalyzer;
import org.apache.lucene.index.IndexWriter;

import sb.client.data.SbRecordSet;
import sb.logger.SbLogger;
import sb.util.SbUtilities;

public class HMVideoIndexWriterImpl implements HMIndexWriter {
    private File indexBase;
    private IndexWriter indexWriter;

    public void writeIndex(Search search, File file, IndexWriter iw) throws Exception {
        Set<String> uniqVideos = new HashSet<String>();

        String sql = "select t.subject, t.title as group_title, v.* from  TW_VIDEOS v, TW_TOC t where "
                + " v.online = 1 and " + "t.id = v.parent_id";
        SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection()
                .createRecordSet("", sql);

        for (int i = 0; i < rs.getTotalRowCount(); i++) {
            int mapKey = SbUtilities.getInt(rs.getRow(i).getColumnValue("set_number"));
            int parentId = SbUtilities.getInt(rs.getRow(i).getColumnValue("parent_id"));
            int videoKey = SbUtilities.getInt(rs.getRow(i).getColumnValue("video_number"));
            // Set.add returns false for a key already seen. For example, set 3, parent 12 and
            // video 7 give the key "3.12.7", and any later row with the same three numbers is
            // skipped.
            if (uniqVideos.add(mapKey + "." + parentId + "." + videoKey)) {
                String groupTitle = rs.getRow(i).getString("group_title");
                String title = rs.getRow(i).getString("title");
                String runTime = rs.getRow(i).getString("runtime");
                String subject = rs.getRow(i).getString("subject");
                try {
                    iw.addDocument(new VideoIndexedDocument(subject, groupTitle, title, parentId, mapKey, videoKey,
                            runTime).getDocument());
                } catch (Exception e) {
                    // A failure to build one video document is printed and the loop goes on to the
                    // next row, so one bad row does not stop the index.
                    e.printStackTrace();
                }
            }

        }

    } // end writeIndex

    public void setIndexWriter(IndexWriter indexWriter) {
        this.indexWriter = indexWriter;
    }

    private IndexWriter getIndexWriter() throws Exception {
        if (indexWriter == null) {
            File _indexDir = new File(BelroRiaProperties.getInstance().getTextIndexDirectory(), "video");
            indexWriter = new IndexWriter(_indexDir, new SnowballAnalyzer("English"), true);
        }
        return indexWriter;
    }

    public void writeIndex() throws Exception {
        SbLogger.postMessage("Writing index for Belroria Videos");
        indexBase = new File(BelroRiaProperties.getInstance().getBelroRiaWebBase(), "videos");
        Search search = SearchProcess.getDefaultPagesSearch().getSearch();
        try {
            writeIndex(search, indexBase, getIndexWriter());
            indexWriter.optimize();
        } finally {
            // The null check covers getIndexWriter throwing before a writer was created.
            if (indexWriter != null) {
                indexWriter.close();
            }
        }
    }
}
