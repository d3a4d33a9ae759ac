package belroria.subscriber;

import java.util.Date;

import sb.util.SbUtilities;

/**
 * The definition a PurchasePlan is built from: its name, description, the email and id prefix of
 * the accounts it makes, its price, when it expires (date text as the database gives it), and the
 * school type and zip of the accounts.
 */
public class PurchasePlanDef {
	String _name;
	String _description;
	String _studentEmail;
	String _prefix;
	double _amount;
	String _dateExpire;
	String _schoolType;
	String _zip;

	public PurchasePlanDef(String name, String description, String studentEmail, String prefix, double amount,
			String dateExpire, String schoolType, String zip) {
		_name = name;
		_description = description;
		_studentEmail = studentEmail;
		_prefix = prefix;
		_amount = amount;
		_dateExpire = dateExpire;
		_schoolType = schoolType;
		_zip = zip;
	}

	public String getName() {
		return _name;
	}

	public String getDescription() {
		return _description;
	}

	public String getStudentEmail() {
		return _studentEmail;
	}

	public String getPrefix() {
		return _prefix;
	}

	public double getAmount() {
		return _amount;
	}

	public String getDateExpire() {
		return _dateExpire;
	}

	/** The expiration date read from the date text; null if the text is not a date. */
	public Date getExpiration() {
		return SbUtilities.getDate(_dateExpire);
	}

	public String getSchoolType() {
		return _schoolType;
	}

	public String getZip() {
		return _zip;
	}
}
