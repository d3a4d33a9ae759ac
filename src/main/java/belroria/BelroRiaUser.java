/*
 * Loads one subscriber row by user id from the configured data source and keeps it, plus values
 * derived from it, for access checks. A row whose active flag is false gives a user with isValid
 * false and no view or date data. aboutToViewSolution is the gate before a solution is shown. The
 * admin user, uncontrolled books and unrestricted problems pass without counting. Otherwise
 * inactive users are denied, expiry and remaining views are checked, and the view count is raised
 * in memory and in the table. A denial evicts this user from BelroRiaUserManager's cache so the
 * next lookup reloads the row.
 */
package belroria;

import belroria.solution.Solution;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.util.SbMessage;
import sb.util.SbTimer;
import sb.util.SbUtilities;

public class BelroRiaUser {
	String _sMemberKey;
	boolean _bIsValid;
	int _iViewCount;
	int _iMaxView;
	long _lngTimeOfStart;
	int _iMemberType;
	String _sMemberName;
	String _sEmailAddress;
	String _sCardEmail;
	String _sCardHolder;
	DataSource _source;
	String _sSchoolCode;
	SbRecordSetRow _row;
	
	public BelroRiaUser(String sMemberKey)
			throws BelroRiaException {
		_sMemberKey = sMemberKey;
		try {
			_bIsValid = false;
			_source = DataSourceManager.getInstance().getDataSource(BelroRiaProperties.getInstance()
					.getDataSource());

			// The id is trimmed and its single quotes are doubled before it goes into the SQL
			// literal, so O'Neil becomes O''Neil.
			SbRecordSet rs = 
				_source.getSbDBConnection()
					.createRecordSet("", "select * from HOTMATHSUBSCRIBERS  " +
							"WHERE USERID = '" + sMemberKey.trim().replace("'", "''") + "'");
			
			// An unknown id is caught by the catch below and rethrown wrapped in a
			// BelroRiaException.
			if(rs.getTotalRowCount() == 0) {
				throw new BelroRiaExceptionUserDenied(this,
						"Member Key '" + sMemberKey
						+ "' is not defined");
			}
			
			_row = rs.getRow(0);
			SbRecordSetRow row = _row;
			_sEmailAddress = row.getString("EMAIL");
			_sCardEmail = row.getString("CARDEMAIL");
			_sCardHolder = row.getString("CARDHOLDER");
			_sSchoolCode = row.getString("SCHOOLNAME");
			
			// An inactive row returns early, leaving _bIsValid false and the view counts, start
			// time and member type at 0. As a result getEndDate equals the epoch and isExpired
			// returns true.
			if (!row.getBoolean("active")) {
				return;
			}
			_iMaxView = SbUtilities.getInt(row.getColumnValue("MAXVIEW"));
			_iViewCount = SbUtilities.getInt(row.getColumnValue("VIEWCOUNT"));

			_bIsValid = true;
			// MEMBERSTART must hold a java.util.Date; a null value fails at getTime and is wrapped
			// like any other error.
			Date date = (Date) row.getColumnValue("MEMBERSTART");
			date.toString();
			_lngTimeOfStart = date.getTime();
			_iMemberType = SbUtilities.getInt(row.getColumnValue("MEMBERTYPE"));
		} catch (Exception moE) {
			throw new BelroRiaException(moE, "Error creating new user object: "
					+ moE.getMessage());
		}
	}

	public String getMemberKey() {
		return _sMemberKey;
	}

	public int getMemberType() {
		return _iMemberType;
	}

	public int getViewCount() {
		return _iViewCount;
	}

	public String getMemberEmail() {
		return _sEmailAddress;
	}

	public String getMemberZip() {
		return getProperty("STUDENTZIP");
	}
	
	public String getMemberName() {
		return getProperty("STUDENTNAME");
	}

	public String getCardEmail() {
		return getProperty("CARDEMAIL");
	}
	
