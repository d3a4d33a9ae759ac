/*
 * Generates static HTML solution pages from the SOLUTIONS table, either from the command line
 * through main or in the background through writeSolutionsForAsync. The full constructor does all
 * the work: it picks the book titles that match a prefix, lists each book's problem indexes in
 * chapter, section and problem order, and calls writeSolutionFile for each one. It then copies
 * that problem's images, can stamp STATIC_WRITTEN, and can render an index page of the solutions.
 * writeSolutionFile renders a problem through the SolutionHTMLCreator and writes tutor_steps.html,
 * an optional tutor_data.js, an index.html loader and, if asked, an INMH resource list.
 */
package belroria.solution;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.BelroRiaUtilities;
import belroria.ProblemID;
import belroria.inmh.writer.INeedMoreHelpResourceListWriter;
import belroria.solution.writer.SolutionHTMLCreator;
import belroria.solution.writer.SolutionHTMLCreatorIimplVelocity;
import belroria.solution.writer.TutorProperties;
import belroria.util.VelocityTemplateClassPathManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListener;
import sb.logger.SbLoggerListenerImplFile;
import sb.logger.SbLoggerListenerImplVerbose;
import sb.server.SbDBConnection;
import sb.util.SbException;
import sb.util.SbFile;
import sb.util.SbStreamCopier;
import sb.util.SbUtilities;

public class StaticWriter {

	PreparedStatement _prepSt;
	
	TutorProperties _tutorProps; // static tutor 'properties'
	
	SolutionPostProcess _solutionPostProcess = new SolutionPostProcess();
	
	/**
	 * Counts solutions across every book in one run, so the per-book "solutions written" log line
	 * shows a running total.
	 */
	int _count;
	
	static public String writeSolutionsForAsync(String textcode) throws BelroRiaException {
		// The directory is named by the current time in milliseconds and only holds the log for
		// this run.
		String tmp = BelroRiaProperties.getInstance().getTempDirectory() + "/" + System.currentTimeMillis();

		File fileTmp = new File(tmp);
		fileTmp.mkdirs();

		try {
			// The file listener collects the "static" messages for this run into log.txt, so the
			// returned path can be used to follow progress.
			SbLoggerListener logListener = new SbLoggerListenerImplFile(tmp + "/log.txt", "static");
			SbLogger.addLogListener(logListener);

			SbLogger.postMessage("Writing static solutions for '" + textcode + "'", "static");
			
			// The write runs on its own thread and the method returns at once, before the write
			// has finished; the finally block detaches the log listener whether the write succeeds
			// or fails.
			Thread th = new Thread() {
				public void run() {
					try {
						new StaticWriter(textcode);
					} catch (BelroRiaException hme) {
						SbLogger.postMessage(hme);
					} finally {
						SbLogger.getInstance().removeLogListener(logListener);
					}

				}
			};
			th.start();
			// Returns the web path of the log directory rather than its file system path; setup
			// failures are only logged and make the method return null.
			String logPath = "/temp/" + fileTmp.getName();
			return logPath;

		} catch (Exception e) {
			SbLogger.postMessage("Error writing index","static",e);

		}
		return null;
	}

	/** Writes static solutions for all books matching textcode, using default settings.
	 *       
	 * @param textcode
	 * @throws BelroRiaException
	 */
	public StaticWriter(String textcode) throws BelroRiaException {		
		// Uses the configured solution image directory as the output root, passes no images
		// directory (so no images are copied) and no solutions index, and turns on marking and
		// INMH files.
		this(textcode,null, null,
				null,
				BelroRiaProperties.getInstance().getSoulutionImageDir(),
				null, "template_tutor4",
				false, "",false,true,false,null,true,false);
	}
	
