package belroria.subscriber.restricted;

/**
 * One row of geo_code_time_zone. The two hour values are offsets that GeoCodeTimeZoneHelper adds
 * to its base hours; they default to 0 when never set.
 */
public class GeoCodeTimeZoneDto  {
    String geoCode;
    String geoName;
    String timeZone;
    int addHoursBegin;
    int addHoursEnd;

    /**
     * @return the geoCode
     */
    public String getGeoCode() {
        return geoCode;
    }

    /**
     * @param code
     *                the geoCode to set
     */
    public void setGeoCode(String code) {
        this.geoCode = code;
    }

    /**
     * @return the geoName
     */
    public String getGeoName() {
        return geoName;
    }

    /**
     * @param name
     *                the geoName to set
     */
    public void setGeoName(String name) {
        this.geoName = name;
    }

    /**
     * @return the addHoursBegin
     */
    public int getAddHoursBegin() {
        return addHoursBegin;
    }

    /**
     * @param hours the addHoursBegin to set
     */
    public void setAddHoursBegin(int hours) {
        this.addHoursBegin = hours;
    }

    /**
     * @return the addHoursEnd
     */
    public int getAddHoursEnd() {
        return addHoursEnd;
    }

    /**
     * @param hours the addHoursEnd to set
     */
    public void setAddHoursEnd(int hours) {
        this.addHoursEnd = hours;
    }


    /**
     * @return the timeZone
     */
    public String getTimeZone() {
        return timeZone;
    }

    /**
     * @param timeZone the timeZone to set
     */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