	public String getMemberSchool() {
		return getProperty("SCHOOLNAME");
	}
	
	public String getCardLastName() {
		// Second space-separated word of the card holder name; getCardFirstName takes the first.
		return SbUtilities.getToken(_sCardHolder,2," ");		
	}
	
	public String getCardFirstName() {
		return SbUtilities.getToken(_sCardHolder,1," ");				
	}
	/**
	 * Reads any column from the cached row; a lookup error is logged at debug level and gives
	 * null.
	 */
	public String	getProperty(String sPropname) {
		try {
			return _row.getString(sPropname);
		} catch (Exception moE) {
			SbMessage.debugln(moE, "Error getting user property: " + sPropname);
			return null;
		}
	}
	public String getCardAddress() {
		return getProperty("CARDADDRESS");
	}
	
	public String getCardCity() {
		return getProperty("CARDCITY");
	}
	public String getCardState() {
		return getProperty("CARDSTATE");
	}

	public String getCardZip() {
		return getProperty("CARDZIP");
	}
	
	/**
	 * SimpleDateFormat is not thread-safe, so both formatting methods lock this per-user
	 * formatter.
	 */
	SimpleDateFormat _dateFormat = new SimpleDateFormat("MMM d, yyyy");
	public String getStartDateFormated() {
		Date date = getStartDate();
		synchronized (_dateFormat) {
			return _dateFormat.format(date);
		}
	}
	
	public String getEndDateFormated() {
		synchronized (_dateFormat) {
			return _dateFormat.format(getEndDate());
		}
	}
	
	public Date getStartDate() {
		return new Date(_lngTimeOfStart);
	}
	
	public String getSchoolCode() {
		return _sSchoolCode;
	}
	
	public String getSchoolName() {
		return BelroRiaSchoolManager.getSchoolName(getSchoolCode());
	}
	/**
	 * Counts each unit of member type as 30 days of HT_MINUTE*60*24. isExpired instead uses
	 * DAYS_OF_MONTH (31) per unit, so the two differ by one day per unit.
	 */
	public static Date getEndDate(long lngTimeOfStart, int iMemberType) {
		return new Date(lngTimeOfStart + (SbTimer.HT_MINUTE * 60L * 24L * 30L * iMemberType));		
	}
	
	public Date getEndDate() {
		return getEndDate(_lngTimeOfStart, _iMemberType);
	}

	public void aboutToViewSolution(ProblemID problemID)
			throws BelroRiaException {
		try {

			// The admin account is never counted or checked.
			if (_sMemberKey.equalsIgnoreCase("admin")) {
				return;
			}

			BookInfo bookInfo = BookInfoManager.getInstance().getBookInfo(problemID.getBook());
			if (!bookInfo.isControlled()) {
				return;
			}

			if (!problemID.isRestricted()) {
				return;
			}

			if (!this.isValid()) {
				throw new BelroRiaExceptionUserDenied(this,
						"User '"
								+ this.getMemberKey()
								+ "' is not currently active");
			}

			// For the 'school' user isAllowed either returns true or throws, so that user skips
			// the expiry and view checks below.
			if (!isAllowed(problemID)) {
				/* check to see if this is the school member */
				if (!this._sMemberKey.equalsIgnoreCase("school")) {
					if (this.isExpired()) {
						throw new BelroRiaExceptionUserDenied(this,
								"This account has expired.  It is still available for renewal");
					} else if (this.viewsLeft() < 1) {
						throw new BelroRiaExceptionUserDenied(
								this,
								"This account has used up it's allocated Solution views.  It is still available for renewal");
					}
				}
			}

			try {
				// The count is raised in memory before the update runs, so a failed update leaves
				// the cached count one above the stored one.
				_iViewCount++;
				String sQuery = "UPDATE HOTMATHSUBSCRIBERS SET VIEWCOUNT = "
						+ _iViewCount;
				sQuery += " WHERE USERID = '" + _sMemberKey.replace("'", "''") + "'";
				this._source.getSbDBConnection().createQuery("")
						.executeUpdate(sQuery);
			} catch (Exception moE) {
				throw new BelroRiaException(moE,
						"Error while incrementing view count");
			}
		} catch (BelroRiaExceptionUserDenied user) {
			// Only denial exceptions evict the cached user; a failed count update propagates
			// without eviction.
			BelroRiaUserManager.getInstance().removeUser(this);
			throw user;
		}
	}