	/**
	 * Does the whole write inside the constructor. Any failure is rethrown as BelroRiaException,
	 * and the connection is closed in finally.
	 */
	public StaticWriter(String book, String tutor, String tutorData,
			String indexName, String output, String imagesBaseDir,
			String template, boolean setHttpBase, String relative, 
			boolean onlyWriteDirtySolutions, boolean shouldMarkAsUpdated, 
			boolean solutionsIndex, String problemStatement, boolean shouldWriteInmhFiles, boolean absoluteImages) throws BelroRiaException {

		// Declared outside the book loop, so the list collects ProblemIDs from every book written
		// so far in this run.
		List<ProblemID> listIndex = new ArrayList<ProblemID>();
		
		Connection conn = null;
		try {
			conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();

			if (template == null) {
				template = "template_tutor4";
			}

			if (indexName == null || indexName.length() == 0) {
				indexName = "tutor_steps.html";
			}

			if (problemStatement == null || problemStatement.length() == 0) {
				problemStatement = "Look in your textbook for this problem statement.";
			}			
			
			// new TutorProperties list ONCE, for this static writing
			_tutorProps = new TutorProperties();

			if (tutor != null) {
				_tutorProps.setTutor(tutor);
				_tutorProps.setTutorData(tutorData);
			}
			_tutorProps.setTemplate(template);
			_tutorProps.setProblemStatement(problemStatement);
			_tutorProps.setUseHttpBase(setHttpBase);

			SbLogger.postMessage("static writer: version 1.2", "static");
			SbLogger.postMessage("writing index.html for: " + book, "static");
			SbLogger.postMessage("writing INMH files: " + shouldWriteInmhFiles);
			SbLogger.postMessage("tutor: " + _tutorProps.getTutor(), "static");
            SbLogger.postMessage("tutorData: " + _tutorProps.getTutorData(), "static");
			SbLogger.postMessage("index: " + indexName, "static");
			SbLogger.postMessage("properties: " + _tutorProps.getID(), "static");
			SbLogger.postMessage("template: " + template, "static");
			SbLogger.postMessage("images directory: " + imagesBaseDir,
					"static");
			SbLogger.postMessage("output directory: "
					+ new File(output).getCanonicalPath(), "static");
			SbLogger.postMessage("only dirty: " + onlyWriteDirtySolutions, "static");
			SbLogger.postMessage("mark updated: " + shouldMarkAsUpdated, "static");
			SbLogger.postMessage("solutions index: " + solutionsIndex, "static");
			SbLogger.postMessage("relative fixup: " + relative, "static");
			SbLogger.postMessage("absolute images: " + absoluteImages, "static");
			SbLogger.postMessage("problem statement: " + _tutorProps.getProblemStatement(), "static");
			SbLogger.postMessage("user HTTP BASE: " + _tutorProps.isUseHttpBase());

			// LIKE with a trailing % makes book a prefix: "abc" selects "abc" and "abc2", and
			// main's default "%" selects every title. sqlEscape doubles quotes so a title
			// containing an apostrophe stays inside the literal.
			String where = "WHERE BOOKTITLE LIKE '" + sqlEscape(book) + "%'";
			String sSQL = "select BOOKTITLE, COUNT(*) FROM SOLUTIONS "
					+ where + " GROUP BY BOOKTITLE";

			// Prepared once and reused for every solution, setting only the PROBLEMINDEX parameter
			// each time.
			PreparedStatement psMark = conn
					.prepareStatement("UPDATE SOLUTIONS SET STATIC_WRITTEN=now() WHERE PROBLEMINDEX = ?");

			SbDBConnection sbconn = new SbDBConnection(conn);

			INeedMoreHelpResourceListWriter inmhWriter = new INeedMoreHelpResourceListWriter();
			
			// GROUP BY gives one row per distinct matching title, which the loop below walks.
			SbRecordSet bookRs = sbconn.createRecordSet("", sSQL);

			// for each of the titles/books requested
			for (int bookIndex = 0; bookIndex < bookRs.getTotalRowCount(); bookIndex++) {
				
				String bookTitle = (String) bookRs.getColumnValue(bookIndex, "BOOKTITLE");

				SbLogger.postMessage("writing solutions for: " + bookTitle, "static");
				SbLogger.postMessage("Using tutor: " + _tutorProps.getTutor(), "static");

				// A new creator is built per book with the same template and tutor.
				SolutionHTMLCreator solutionReader =  new SolutionHTMLCreatorIimplVelocity(template, _tutorProps.getTutor());
				
				sSQL = "select PROBLEMINDEX FROM SOLUTIONS S where BOOKTITLE = '"
						+ sqlEscape(bookTitle) + "'";

				// Dirty means never written statically, or written before the row's CREATEDATE,
				// for example after the solution was re-created.
				if (onlyWriteDirtySolutions)
					sSQL += " AND (STATIC_WRITTEN is null OR STATIC_WRITTEN < CREATEDATE)";

				// The numeric casts put chapter 10 after chapter 9 instead of after 1. The final
				// raw problemnumber orders entries whose numeric values are equal.
				sSQL += " ORDER BY cast(chaptertitle as UNSIGNED), cast(sectiontitle as UNSIGNED), problemset, cast(problemnumber AS  UNSIGNED),problemnumber ";

				SbRecordSet rs = sbconn.createRecordSet("", sSQL);

				SbLogger.postMessage("solutions to be written: " + rs.getTotalRowCount(), "static");
				
				SbLogger.postMessage("Memory Info:   total="+Runtime.getRuntime().totalMemory()/1000000 +
									", free="+Runtime.getRuntime().freeMemory()/1000000+
									", max="+Runtime.getRuntime().maxMemory()/1000000, "debug");
				
				int t = rs.getTotalRowCount();
				for (int i = 0; i < t; i++) {
					SbRecordSetRow row = rs.getRow(i);

					String sID = row.getString("PROBLEMINDEX");
					ProblemID pid = new ProblemID(sID);
					
					// writeSolutionFile creates the solution directory. The path below is built
					// the same way, so the images land next to tutor_steps.html.
					writeSolutionFile(solutionReader, sID, _tutorProps, output, shouldWriteInmhFiles, inmhWriter);
					String path = output + "/" + pid.getSolutionPath();
					if (!path.endsWith("/"))
						path += "/";
					path += sID;
					
					listIndex.add(pid);

					File pathFile = new File(path);

					if (imagesBaseDir != null && imagesBaseDir.length() > 0) {

						// the raw images are in a subdirectory under a
						// directory that matches the results of
						// .getSolutionPath()
						File imageDir = new File(imagesBaseDir + "/"
								+ pid.getSolutionPath(), sID);
						// Source is <imagesBaseDir>/<solutionPath>/<sID>, which mirrors the output
						// layout.
						copyImages(imageDir, pathFile);
					}

					// mark solution as written from static writer
					if (shouldMarkAsUpdated) {
						// A failed stamp is only logged, so one bad row does not stop the rest of
						// the book.
						try {
							psMark.setString(1, sID);
							psMark.execute();
						} catch (Exception e) {
							SbLogger.postMessage(e);
						}
					}

					_count++;
					if (_count % 1000 == 0)
						SbLogger.postMessage("total solutions written, so far: "
								+ _count, "static");
				}
				
				// create solutions index
				if (solutionsIndex) {
					// The template receives the ProblemIDs under "solutions". Because listIndex
					// spans books, each book overwrites output/index.html with every solution
					// collected so far.
					Map map = new HashMap();
					map.put("solutions", listIndex);
					String indexFile = VelocityTemplateClassPathManager.getInstance().processTemplate(
							"belroria/resources/velocity/static_writer_index.vm",
							map);
					if (relative != null && relative.length() > 0) {
						// Rewrites the rendered index's links for the depth given in relative; an
						// empty value leaves it as is.
						indexFile = BelroRiaUtilities.setRelativeDepth(indexFile, relative);
					}
					
					String fileName = output + "/index.html";
					SbFile file = new SbFile(fileName);
					file.setFileContents(indexFile);
					file.writeFileOut();
				}
				
				SbLogger.postMessage("solutions written: " + _count,
						"static");
			}
		} catch (Exception e) {
			// Any failure, including a failed solution write, ends the whole run and is wrapped in
			// BelroRiaException. The finally block still closes the connection.
			throw new BelroRiaException(e, "Error writting static solutions");
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/** Escapes a value for use inside a quoted SQL string literal. */
	private static String sqlEscape(String value) {
		if (value == null)
			return null;
		// Backslashes are doubled first, so the backslashes added for quotes are not doubled
		// again; for example O'Brien becomes O''Brien.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	
	/** Writes solution file to disk. 
	 *  
	 * @param solutionCreator
	 * @param sID Solution ID
	 * @param tutorProps 
	 * @param outputBase
	 * @param shouldWriteInmhFiles
	 * @param inmhWriter 
	 * @throws Exception
	 */
	static public void writeSolutionFile(SolutionHTMLCreator solutionCreator, String sID, TutorProperties tutorProps,
			String outputBase, boolean shouldWriteInmhFiles, INeedMoreHelpResourceListWriter inmhWriter) throws Exception {
		
		// Writes <outputBase>/<solutionPath>/<sID>/tutor_steps.html, tutor_data.js when there is
		// data, and an index.html loader. Failures writing tutor_data.js are logged and swallowed;
		// failures writing tutor_steps.html, index.html or the INMH file propagate.
		SolutionParts solutionParts = solutionCreator.getSolutionHTML(tutorProps,sID);
		
		String html = solutionParts.getMainHtml();
		
		ProblemID pid = new ProblemID(sID);
		
		// The result is <outputBase>/<solutionPath>/<sID>; a trailing slash on the solution path
		// is not doubled.
		String path = outputBase + "/" + pid.getSolutionPath();
		if (!path.endsWith("/"))
			path += "/";
		path += sID;

		String outFileName = path + "/tutor_steps.html";
		
		String relative = null;
		// With relative fixed to null and absoluteImages to true, the else branch always runs and
		// rewrites paths in the HTML against the solution's directory under "solutions".
		boolean absoluteImages = true;
		if (relative != null && relative.length() > 0){
			html = BelroRiaUtilities.setRelativeDepth(html, relative);
		}
		else if(absoluteImages) {
			html = BelroRiaUtilities.makeAbsolutePaths(pid.getSolutionPath_DirOnly("solutions"),html);
		}
		
		// create output directory
		File pathFile = new File(path);

		// write primary HTML
		try {
			// The directory must exist before SbFile writes into it. The error is logged here and
			// then rethrown to the caller.
			pathFile.mkdirs();
			SbFile sf = new SbFile(outFileName);
			sf.setFileContents(html);
			sf.writeFileOut();
		} catch (Exception se) {
			SbLogger.postMessage(se);
			throw se;
		}
		
		// write local data
		if(solutionParts.getData() != null) {
	        // Placed in the same directory as tutor_steps.html. A failure here is only logged, so
	        // the page can exist without its data file.
	        SbFile sf = new SbFile(new File((new File(outFileName)).getParent(),"tutor_data.js"));
            sf.setFileContents(solutionParts.getData());
            try {
                sf.writeFileOut();
            } catch (Exception se) {
                SbLogger.postMessage(se);
            }   			
		}
		SbFile sf = new SbFile(new File((new File(outFileName)).getParent(),"index.html"));
        // The loader is keyed by the problem's GUID. If the template fails, getSolutionLoaderHtml
        // returns "", so an empty index.html is written.
        String indexHtml = getSolutionLoaderHtml(pid.getGUID());
        sf.setFileContents(indexHtml);
        sf.writeFileOut();
        
		if(shouldWriteInmhFiles) {
			// This location is built from BelroRiaProperties and not from outputBase, so the INMH
			// list always goes under the web base's static solutions directory.
			String inmhFile = BelroRiaProperties.getInstance().getBelroRiaWebBase()  +
					BelroRiaProperties.getInstance().getStaticSolutionsDir() + "/" + pid.getSolutionPath() + "/" + pid.getGUID(); 
			File file = new File(inmhFile);
			if(!file.exists()) {
				file.mkdirs();
			}
			
			SbFile sbFile = new SbFile(new File(file,"inmh_list.html"));
			sbFile.setFileContents(inmhWriter.getHtml(pid.getGUID()));
			sbFile.writeFileOut();
		}
		
	}
	
	/** Load index.html resources for a solution template.
	 * 
	 * @param pid
	 * @return
	 */
	private static String getSolutionLoaderHtml(String pid) {
		// The value stored under "pid" is whatever the caller passes, which in writeSolutionFile
		// is the GUID.
		try {
			Map<String,String> mapIn = new HashMap<String,String>();
			mapIn.put("pid", pid);
			return VelocityTemplateClassPathManager.getInstance().processTemplate(
						"belroria/resources/velocity/solution_index_wrapper.vm",
						mapIn);
		} catch(Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	private void copyImages(File from, File to) throws SbException {
		try {
			// listFiles returns null when the directory is missing or is not a directory; that
			// case is logged and copying is skipped without an error.
			File[] fileKids = from.listFiles();
			if (fileKids == null) {
				SbLogger.postMessage("!Solution directory does not exist: "
						+ from.getCanonicalPath(), "static");

			} else {
				for (int iKid = 0; iKid < fileKids.length; iKid++) {
					File fileKid = fileKids[iKid];
					String sFileName = fileKid.getName();
					// Skipped so that a stray index.html among the images cannot replace the
					// loader that writeSolutionFile has just written.
					if (sFileName.equals("index.html"))
						continue;
					String sSource = fileKid.getCanonicalPath();
					String sFileDest = to.toString() + "/" + sFileName;
					// Only the direct entries are copied, each to the same name in the
					// destination; there is no recursion.
					copyFile(sSource, sFileDest);
				}
			}
		} catch (Exception e) {
			throw new SbException(e, "Error copying all files: "
					+ from.getPath());
		}
	}

	public static void copyFile(String sSourceFile, String sDestFile)
			throws SbException {
		try {
			File fileSource = new File(sSourceFile);
			if (!fileSource.exists()) {
				throw new SbException("Source '" + sSourceFile
						+ "' does not exist");
			}

			File fileDest = new File(sDestFile);
			// Creates missing parent directories so the copy works into a fresh tree.
			if (!fileDest.getParentFile().exists()) {
				fileDest.getParentFile().mkdirs();
			}

			FileInputStream fis = new FileInputStream(fileSource);
			try {
				FileOutputStream fos = new FileOutputStream(fileDest);
				try {
					// The streams are closed in reverse order in nested finally blocks, so the
					// input is closed even if the output fails to open or close.
					SbStreamCopier.copy(fis, fos);
				} finally {
					fos.close();
				}
			} finally {
				fis.close();
			}

		} catch (SbException se) {
			// An SbException is rethrown as is, so the missing-source message is not wrapped a
			// second time.
			throw se;
		} catch (Exception e) {
			throw new SbException(e, "Error copying: " + sSourceFile + " to "
					+ sDestFile);
		}
	}	
	

	public static void main(String args[]) {
		try {
			BelroRiaProperties.getInstance();
			SbLogger.addLogListener(new SbLoggerListenerImplVerbose(null));

			// Registers the -name=value arguments so getOption can return them below, falling back
			// to the first argument as the default.
			SbUtilities.addOptions(args);

			if (args.length < 1) {
				throw new Exception(
						"Usage:(-from_table=TABLENAME | -book=TEXTCODE) "
								+ "-tutor=[web/tutor/tutor5.html]"
								+ " -tutor_data=[]"
								+ " -index=[index.html]"
								+ " -velocity.template.dir=DIR"
								+ " -relative=[relativepath]"
								+ " -template=templateDir"
								+ " -output=[./solutionimages_out]"
								+ " -images=solutionimages_tocopy"
								+ " -onlydirty=true "
								+ " -mark=false"
								+ " -httpbase=false"
								+ " -problem_statment=THEPROBLEMSTATEMENT"
								+ " -should_write_inmh_files=[true]"
								);

			}

			// The default "%" becomes LIKE '%%' in the constructor, so all books are written.
			String book = SbUtilities.getOption("%", "-book");

			String tutor = SbUtilities.getOption(null, "-tutor");

			String solOut = BelroRiaProperties.getInstance().getBelroRiaHome() + "/web/"
					+ BelroRiaProperties.getInstance().getStaticSolutionsDir();
			
			String baseDir = SbUtilities.getOption(solOut, "-output");

			String imagesBaseDir = SbUtilities
					.getOption(null, "-images");

			String templateDir = SbUtilities.getOption("template_tutor4", "-template");

			String indexFile = SbUtilities.getOption("index.html", "-index");
			
			boolean useHttpBase = SbUtilities.getBoolean(SbUtilities.getOption("false", "-httpbase"));
			
			String problemStatement = SbUtilities.getOption(null, "-problem_statement");
			
			String tutorData = SbUtilities.getOption(null,"-tutor_data");
			
			String velocityTemplateDir = SbUtilities.getOption(null, "-velocity.template.dir");
			if(velocityTemplateDir !=null) {
				// Set before any template is rendered, so it applies to this whole run.
				BelroRiaProperties.getInstance().getPropertiesObject().setProperty("velocity.template.dir", velocityTemplateDir);
			}
			
			SbLogger.postMessage("Velocity load dir: " + BelroRiaProperties.getInstance().getVelocityTemplateDir(), "static_writer");
			
			String relative = SbUtilities.getOption("", "-relative");
			boolean solutionsindex = SbUtilities.getBoolean(SbUtilities.getOption("false", "-solutionsindex"));

			boolean onlyDirty = SbUtilities.getBoolean(SbUtilities.getOption(
					"false", "-onlydirty"));

			boolean markAsUpdated = SbUtilities.getBoolean(SbUtilities
					.getOption("true", "-mark"));

			boolean shouldWriteInmhFiles = SbUtilities.getBoolean(SbUtilities
					.getOption("true", "-should_write_inmh_files"));

			boolean absoluteImages = SbUtilities
			.getBoolean(SbUtilities.getOption("false", "-absolute_images"));
			
			// Refuses to run when the images and output directories are the same string, because
			// the copy would write into its own source.
			if (imagesBaseDir != null && imagesBaseDir.equals(baseDir))
				throw new Exception(
						"images and basedir cannot be the same.  Do not want to overwrite, do you?");

			SbUtilities.isStandAlone(true);

			// Passes setHttpBase as a literal false.
			new StaticWriter(book, tutor, tutorData , indexFile, baseDir,
					imagesBaseDir, templateDir, false, relative, onlyDirty,
					markAsUpdated, solutionsindex, problemStatement, shouldWriteInmhFiles, absoluteImages);

			SbLogger.postMessage("Complete!!", "static_writer");

		} catch (Exception e) {
			SbLogger.postMessage(e);
		}
		// Exits with status 0 both on success and after a logged error.
		System.exit(0);
	}

}
