package belroria.subscriber.bulk;

import belroria.BelroRiaProperties;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.client.data.SbRecordSetToHTML;
import sb.util.SbUtilities;

/**
 * One row of BULK_ID_SETUP, looked up by bid. It describes an inclusive numbered range of ids to
 * create, plus the account details they share.
 */
public class BulkId  {
    int bid;
    int start;
    int end;
    String prefix;
    String studentEmail;
    String type;
    String responsibleName;
    String zip;
    String schoolType;
    String dateExpire;
    String comments;
    
    SbRecordSetRow _row;

    /**
     * Throws if bidIn is not an integer, if no row matches, or if start is greater than end. The
     * same message covers a bad bid and a missing row.
     */
    public BulkId(String bidIn) throws Exception {

        // bid is numeric; anything else never reaches the query
        if (bidIn == null || !bidIn.trim().matches("-?\\d+")) {
            throw new Exception("No BULK_ID_SETUP for bid '" + bidIn + "'");
        }
        
        // The bid is put into the SQL text directly, so it must stay limited to the digit pattern
        // checked above.
        String sql = "SELECT * FROM BULK_ID_SETUP WHERE bid = " + bidIn.trim() + "";
                
        SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql);
        if (rs.getTotalRowCount() == 0) {
            throw new Exception("No BULK_ID_SETUP for bid '" + bidIn + "'");
        }
        
        // If several rows match, only the first is used. The row is kept so toString can render
        // it.
        _row = rs.getRow(0);
        bid = SbUtilities.getInt(_row.getString("bid"));
        start = SbUtilities.getInt(_row.getString("ID_start_num"));
        end = SbUtilities.getInt(_row.getString("ID_end_num"));
        studentEmail = _row.getString("student_email");
        type = _row.getString("type");
        prefix = _row.getString("ID_prefix");
        responsibleName = _row.getString("responsible_name");
        zip = _row.getString("zip");
        schoolType = _row.getString("school_type");
        comments = _row.getString("comments");
        dateExpire = _row.getString("date_expire");
        

        // The range is inclusive, so start equal to end is allowed and yields one id.
        if (start > end)
            throw new Exception("Make sure that 'start' is before 'end'");
    }
    
    
    /**
     * Inclusive count: start 100 and end 149 give 50. The setters do not re-check the order, so
     * after setStart or setEnd this can be zero or negative.
     */
    public int getNumToCreate() {
        return getEnd() - getStart() + 1;
    }

    @Override
    public String toString() {
        // Renders the stored database row, not the fields, so values changed through the setters
        // do not show here.
        return SbRecordSetToHTML.toHTML(_row.getRecordSet());
    }
    
    
    /**
     * @return the bid
     */
    public int getBid() {
        return bid;
    }

    /**
     * @param bid the bid to set
     */
    public void setBid(int bid) {
        this.bid = bid;
    }

    /**
     * @return the end
     */
    public int getEnd() {
        return end;
    }

    /**
     * @param end the end to set
     */
    public void setEnd(int end) {
        this.end = end;
    }

    /**
     * @return the prefix
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * @param prefix the prefix to set
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * @return the responsibleName
     */
    public String getResponsibleName() {
        return responsibleName;
    }

    /**
     * @param responsibleName the responsibleName to set
     */
    public void setResponsibleName(String responsibleName) {
        this.responsibleName = responsibleName;
    }

    /**
     * @return the schoolType
     */
    public String getSchoolType() {
        return schoolType;
    }

    /**
     * @param schoolType the schoolType to set
     */
    public void setSchoolType(String schoolType) {
        this.schoolType = schoolType;
    }

    /**
     * @return the start
     */
    public int getStart() {
        return start;
    }

    /**
     * @param start the start to set
     */
    public void setStart(int start) {
        this.start = start;
    }

    /**
     * @return the studentEmail
     */
    public String getStudentEmail() {
        return studentEmail;
    }

    /**
     * @param studentEmail the studentEmail to set
     */
    public void setStudentEmail(String studentEmail) {
        this.studentEmail = studentEmail;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the zip
     */
    public String getZip() {
        return zip;
    }

    /**
     * @param zip the zip to set
     */
    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * @return the comments
     */
    public String getComments() {
        return comments;
    }

    /**
     * @param comments the comments to set
     */
    public void setComments(String comments) {
        this.comments = comments;
    }


    /**
     * @return the dateExpire
     */
    public String getDateExpire() {
        return dateExpire;
    }


    /**
     * @param dateExpire the dateExpire to set
     */
    public void setDateExpire(String dateExpire) {
        this.dateExpire = dateExpire;
    }



}