	private boolean isAllowed(ProblemID problem) throws BelroRiaException {

		if (this._sMemberKey.equalsIgnoreCase("school")) {
			return user_School_Allowed(problem);
		}
		return false;
	}

	/** User 'school' is assigned to site license members.
	 * </p>
	 * This member has some extra access rules and restrictions. </p> School
	 * is allowed to only see Algebra 1, Algebra 2 and Geometry texts </p> School
	 * can only see questions from 4:00AM to 4:00PM.
	 * 
	 * @param problem
	 *            - the problem member wants to view
	 * @return
	 * @throws BelroRiaException
	 */

	private boolean user_School_Allowed(ProblemID problem)
			throws BelroRiaException {
		BookInfo bookInfo = BookInfoManager.getInstance().getBookInfo(problem.getBook());
		String sCategory = "";

		if (sCategory.equalsIgnoreCase("Algebra 1")
				|| sCategory.equalsIgnoreCase("Algebra 2")
				|| sCategory.equalsIgnoreCase("Geometry")) {

		} else {
			throw new BelroRiaExceptionSchoolAccessDenied(
					"'SCHOOL' access is not available for '" + sCategory
							+ "' texts.");
		}

		/** Times of '4:00AM' to '4:00PM' */
		long lngTimeNow = System.currentTimeMillis();
		Calendar rightNow = Calendar.getInstance();

		
		int iDay = rightNow.get(Calendar.DAY_OF_WEEK);
		int iHour = rightNow.get(Calendar.HOUR_OF_DAY);

		// Passes for hours 4 through 15 in the JVM's default time zone, that is from 4:00 up to
		// 15:59.
		if (iHour > 3 && iHour < 16) {

		} else {
			throw new BelroRiaExceptionSchoolAccessDenied("SCHOOL_TIME_INVALID");
		}

		return true;
	}

	public String getGender() {
		return getProperty("STUDENTGENDER");
	}

	public int getMaxView() {
		return _iMaxView;
	}

	public boolean isExpired() throws BelroRiaException {
		long lngTimeNow = System.currentTimeMillis();

		// Example: member type 1 allows 31 days from MEMBERSTART; exactly at that instant timeLeft
		// is 0 and the account counts as expired.
		long lngLength = lngTimeNow - _lngTimeOfStart;
		long lngMillSecondsInAMonth = SbTimer.HT_MINUTE * 60L * 24L * DAYS_OF_MONTH;

		long timeAllowed = _iMemberType * lngMillSecondsInAMonth;
		long timeLeft = timeAllowed - lngLength;
		if (timeLeft < 1) {
			return true;
		} else {
			return false;
		}
	}

	int NUM_SOLUTIONS = 15;
	int DAYS_OF_MONTH = 31;

	public int viewsLeft() {
		// Example: member type 2 allows 15*31*2 = 930 views; with a view count of 930 this returns
		// 0, which the gate treats as used up.
		int iCntAvail = NUM_SOLUTIONS * DAYS_OF_MONTH * this.getMemberType();
		int iViewsLeft = iCntAvail - _iViewCount;
		return iViewsLeft;
	}

	Solution getSolution(String sGUID) throws BelroRiaExceptionTooManyViews {
		throw new BelroRiaExceptionTooManyViews(this, "Too many views");
	}

	public String getLastMessage() {
		return "Not a valid user id";
	}

	public boolean isValid() {
		return _bIsValid;
	}

}
