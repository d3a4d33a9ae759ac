/*
 * Builds the Lucene document of one video from its column values. Title, subject, group title and
 * a "subject: group title" summary are tokenized so they can be searched. The set number, video
 * number, parent id and run time are stored only, for a hit to read back.
 */
package belroria.search;

import org.apache.lucene.document.Field;

/**
 * Indexed document for one video of TW_VIDEOS, typed "video", with the fields HitImplVideo reads.
 * The name is the video's set number.
 */
class VideoIndexedDocument extends IndexedDocumentImplDefault {

	public VideoIndexedDocument(String subject, String groupTitle, String title, int parentId,
			int setNumber, int videoNumber, String runTime) {
		// Null strings become empty first, because a Lucene Field rejects a null value and the
		// summary would otherwise read "null".
		subject = subject == null ? "" : subject;
		groupTitle = groupTitle == null ? "" : groupTitle;
		title = title == null ? "" : title;
		runTime = runTime == null ? "" : runTime;

		_document.add(new Field("type", getIndexType(), Field.Store.YES, Field.Index.NO));
		// The numbers are stored as decimal strings, so set number 12 is kept as "12".
		_document.add(new Field("name", Integer.toString(setNumber), Field.Store.YES, Field.Index.NO));
		_document.add(new Field("title", title, Field.Store.YES, Field.Index.TOKENIZED));
		// Example: subject "Algebra" with an empty group title gives the summary "Algebra: ".
		_document.add(new Field("summary", subject + ": " + groupTitle, Field.Store.YES, Field.Index.TOKENIZED));
		_document.add(new Field("subject", subject, Field.Store.YES, Field.Index.TOKENIZED));
		_document.add(new Field("group_title", groupTitle, Field.Store.YES, Field.Index.TOKENIZED));
		_document.add(new Field("runtime", runTime, Field.Store.YES, Field.Index.NO));
		_document.add(new Field("video_number", Integer.toString(videoNumber), Field.Store.YES, Field.Index.NO));
		_document.add(new Field("parent_id", Integer.toString(parentId), Field.Store.YES, Field.Index.NO));
	}

	String getIndexType() {
		return "video";
	}
}
